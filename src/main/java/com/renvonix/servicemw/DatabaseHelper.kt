/*
 * Stores printer connection rows and printer name/value settings in a local SQLite database.
 * insertIpPort writes an IpPort field by field into ip_ports, and getAllIpPorts rebuilds them from
 * it, while printer_settings only receives inserts and full clears. Each public method opens the
 * database, runs one statement or query and closes it before returning, so no connection stays
 * open between calls.
 */
package com.renvonix.servicemw

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DatabaseHelper(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "printer_db"
        /**
         * Raising this makes Android call onUpgrade on existing installs, which discards every
         * stored printer row.
         */
        private const val DATABASE_VERSION = 2

        const val TABLE_NAME = "ip_ports"
        const val COLUMN_ID = "_id"
        const val COLUMN_IP_ADDRESS = "ip_address"
        const val COLUMN_PRINTER_PORT = "printer_port"
        const val COLUMN_PRINTER_NAME = "nome"
        const val COLUMN_PRINTER_USB = "usb"
        const val COLUMN_PRINTER_FISCAL = "fiscale"
        const val COLUMN_PRINTER_BAUDRATE = "baudrate"

        // tabella printer_settings
        const val TABLE_PRINTER_SETTINGS = "printer_settings"
        const val COLUMN_SETTING_ID = "_id"
        const val COLUMN_SETTING_NAME = "setting_name"
        const val COLUMN_SETTING_VALUE = "setting_value"
    }

    override fun onCreate(db: SQLiteDatabase) {
        // Port is the only INTEGER column; usb, fiscale and baudrate are text, matching the String
        // fields of IpPort.
        val createTableQuery = """
            CREATE TABLE $TABLE_NAME (
                $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COLUMN_IP_ADDRESS TEXT,
                $COLUMN_PRINTER_USB TEXT,
                $COLUMN_PRINTER_FISCAL TEXT,
                $COLUMN_PRINTER_BAUDRATE TEXT,
                $COLUMN_PRINTER_PORT INTEGER,
                $COLUMN_PRINTER_NAME TEXT
            )
        """
        db.execSQL(createTableQuery)
        // IF NOT EXISTS matters because onUpgrade reruns onCreate without dropping this table, so
        // saved settings survive an upgrade.
        db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_PRINTER_SETTINGS ($COLUMN_SETTING_ID INTEGER PRIMARY KEY AUTOINCREMENT, $COLUMN_SETTING_NAME TEXT, $COLUMN_SETTING_VALUE TEXT)")

    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only ip_ports is dropped, so going from version 1 to 2 loses every saved printer while
        // printer_settings keeps its rows.
        val dropTableQuery = "DROP TABLE IF EXISTS $TABLE_NAME"
        db.execSQL(dropTableQuery)
        onCreate(db)
    }

    fun insertIpPort(ipPort: IpPort) {
        val db = writableDatabase
        // _id is left out so SQLite assigns the next AUTOINCREMENT key.
        val values = ContentValues().apply {
            put(COLUMN_IP_ADDRESS, ipPort.ipAddress)
            put(COLUMN_PRINTER_PORT, ipPort.printerPort)
            put(COLUMN_PRINTER_USB, ipPort.usbPrinter)
            put(COLUMN_PRINTER_NAME, ipPort.nomePrinter)
            put(COLUMN_PRINTER_FISCAL, ipPort.fiscalePrinter)
            put(COLUMN_PRINTER_BAUDRATE, ipPort.baudRate)
        }
        db.insert(TABLE_NAME, null, values)
        db.close()
    }

    fun getAllIpPorts(): MutableList<IpPort> {
        val ipPortsList = mutableListOf<IpPort>()
        val db = readableDatabase

        // Null projection, selection and ordering read every column of every row, in whatever
        // order SQLite returns them.
        val cursor = db.query(TABLE_NAME, null, null, null, null, null, null)
        // On an empty table moveToFirst is false and an empty list is returned.
        if (cursor.moveToFirst()) {
            do {
                // Columns are found by name, so table column order need not match the IpPort
                // constructor; a missing column throws IllegalArgumentException.
                val ipAddress = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_IP_ADDRESS))
                val printerPort = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_PRINTER_PORT))
                val printerUsb = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PRINTER_USB))
                val printerNome = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PRINTER_NAME))
                val printerFiscale = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PRINTER_FISCAL))
                val printerBaudRate = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PRINTER_BAUDRATE))
                ipPortsList.add(
                    IpPort(
                        ipAddress,
                        printerPort,
                        printerNome,
                        printerUsb,
                        printerFiscale,
                        printerBaudRate
                    )
                )
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return ipPortsList
    }

    fun deletePrinterPort(NAME: String) {
        val db = writableDatabase
        // il nome viene passato come parametro vincolato
        val deleteQuery = "DELETE FROM $TABLE_NAME WHERE $COLUMN_PRINTER_NAME=?"
        // Every row whose nome equals NAME exactly is deleted, duplicates included; no match
        // leaves the table unchanged.
        db.execSQL(deleteQuery, arrayOf<Any>(NAME))
        db.close()
    }

    fun clearPrinterPorts() {
        val db = writableDatabase
        // The table stays; with AUTOINCREMENT, later rows still get ids above any used before.
        val deleteAllQuery = "DELETE FROM $TABLE_NAME"
        db.execSQL(deleteAllQuery)
        db.close()
    }

    fun insertPrinterSetting(settingName: String, settingValue: String) {
        val db = writableDatabase

        val values = ContentValues().apply {
            put(COLUMN_SETTING_NAME, settingName)
            put(COLUMN_SETTING_VALUE, settingValue)
        }
        // Always adds a row, so saving the same settingName twice leaves two rows unless
        // clearPrinterSettings runs first.
        db.insert(TABLE_PRINTER_SETTINGS, null, values)
        db.close()
    }

    fun clearPrinterSettings() {
        val db = writableDatabase
        val deleteAllQuery = "DELETE FROM ${TABLE_PRINTER_SETTINGS}"
        db.execSQL(deleteAllQuery)
        db.close()
    }

}
