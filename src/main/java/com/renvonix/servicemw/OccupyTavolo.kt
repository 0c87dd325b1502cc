/*
 * Marks a table as occupied: it reads a JSON object of string values, takes "tavolo", and sets
 * stato to "occupato" on the matching rows of the tavoli table, off the request thread.
 */
package com.renvonix.servicemw

import android.content.ContentValues
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RestApiServer.occupyTavolo(context: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
    val call = context.context;
    val jsonRequest = call.receive<Map<String, String>>()

    val nomeTavolo = jsonRequest["tavolo"]

    // A missing "tavolo" key ends the call with 400 and no database write.
    if (nomeTavolo == null) {
        call.respond(HttpStatusCode.BadRequest)
        return
    }

    withContext(Dispatchers.IO) {
        val db = dbHelper.writableDatabase

        val values = ContentValues().apply {
            put("stato", "occupato")
        }

        // The count of updated rows is not checked, so an unknown table name still gets success
        // true.
        db.update(
            "tavoli",
            values,
            "nome_tavolo = ?",
            arrayOf(nomeTavolo)
        )
    }


    val jsonResponse = mapOf("success" to true);

    call.respond(jsonResponse);
}
