/*
 * Writes one offline document into offline_documents, stamped with the current epoch milliseconds
 * instead of any time carried by the document. CONFLICT_REPLACE deletes a row that clashes on a
 * unique constraint and inserts this one. The returned value is the new row id, or -1 if the
 * insert fails.
 */
package com.renvonix.servicemw

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.CoroutineScope

class OfflineDocumentInsert(private val server: RestApiServer, private val doc: OfflineDocument) {
    /**
     * The scope argument is not used by the insert.
     */
    suspend operator fun invoke(scope: CoroutineScope): Long {
        val db = server.dbHelper.writableDatabase
        val values = ContentValues().apply {
            put("id_temporaneo", doc.id_temporaneo)
            put("codice_punto_cassa", doc.codice_punto_cassa)
            put("payload_json", doc.payload_json)
            put("timestamp", System.currentTimeMillis())
        }
        return db.insertWithOnConflict("offline_documents", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }
}

/**
 * Saves one offline document through OfflineDocumentInsert; runs inside the caller's IO context.
 */
internal suspend fun CoroutineScope.saveOfflineDocument(server: RestApiServer, doc: OfflineDocument): Long =
    OfflineDocumentInsert(server, doc)(this)
