/*
 * Answers a request with every comande row as a list of maps, reading the database on the IO
 * dispatcher and responding once that read has filled the list.
 */
package com.renvonix.servicemw

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PipelineContext<Unit, ApplicationCall>.respondComande(restApiServer: RestApiServer) {
    val comande = mutableListOf<Map<String, Any>>()
    // The query blocks, so it runs off the request thread, and respond waits until the list is
    // full.
    withContext(Dispatchers.IO) {
        loadComande(restApiServer, comande)
    }
    call.respond(comande)
}

/**
 * Appends every comande row, whatever its table, with the same keys as respondTavoloComande.
 */
internal fun loadComande(server: RestApiServer, comande: MutableList<Map<String, Any>>) {
    val cursor = server.dbHelper.readableDatabase.query("comande", null, null, null, null, null, null)
    while (cursor.moveToNext()) {
        comande.add(comandaMap(cursor))
    }
    cursor.close()
}
