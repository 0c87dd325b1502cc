/*
 * Looks up one article by the barcode path parameter in the local SQLite database and answers with
 * its code and description as JSON. With the query parameter alias=true, the barcode is matched
 * against the alias table's alias code and joined back to the article; otherwise it must equal the
 * article code itself. The query runs on the IO dispatcher and fills a local result that the
 * response step reads once that block has finished.
 */
package com.renvonix.servicemw

import com.google.gson.JsonObject
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ArticleByBarcodeRoute(private val server: RestApiServer) {
    suspend operator fun invoke(context: PipelineContext<Unit, ApplicationCall>, input: Unit) {
        val barcode = context.context.parameters["barcode"]
        // A missing path parameter answers 400 before any database access.
        if (barcode == null) {
            context.context.respond(HttpStatusCode.BadRequest)
            return
        }
        var result: JsonObject? = null
        val call = context.context
        // Only the exact string "true" selects the alias lookup; "TRUE" or "1" fall back to the
        // direct code match.
        val isAlias = call.request.queryParameters["alias"] == "true"
        withContext(Dispatchers.IO) {
            val (query, paramValue) = if (isAlias) {
                """
                SELECT a.codice as codice_prodotto, a.descrizione_prodotto as artdesc 
                FROM articoli a 
                JOIN alias al ON a.codice = al.codice_prodotto 
                WHERE al.codice_alias = ?
                """ to barcode
            } else {
                """
                SELECT codice as codice_prodotto, descrizione_prodotto as artdesc 
                FROM articoli 
                WHERE codice = ?
                """ to barcode
            }
            val db = server.dbHelper.readableDatabase
            val cursor = db.rawQuery(query, arrayOf(paramValue))
            // Only the first row is read, so if one alias links to several articles, whichever row
            // SQLite returns first is sent.
            if (cursor.moveToFirst()) {
                result = JsonObject().apply {
                    addProperty("codice_prodotto", cursor.getString(cursor.getColumnIndexOrThrow("codice_prodotto")))
                    addProperty("artdesc", cursor.getString(cursor.getColumnIndexOrThrow("artdesc")))
                }
            }
            cursor.close()
        }
        // A null result here means no row matched, which gives 404 with an Italian message body.
        if (result != null) {
            context.context.respond(result!!)
        } else {
            context.context.respond(HttpStatusCode.NotFound, mapOf("success" to false, "message" to "Articolo non trovato"))
        }
    }
}
