/*
 * Runs a paged substring search on catalog descrizione and codice, appending each row's parsed
 * data_json to the caller's list.
 */
package com.renvonix.servicemw

import com.google.gson.JsonObject
import com.google.gson.JsonParser

class CatalogQuery(
    private val server: RestApiServer,
    private val q: String,
    private val limit: String,
    private val offset: String,
    private val articoli: MutableList<JsonObject>,
) {
    fun query() {
        val db = server.dbHelper.readableDatabase
        // Wrapping q in % gives a substring match: q = "ab" finds any text containing "ab", and an
        // empty q matches every row.
        val query = "%$q%"
        val cursor = db.rawQuery(
            "SELECT * FROM catalog WHERE descrizione LIKE ? OR codice LIKE ? LIMIT ? OFFSET ?",
            arrayOf(query, query, limit, offset)
        )
        // Rows are appended to the caller's list; the cursor is closed even if the query fails.
        try {
            while (cursor.moveToNext()) {
                val jsonStr = cursor.getString(cursor.getColumnIndexOrThrow("data_json"))
                // Blank, "{}" or unparsable rows are skipped, so fewer rows than LIMIT may come
                // back.
                if (jsonStr.isNotBlank() && jsonStr != "{}") {
                    try {
                        articoli.add(JsonParser.parseString(jsonStr).asJsonObject)
                    } catch (e: Exception) { e.printStackTrace() }
                }
            }
        } finally {
            cursor.close()
        }
    }
}
