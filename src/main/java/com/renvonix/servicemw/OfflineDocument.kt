package com.renvonix.servicemw

/**
 * Modello dati di un documento offline.
 *
 * - [id_temporaneo]: identificativo temporaneo del documento
 * - [codice_punto_cassa]: codice del punto cassa
 * - [payload_json]: contenuto JSON del documento
 */
data class OfflineDocument(
    val id_temporaneo: String,
    val codice_punto_cassa: String?,
    val payload_json: String?
)
