/*
 * Ktor handler that deletes the offline_documents row whose id_temporaneo matches the call's id
 * parameter.
 */
package com.renvonix.servicemw

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RestApiServer.deleteOfflineDocument(context: PipelineContext<Unit, ApplicationCall>) {
    val call = context.call
    val localId = call.parameters["id"]
    // Without an id the call gets 400 and the database is never touched.
    if (localId == null) { call.respond(HttpStatusCode.BadRequest); return }
    withContext(Dispatchers.IO) {
        dbHelper.writableDatabase.delete("offline_documents", "id_temporaneo = ?", arrayOf(localId))
    }
    // The delete count is ignored, so success is sent even when no row matched.
    call.respond(mapOf("success" to true))
}
