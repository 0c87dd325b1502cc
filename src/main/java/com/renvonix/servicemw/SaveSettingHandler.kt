/*
 * Receives a SettingsUpdate body and rejects it with 400 when the key is null or blank. Otherwise
 * it writes the key/value pair into settings on the IO dispatcher and then confirms success.
 */
package com.renvonix.servicemw

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SaveSettingHandler(private val server: RestApiServer) {
    suspend operator fun invoke(context: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        val update = context.context.receive<SettingsUpdate>()
        if (update.key.isNullOrBlank()) {
            context.context.respond(HttpStatusCode.BadRequest, mapOf("success" to false, "error" to "Chiave mancante"))
            return
        }
        withContext(Dispatchers.IO) {
            // INSERT OR REPLACE replaces any existing row that conflicts on a unique constraint
            // instead of failing.
            val sql = "INSERT OR REPLACE INTO settings (chiave, valore) VALUES (?, ?)"
            val statement = server.dbHelper.writableDatabase.compileStatement(sql)
            statement.bindString(1, update.key)
            // A null value is stored as an empty string, not as NULL.
            statement.bindString(2, update.value ?: "")
            statement.executeInsert()
            statement.clearBindings()
            statement.close()
        }
        context.context.respond(mapOf("success" to true, "message" to "Impostazione salvata"))
    }
}
