/*
 * Ktor handler that deletes the comande row whose id matches the path parameter, then replies with
 * a success map.
 */
package com.renvonix.servicemw

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PipelineContext<Unit, ApplicationCall>.deleteOrderRoute(server: RestApiServer) {
    // A missing id answers 400 and returns before any database work.
    val id = call.parameters["id"] ?: run {
        call.respond(HttpStatusCode.BadRequest)
        return
    }
    withContext(Dispatchers.IO) {
        server.dbHelper.writableDatabase.delete("comande", "id = ?", arrayOf(id))
    }
    // Success is sent even when no row matched, since the delete count is ignored.
    call.respond(mapOf("success" to true))
}
