package com.renvonix.servicemw

import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PipelineContext<Unit, ApplicationCall>.respondComande(restApiServer: RestApiServer) {
    val comande = mutableListOf<Map<String, Any>>()
    // The list is filled on the IO dispatcher and is sent only after that block returns.
    withContext(Dispatchers.IO) {
        loadComande(restApiServer, comande)
    }
    call.respond(comande)
}
