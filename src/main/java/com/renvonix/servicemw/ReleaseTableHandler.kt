/*
 * Frees a table on request: takes tavolo from a JSON body of string values and runs
 * ReleaseTableUpdate on the IO dispatcher.
 */
package com.renvonix.servicemw

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import kotlin.reflect.typeOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ReleaseTableHandler(private val server: RestApiServer) {
    suspend operator fun PipelineContext<Unit, ApplicationCall>.invoke(unit: Unit) {
        // A null body raises Ktor's content-transformation exception rather than a response here.
        val body = call.receiveNullable<Map<String, String>>() ?: throw CannotTransformContentToTypeException(typeOf<Map<String, String>>())
        val tavolo = body["tavolo"]
        if (tavolo == null) {
            call.respond(HttpStatusCode.BadRequest)
            return
        }
        withContext(Dispatchers.IO) {
            ReleaseTableUpdate(server, tavolo).update()
        }
        // Success is sent even if no table matched, as the updated-row count is ignored.
        call.respond(mapOf("success" to true))
    }
}
