/*
 * Defines and manages the local SQLite schema for a point-of-sale store, made of the catalog,
 * clienti, tavoli, comande, offline_documents, portate, centri_produzione and settings tables.
 * SQLiteOpenHelper calls onCreate on first open to run the eight private CREATE statements. It
 * calls onUpgrade when DATABASE_VERSION is higher than the stored version, and that path drops
 * every table and rebuilds it through onCreate, so stored rows are not carried over. The public
 * TABLE_ names let other code query the same tables without repeating the strings.
 */
package com.renvonix.servicemw

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class OfflineHubDbHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        /**
         * Raising this number makes every existing install go through onUpgrade, which empties all
         * eight tables.
         */
        private const val DATABASE_VERSION = 2
        private const val DATABASE_NAME = "punto_cassa.db"

        // Nomi delle tabelle
        const val TABLE_CATALOG = "catalog"
        const val TABLE_CLIENTI = "clienti"
        const val TABLE_TAVOLI = "tavoli"
        const val TABLE_COMANDE = "comande"
        const val TABLE_OFFLINE_DOCUMENTS = "offline_documents"
        const val TABLE_PORTATE = "portate"
        const val TABLE_CENTRI_PRODUZIONE = "centri_produzione"
        const val TABLE_SETTINGS = "settings"

        private const val CREATE_TABLE_CATALOG = """
            CREATE TABLE catalog (
                id TEXT PRIMARY KEY,
                barcode TEXT,
                codice TEXT,
                codice_alias TEXT,
                descrizione TEXT,
                data_json TEXT
            )
        """

        private const val CREATE_TABLE_CLIENTI = """
            CREATE TABLE clienti (
                id TEXT PRIMARY KEY,
                codice TEXT,
                ragione_sociale TEXT,
                partita_iva TEXT,
                codice_fiscale TEXT,
                tessera TEXT,
                data_json TEXT
            )
        """

        private const val CREATE_TABLE_TAVOLI = """
            CREATE TABLE tavoli (
                nome_tavolo TEXT PRIMARY KEY,
                stato TEXT,
                posti INTEGER
            )
        """

        /**
         * AUTOINCREMENT keeps ids from being reused after rows are deleted; nome_tavolo refers to
         * tavoli only by value, with no foreign key declared.
         */
        private const val CREATE_TABLE_COMANDE = """
            CREATE TABLE comande (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                id_prodotto TEXT,
                descrizione TEXT,
                quantita REAL,
                prezzo REAL,
                iva REAL,
                sconto REAL,
                timestamp INTEGER,
                nome_tavolo TEXT
            )
        """

        /**
         * id_temporaneo is the primary key, so a second insert with the same value fails unless a
         * conflict strategy is given.
         */
        private const val CREATE_TABLE_OFFLINE_DOCUMENTS = """
            CREATE TABLE offline_documents (
                id_temporaneo TEXT PRIMARY KEY,
                codice_punto_cassa TEXT,
                payload_json TEXT,
                timestamp INTEGER
            )
        """

        private const val CREATE_TABLE_PORTATE = """
            CREATE TABLE portate (
                id TEXT PRIMARY KEY,
                descrizione TEXT,
                posizione INTEGER
            )
        """

        private const val CREATE_TABLE_CENTRI_PRODUZIONE = """
            CREATE TABLE centri_produzione (
                codice TEXT PRIMARY KEY,
                descrizione TEXT
            )
        """

        private const val CREATE_TABLE_SETTINGS = """
            CREATE TABLE settings (
                chiave TEXT PRIMARY KEY,
                valore TEXT
            )
        """
    }

    /**
     * Runs only when the database file does not exist yet; no table declares a foreign key, so
     * creation order does not matter.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(CREATE_TABLE_CATALOG)
        db.execSQL(CREATE_TABLE_CLIENTI)
        db.execSQL(CREATE_TABLE_TAVOLI)
        db.execSQL(CREATE_TABLE_COMANDE)
        db.execSQL(CREATE_TABLE_OFFLINE_DOCUMENTS)
        db.execSQL(CREATE_TABLE_PORTATE)
        db.execSQL(CREATE_TABLE_CENTRI_PRODUZIONE)
        db.execSQL(CREATE_TABLE_SETTINGS)
    }

    /**
     * oldVersion and newVersion are ignored: an upgrade from 1 to 2 drops and recreates
     * everything, losing queued offline_documents and settings alike.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Rimuove le vecchie tabelle e le ricrea se il database deve essere aggiornato
        db.execSQL("DROP TABLE IF EXISTS $TABLE_SETTINGS")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_CENTRI_PRODUZIONE")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_PORTATE")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_OFFLINE_DOCUMENTS")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_COMANDE")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_TAVOLI")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_CLIENTI")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_CATALOG")
        onCreate(db)
    }
}
