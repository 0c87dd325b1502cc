/*
 * Holds seven nullable values, three strings and four doubles, with data-class equality.
 */
package com.renvonix.servicemw

data class ComandaSync(
    val id_prodotto: String?,
    val descrizione: String?,
    val quantita: Double?,
    val prezzo: Double?,
    val iva: Double?,
    val sconto: Double?,
    val nome_tavolo: String?
)
