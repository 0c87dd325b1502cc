/*
 * Accepts a JSON list of order lines, writes each as a row of the comande table and sets the
 * matching tavoli row to occupato. All of it runs in one SQLite transaction on the IO dispatcher,
 * and the reply is a 200 or a 500 carrying the error message.
 */
package com.renvonix.servicemw

import android.content.ContentValues
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ComandeSyncHandler(private val server: RestApiServer) {

    suspend fun PipelineContext<Unit, ApplicationCall>.handle(unit: Unit) {
        val call = this.context

        // A null body raises the same exception as a body that fails to convert, so both reach the
        // caller the same way.
        val comande = call.receiveNullable<List<ComandaSync>>()
            ?: throw CannotTransformContentToTypeException(typeInfo<List<ComandaSync>>().kotlinType!!)

        // An empty list gets a 400 before the database is opened.
        if (comande.isEmpty()) {
            call.respond(HttpStatusCode.BadRequest, "Nessun articolo fornito")
            return
        }

        // The table of the first line is the one marked as occupied
        val tavolo = comande.first().nome_tavolo ?: ""

        // SQLite calls block, so they run off the request thread. The transaction begins and ends on
        // one thread, so the response is sent only after it ends.
        val (stato, risposta) = withContext(Dispatchers.IO) {
            val db = server.dbHelper.writableDatabase
            db.beginTransaction()
            try {
                for (item in comande) {
                    val values = ContentValues()
                    values.put("id_prodotto", item.id_prodotto)
                    values.put("descrizione", item.descrizione)
                    values.put("quantita", item.quantita)
                    values.put("prezzo", item.prezzo)
                    values.put("iva", item.iva)
                    values.put("sconto", item.sconto)
                    // This is read once per line, so lines of one request can carry different
                    // timestamps.
                    values.put("timestamp", System.currentTimeMillis())
                    values.put("nome_tavolo", item.nome_tavolo)
                    db.insert("comande", null, values)
                }
                val values = ContentValues()
                values.put("stato", "occupato")
                db.update("tavoli", values, "nome_tavolo = ?", arrayOf(tavolo))
                // This is marked only after every insert and the update. endTransaction in finally
                // then commits; an exception before this point rolls back every row of the
                // request.
                db.setTransactionSuccessful()
                HttpStatusCode.OK to mapOf("success" to true)
            } catch (e: Exception) {
                // e.message can be null, so the error value may be null.
                HttpStatusCode.InternalServerError to mapOf("error" to e.message)
            } finally {
                db.endTransaction()
            }
        }
        call.respond(stato, risposta)
    }
}
