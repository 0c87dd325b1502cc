/*
 * Searches customers whose business name, VAT number, tax code or card contains q, paged by limit
 * and offset, and returns each row's stored data_json parsed as a JSON object. Rows whose JSON is
 * blank, exactly "{}" or unparsable are dropped from the list.
 */
package com.renvonix.servicemw

import android.util.Log
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ClientListRoute(private val server: RestApiServer) {
    suspend operator fun invoke(context: PipelineContext<Unit, ApplicationCall>, input: Unit) {
        Log.d("RestApiServer", "Richiesta GET /clienti (clienti)")
        // An absent q becomes "%%", which matches every row where at least one of the four
        // searched columns is not null.
        val q = context.context.request.queryParameters["q"] ?: ""
        // Defaults give the first page of 50 rows.
        val limit = context.context.request.queryParameters["limit"] ?: "50"
        val offset = context.context.request.queryParameters["offset"] ?: "0"
        val results = mutableListOf<JsonObject>()
        withContext(Dispatchers.IO) {
            val db = server.dbHelper.readableDatabase
            val searchStr = "%$q%"

            val query = """
                SELECT * FROM clienti 
                WHERE ragione_sociale LIKE ? 
                   OR partita_iva LIKE ? 
                   OR codice_fiscale LIKE ? 
                   OR tessera LIKE ? 
                LIMIT ? OFFSET ?
            """.trimIndent()

            val cursor = db.rawQuery(query, arrayOf(searchStr, searchStr, searchStr, searchStr, limit, offset))

            while (cursor.moveToNext()) {
                val jsonStr = cursor.getString(cursor.getColumnIndexOrThrow("data_json"))
                if (jsonStr.isNotBlank() && jsonStr != "{}") {
                    try {
                        val clienteJson = JsonParser.parseString(jsonStr).asJsonObject
                        results.add(clienteJson)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            cursor.close()
        }
        // total_row counts only the objects on this page after skipping: with limit 50, 50 matches
        // and 3 unparsable rows, it is 47, not the total number of matches.
        context.context.respond(mapOf("lista" to results, "total_row" to results.size))
    }
}
