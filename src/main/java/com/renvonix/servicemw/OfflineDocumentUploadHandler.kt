/*
 * Receives an offline document from the request body, stores it through saveOfflineDocument on the
 * IO dispatcher, and only after the save returns replies with a success flag.
 */
package com.renvonix.servicemw

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

import kotlin.reflect.typeOf

// Riceve un documento offline, lo salva e conferma con {"success": true}
class OfflineDocumentUploadHandler(private val server: RestApiServer) {
    
    suspend fun handle(context: PipelineContext<Unit, ApplicationCall>) {
        val call = context.call
        
        // A null body becomes the same exception type Ktor raises when content cannot be
        // converted, so nothing is saved.
        val doc = call.receiveNullable<OfflineDocument>()
            ?: throw io.ktor.server.plugins.CannotTransformContentToTypeException(typeOf<OfflineDocument>())
            
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            saveOfflineDocument(server, doc)
        }
        
        call.respond(mapOf("success" to true))
    }
}
