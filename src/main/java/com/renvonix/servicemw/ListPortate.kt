/*
 * Ktor handler that reads all portate rows into maps of id, descrizione and posizione and responds
 * with the list, which is empty when the table has no rows.
 */
package com.renvonix.servicemw

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RestApiServer.listPortate(context: PipelineContext<Unit, ApplicationCall>) {
    val list = mutableListOf<Map<String, Any>>()
    withContext(Dispatchers.IO) {
        val db = dbHelper.readableDatabase
        // Rows that share a posizione are then ordered by id, so their order is stable.
        val c = db.rawQuery("SELECT id, descrizione, posizione FROM portate ORDER BY posizione ASC, id ASC", null)
        while (c.moveToNext()) {
            list.add(mapOf("id" to c.getString(0), "descrizione" to c.getString(1), "posizione" to c.getInt(2)))
        }
        c.close()
    }
    context.call.respond(list)
}
