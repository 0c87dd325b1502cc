/*
 * Returns the data_json of the first catalog row matching the string by barcode or codice, plus
 * codice_alias when alias is true, parsed as a Gson object.
 */
package com.renvonix.servicemw

import com.google.gson.JsonObject
import com.google.gson.JsonParser

class ArticleLookup(
    private val server: RestApiServer,
    private val alias: Boolean,
    private val barcode: String,
) {
    fun lookup(): JsonObject? {
        val db = server.dbHelper.readableDatabase
        var result: JsonObject? = null
        val cursor = if (alias) {
            db.rawQuery("SELECT data_json FROM catalog WHERE barcode = ? OR codice = ? OR codice_alias = ?", arrayOf(barcode, barcode, barcode))
        } else {
            db.rawQuery("SELECT data_json FROM catalog WHERE barcode = ? OR codice = ?", arrayOf(barcode, barcode))
        }
        if (cursor.moveToFirst()) {
            val jsonStr = cursor.getString(0)
            // Stays null when nothing matches, the text is blank or "{}", or it isn't a parsable
            // JSON object.
            if (jsonStr.isNotBlank() && jsonStr != "{}") {
                try {
                    result = JsonParser.parseString(jsonStr).asJsonObject
                } catch (e: Exception) { e.printStackTrace() }
            }
        }
        cursor.close()
        return result
    }
}
