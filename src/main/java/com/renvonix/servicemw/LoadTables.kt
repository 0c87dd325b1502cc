/*
 * Appends one map per table to the given list, holding name, state, seats and the sum of quantity
 * times price; it runs on the calling thread and does not clear the list first.
 */
package com.renvonix.servicemw

class LoadTables(private val server: RestApiServer, private val resultList: MutableList<Map<String, Any?>>) {
    operator fun invoke() {
        // The LEFT JOIN keeps tables that have no orders, and IFNULL turns their NULL sum into 0,
        // so they report totale 0.0.
        val query = """SELECT t.nome_tavolo, t.stato, t.posti, 
       IFNULL(SUM(c.quantita * c.prezzo), 0) as totale 
FROM tavoli t 
LEFT JOIN comande c ON t.nome_tavolo = c.nome_tavolo 
GROUP BY t.nome_tavolo"""
        val cursor = server.dbHelper.readableDatabase.rawQuery(query, null)
        while (cursor.moveToNext()) {
            resultList.add(
                mapOf(
                    "nome_tavolo" to cursor.getString(0),
                    "stato" to cursor.getString(1),
                    "posti" to cursor.getInt(2),
                    "totale" to cursor.getDouble(3)
                )
            )
        }
        cursor.close()
    }
}
