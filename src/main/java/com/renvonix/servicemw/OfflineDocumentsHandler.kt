/*
 * Returns the offline documents stored for one cash point, as maps of temporary id, raw payload
 * JSON and timestamp, oldest first; the query runs on the IO dispatcher.
 */
package com.renvonix.servicemw

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

// Restituisce i documenti offline di un punto cassa, ordinati per timestamp
class OfflineDocumentsHandler(private val server: RestApiServer) {
    
    suspend fun handle(context: PipelineContext<Unit, ApplicationCall>) {
        val call = context.call
        
        val codicePuntoCassa = call.parameters["codice"]
        // Without a code the call ends with 400 and no query is made.
        if (codicePuntoCassa == null) {
            call.respond(HttpStatusCode.BadRequest)
            return
        }
        
        val list = mutableListOf<Map<String, Any>>()
        
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            // The code is bound as a selection argument rather than spliced into the SQL text.
            val c = server.dbHelper.readableDatabase.query(
                "offline_documents",
                null,
                "codice_punto_cassa = ?",
                arrayOf(codicePuntoCassa),
                null,
                null,
                "timestamp ASC"
            )
            while (c.moveToNext()) {
                // payload_json goes out as a raw string, so clients receive it unparsed inside
                // each map.
                list.add(
                    mapOf(
                        "id_temporaneo" to c.getString(c.getColumnIndexOrThrow("id_temporaneo")),
                        "payload_json" to c.getString(c.getColumnIndexOrThrow("payload_json")),
                        "timestamp" to c.getLong(c.getColumnIndexOrThrow("timestamp"))
                    )
                )
            }
            c.close()
        }
        
        call.respond(list)
    }
}
