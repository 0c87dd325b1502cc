package com.renvonix.servicemw

/**
 * Mirrors a tavoli row; every field may be null.
 */
data class TavoloSync(
    val nome_tavolo: String?,
    val stato: String?,
    val posti: Int?
)
