/*
 * Ktor handler that reads every centri_produzione row, sorted by descrizione, into a list of
 * codice/descrizione maps and responds with that list.
 */
package com.renvonix.servicemw

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RestApiServer.listCentri(context: PipelineContext<Unit, ApplicationCall>) {
    val list = mutableListOf<Map<String, Any>>()
    // The query runs on Dispatchers.IO and fills the list there, so the list is complete before
    // the response is sent.
    withContext(Dispatchers.IO) {
        val db = dbHelper.readableDatabase
        val c = db.rawQuery("SELECT codice, descrizione FROM centri_produzione ORDER BY descrizione ASC", null)
        while (c.moveToNext()) {
            list.add(mapOf("codice" to c.getString(0), "descrizione" to c.getString(1)))
        }
        c.close()
    }
    context.call.respond(list)
}
