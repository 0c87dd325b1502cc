/*
 * Handles the catalog listing: reads q, limit and offset from the query string, fills a list via
 * CatalogQuery on the IO dispatcher, and responds with that list and its size.
 */
package com.renvonix.servicemw

import android.util.Log
import com.google.gson.JsonObject
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CatalogRouteHandler(private val server: RestApiServer) {
    suspend operator fun PipelineContext<Unit, ApplicationCall>.invoke(unit: Unit) {
        Log.d("RestApiServer", "Richiesta GET /articoli (catalogo)")
        val queryParams = call.request.queryParameters
        val q = queryParams["q"] ?: ""
        // Missing parameters mean an empty search, 50 rows and no offset.
        val limit = queryParams["limit"] ?: "50"
        val offset = queryParams["offset"] ?: "0"
        val articoli = mutableListOf<JsonObject>()
        withContext(Dispatchers.IO) {
            CatalogQuery(server, q, limit, offset, articoli).query()
        }
        // total_row counts this page only, not all matches.
        call.respond(mapOf("lista" to articoli, "total_row" to articoli.size))
    }
}
