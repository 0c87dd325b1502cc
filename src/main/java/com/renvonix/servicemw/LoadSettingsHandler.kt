/*
 * Responds with every settings row as a map from chiave to valore, querying on the IO dispatcher
 * and responding only after the cursor closes.
 */
package com.renvonix.servicemw

import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoadSettingsHandler(private val server: RestApiServer) {
    suspend operator fun invoke(
        context: PipelineContext<Unit, ApplicationCall>,
        unit: Unit
    ) {
        val settings = mutableMapOf<String, String>()
        withContext(Dispatchers.IO) {
            val cursor = server.dbHelper.readableDatabase.rawQuery("SELECT chiave, valore FROM settings", null)
            // An empty table yields an empty map; a repeated chiave keeps its last row.
            while (cursor.moveToNext()) settings[cursor.getString(0)] = cursor.getString(1)
            cursor.close()
        }
        context.context.respond(settings)
    }
}
