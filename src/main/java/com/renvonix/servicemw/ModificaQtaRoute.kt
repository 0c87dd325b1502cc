/*
 * Changes the quantity of one order line from a JSON body that must carry id, tavolo and quantita,
 * otherwise it answers 400 with an error map. A positive quantity overwrites the row's quantita.
 * Zero or less deletes the row, and if the tavolo named in the request then has no comande rows
 * left, its tavoli row is reset to libero with posti 0. Database work runs on the IO dispatcher.
 */
package com.renvonix.servicemw

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.reflect.typeOf

internal suspend fun PipelineContext<Unit, ApplicationCall>.modificaQtaRoute(server: RestApiServer) {
    // A null body throws a content-transformation exception instead of replying.
    val req = call.receiveNullable<ModificaQtaRequest>()
        ?: throw CannotTransformContentToTypeException(typeOf<ModificaQtaRequest>())
    val id = req.id
    val tavolo = req.tavolo
    val quantita = req.quantita
    if (id == null || tavolo.isNullOrBlank() || quantita == null) {
        call.respond(
            HttpStatusCode.BadRequest,
            mapOf("success" to false, "error" to "Parametri id, tavolo o quantita mancanti")
        )
        return
    }
    withContext(Dispatchers.IO) {
        val db = server.dbHelper.writableDatabase
        // For example, 0.0 or -2.0 takes the delete branch, while 0.5 is stored as it is.
        if (quantita <= 0.0) {
            db.delete("comande", "id = ?", arrayOf(id.toString()))
            // Free the table once its last order line is gone
            val c = db.rawQuery("SELECT COUNT(*) FROM comande WHERE nome_tavolo = ?", arrayOf(tavolo))
            val rest = if (c.moveToFirst()) c.getInt(0) else 0
            c.close()
            // The count covers every row still holding this tavolo, not only the deleted line.
            if (rest == 0) {
                val cv = android.content.ContentValues().apply {
                    put("stato", "libero")
                    put("posti", 0)
                }
                db.update("tavoli", cv, "nome_tavolo = ?", arrayOf(tavolo))
            }
        } else {
            val cv = android.content.ContentValues().apply { put("quantita", quantita) }
            db.update("comande", cv, "id = ?", arrayOf(id.toString()))
        }
    }
    call.respond(mapOf("success" to true, "message" to "Quantità modificata"))
}
