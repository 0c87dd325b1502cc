/*
 * Answers a request with the comande rows of one table, named by the tavolo query parameter. Each
 * row becomes a map through comandaMap, which the all-rows route also uses, so both answers share
 * one shape.
 */
package com.renvonix.servicemw

import android.database.Cursor
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PipelineContext<Unit, ApplicationCall>.respondTavoloComande(restApiServer: RestApiServer) {
    val tavolo = call.request.queryParameters["tavolo"]
    // With no tavolo parameter, the request ends with 400 and a plain message, before any database
    // access.
    if (tavolo == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond("Tavolo non specificato")
        return
    }

    val comande = mutableListOf<Map<String, Any>>()

    withContext(Dispatchers.IO) {
        val db = restApiServer.dbHelper.readableDatabase
        // The tavolo value is bound as a selection argument, not spliced into the clause. For
        // tavolo=5, only rows whose nome_tavolo equals "5" match, and no match gives an empty
        // list.
        val cursor = db.query(
            "comande",
            null,
            "nome_tavolo = ?",
            arrayOf(tavolo),
            null, null, null
        )

        // Each row becomes one map.
        while (cursor.moveToNext()) {
            comande.add(comandaMap(cursor))
        }
        cursor.close()
    }

    // This runs only after the IO block has returned, so the list is complete.
    call.respond(comande)
}

/**
 * One comande row as the map that the comande routes answer; a missing named column throws.
 */
internal fun comandaMap(cursor: Cursor): Map<String, Any> =
    mapOf(
        "id" to cursor.getInt(cursor.getColumnIndexOrThrow("id")),
        "id_prodotto" to cursor.getString(cursor.getColumnIndexOrThrow("id_prodotto")),
        "descrizione" to cursor.getString(cursor.getColumnIndexOrThrow("descrizione")),
        "quantita" to cursor.getDouble(cursor.getColumnIndexOrThrow("quantita")),
        "prezzo" to cursor.getDouble(cursor.getColumnIndexOrThrow("prezzo")),
        "iva" to cursor.getDouble(cursor.getColumnIndexOrThrow("iva")),
        "sconto" to cursor.getDouble(cursor.getColumnIndexOrThrow("sconto")),
        "timestamp" to cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")),
        "nome_tavolo" to cursor.getString(cursor.getColumnIndexOrThrow("nome_tavolo"))
    )
