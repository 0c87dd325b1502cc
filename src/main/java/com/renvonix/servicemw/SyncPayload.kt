/*
 * Groups the lists of a sync payload, each empty when omitted; articoli and clienti stay raw
 * JsonObjects.
 */
package com.renvonix.servicemw

import com.google.gson.JsonObject

data class SyncPayload(
    val tavoli: List<TavoloSync> = emptyList(),
    val articoli: List<JsonObject> = emptyList(),
    val clienti: List<JsonObject> = emptyList(),
    val portate: List<PortataSync> = emptyList(),
    val centri_produzione: List<CentroProduzioneSync> = emptyList()
)
