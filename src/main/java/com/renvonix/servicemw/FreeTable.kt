/*
 * Frees a table on the IO dispatcher by deleting all its comande rows and setting its tavoli row
 * to libero.
 */
package com.renvonix.servicemw

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun freeTable(server: RestApiServer, tavolo: String): Int {
    return withContext(Dispatchers.IO) {
        val db = server.dbHelper.writableDatabase
        db.delete("comande", "nome_tavolo = ?", arrayOf(tavolo))
        val cv = android.content.ContentValues().apply { put("stato", "libero") }
        // Returns the count of tavoli rows updated, so 0 means no table had that name.
        db.update("tavoli", cv, "nome_tavolo = ?", arrayOf(tavolo))
    }
}
