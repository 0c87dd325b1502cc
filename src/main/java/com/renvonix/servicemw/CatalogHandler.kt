/*
 * Reads every data_json row of the catalog table on the IO dispatcher, parses each into a JSON
 * object and responds with the collected list.
 */
package com.renvonix.servicemw

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

// Restituisce il catalogo prodotti salvato nel DB
class CatalogHandler(private val server: RestApiServer) {
    
    suspend fun handle(context: PipelineContext<Unit, ApplicationCall>) {
        val call = context.call
        val catalogList = mutableListOf<JsonObject>()
        
        // Interroghiamo il DB (bloccante) sul dispatcher IO
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            val c = server.dbHelper.readableDatabase.rawQuery("SELECT data_json FROM catalog", null)
            while (c.moveToNext()) {
                val json = c.getString(0)!!
                // Blank rows and a bare {} are skipped without parsing.
                if (!json.isBlank() && json != "{}") {
                    try {
                        // Malformed text, or JSON that is not an object such as an array, throws
                        // here; the row is logged and left out of the list.
                        val obj = JsonParser.parseString(json).asJsonObject
                        catalogList.add(obj)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            c.close()
        }
        
        // Rispondiamo con la lista dei prodotti
        call.respond(catalogList)
    }
}
