/*
 * Sets stato to "libero" for every tavoli row named by tavolo and returns how many rows changed,
 * zero if none match.
 */
package com.renvonix.servicemw

import android.content.ContentValues

class ReleaseTableUpdate(
    private val server: RestApiServer,
    private val tavolo: String,
) {
    // Marks the given table as free again
    fun update(): Int {
        val db = server.dbHelper.writableDatabase
        val values = ContentValues().apply { put("stato", "libero") }
        return db.update("tavoli", values, "nome_tavolo = ?", arrayOf(tavolo))
    }
}
