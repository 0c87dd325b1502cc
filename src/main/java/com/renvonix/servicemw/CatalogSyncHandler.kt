/*
 * Receives a SyncPayload in an HTTP call and replaces the stored tables, articles, customers,
 * courses and production centres with its contents in one database transaction on the IO
 * dispatcher. The handler gets its database from the RestApiServer it is built with. The
 * transaction block yields a status and body pair, and that pair is sent only after withContext
 * returns. Because of this, a failure anywhere in the deletes or inserts rolls back every change
 * and yields a 500 reply.
 */
package com.renvonix.servicemw

import android.util.Log
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CatalogSyncHandler(private val server: RestApiServer) {
    /**
     * The operator form lets an instance be called like a route lambda, as handler(context, Unit).
     */
    suspend operator fun invoke(context: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        // The body is read before the transaction starts and outside the try, so a body that
        // cannot be parsed throws from invoke and leaves the database untouched.
        val payload = context.call.receive<SyncPayload>()
        // The transaction begins and ends on one thread, so the response is sent only after it ends.
        val (stato, risposta) = withContext(Dispatchers.IO) {
            // Replaces all synced tables with the payload contents in a single transaction
            val db = server.dbHelper.writableDatabase
            db.beginTransaction()
            try {
                Log.d("RestApiServer", "Inizio caricamento catalogo/sync")
                // All five tables are cleared first, so afterwards each holds only payload rows;
                // an empty list in the payload leaves its table empty.
                db.execSQL("DELETE FROM catalog")
                db.execSQL("DELETE FROM tavoli")
                db.execSQL("DELETE FROM clienti")
                db.execSQL("DELETE FROM portate")
                db.execSQL("DELETE FROM centri_produzione")

                // Where the table has a unique key, INSERT OR REPLACE makes a later duplicate in
                // the payload overwrite the earlier row. One compiled statement is rebound for
                // each row.
                val stmtTavoli = db.compileStatement("INSERT OR REPLACE INTO tavoli (nome_tavolo, stato, posti) VALUES (?, ?, ?)")
                for (t in payload.tavoli) {
                    stmtTavoli.bindString(1, t.nome_tavolo ?: "")
                    // Null fields get fixed defaults: nome_tavolo becomes "", stato becomes
                    // "libero" and posti becomes 0.
                    stmtTavoli.bindString(2, t.stato ?: "libero")
                    stmtTavoli.bindLong(3, (t.posti ?: 0).toLong())
                    stmtTavoli.executeInsert()
                    // Clearing the bindings after each insert keeps one row's values from carrying
                    // into the next.
                    stmtTavoli.clearBindings()
                }
                stmtTavoli.close()

                val stmtCatalog = db.compileStatement("INSERT OR REPLACE INTO catalog (id, barcode, codice, codice_alias, descrizione, data_json) VALUES (?, ?, ?, ?, ?, ?)")
                for (articolo in payload.articoli) {
                    // A field is read only when the key is present and not JSON null, otherwise
                    // "". A number is stored as its text, so an id of 42 becomes "42", while an
                    // object or array value throws and rolls back the whole sync.
                    val id = if (articolo.has("id") && !articolo.get("id").isJsonNull) articolo.get("id").asString else ""
                    val bc = if (articolo.has("barcode") && !articolo.get("barcode").isJsonNull) articolo.get("barcode").asString else ""
                    val cod = if (articolo.has("codice") && !articolo.get("codice").isJsonNull) articolo.get("codice").asString else ""
                    val alias = if (articolo.has("codice_alias") && !articolo.get("codice_alias").isJsonNull) articolo.get("codice_alias").asString else ""
                    val desc = if (articolo.has("descrizione") && !articolo.get("descrizione").isJsonNull) articolo.get("descrizione").asString else ""
                    // The whole object is stored as JSON text, so fields without their own column
                    // are kept in data_json.
                    val json = articolo.toString()
                    stmtCatalog.bindString(1, id)
                    stmtCatalog.bindString(2, bc)
                    stmtCatalog.bindString(3, cod)
                    stmtCatalog.bindString(4, alias)
                    stmtCatalog.bindString(5, desc)
                    stmtCatalog.bindString(6, json)
                    stmtCatalog.executeInsert()
                    stmtCatalog.clearBindings()
                }
                stmtCatalog.close()

                // Customers follow the same pattern as articles: six extracted columns plus the
                // full JSON.
                val stmtClienti = db.compileStatement("INSERT OR REPLACE INTO clienti (id, codice, ragione_sociale, partita_iva, codice_fiscale, tessera, data_json) VALUES (?, ?, ?, ?, ?, ?, ?)")
                for (c in payload.clienti) {
                    val id = if (c.has("id") && !c.get("id").isJsonNull) c.get("id").asString else ""
                    val cod = if (c.has("codice") && !c.get("codice").isJsonNull) c.get("codice").asString else ""
                    val rs = if (c.has("ragione_sociale") && !c.get("ragione_sociale").isJsonNull) c.get("ragione_sociale").asString else ""
                    val piva = if (c.has("partita_iva") && !c.get("partita_iva").isJsonNull) c.get("partita_iva").asString else ""
                    val cf = if (c.has("codice_fiscale") && !c.get("codice_fiscale").isJsonNull) c.get("codice_fiscale").asString else ""
                    val tessera = if (c.has("tessera") && !c.get("tessera").isJsonNull) c.get("tessera").asString else ""
                    val json = c.toString()
                    stmtClienti.bindString(1, id)
                    stmtClienti.bindString(2, cod)
                    stmtClienti.bindString(3, rs)
                    stmtClienti.bindString(4, piva)
                    stmtClienti.bindString(5, cf)
                    stmtClienti.bindString(6, tessera)
                    stmtClienti.bindString(7, json)
                    stmtClienti.executeInsert()
                    stmtClienti.clearBindings()
                }
                stmtClienti.close()

                val stmtPortate = db.compileStatement("INSERT OR REPLACE INTO portate (id, descrizione, posizione) VALUES (?, ?, ?)")
                for (p in payload.portate) {
                    stmtPortate.bindString(1, p.id ?: "")
                    stmtPortate.bindString(2, p.descrizione ?: "")
                    // A missing posizione is stored as 0.
                    stmtPortate.bindLong(3, (p.posizione ?: 0).toLong())
                    stmtPortate.executeInsert()
                    stmtPortate.clearBindings()
                }
                stmtPortate.close()

                val stmtCentri = db.compileStatement("INSERT OR REPLACE INTO centri_produzione (codice, descrizione) VALUES (?, ?)")
                for (c in payload.centri_produzione) {
                    stmtCentri.bindString(1, c.codice ?: "")
                    stmtCentri.bindString(2, c.descrizione ?: "")
                    stmtCentri.executeInsert()
                    stmtCentri.clearBindings()
                }
                stmtCentri.close()

                // These counts are list sizes from the payload, so when duplicates replace each
                // other, fewer rows than logged may be stored.
                Log.d("RestApiServer", "Caricamento catalogo completato. Inseriti ${payload.articoli.size} articoli, ${payload.clienti.size} clienti, ${payload.tavoli.size} tavoli.")
                // Marked successful here, so the data commits in finally; the response follows.
                db.setTransactionSuccessful()
                // This pair becomes the value of withContext and is destructured into stato and
                // risposta.
                HttpStatusCode.OK to mapOf(
                    "success" to true,
                    "message" to "Sync completato",
                    "articoli_caricati" to payload.articoli.size,
                    "clienti_caricati" to payload.clienti.size
                )
            } catch (e: Exception) {
                e.printStackTrace()
                // If the exception has no message, the error value in the body is null.
                HttpStatusCode.InternalServerError to mapOf("error" to e.message)
            } finally {
                // endTransaction commits only if setTransactionSuccessful ran; after an exception
                // it rolls back the deletes as well.
                db.endTransaction()
            }
        }
        // The reply is sent from the caller's context, after the IO block has finished.
        context.call.respond(stato, risposta)
    }
}
