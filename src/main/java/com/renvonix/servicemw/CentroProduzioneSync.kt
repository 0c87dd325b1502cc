/*
 * Plain value holder pairing a nullable codice with a nullable descrizione.
 */
package com.renvonix.servicemw

data class CentroProduzioneSync(
    val codice: String?,
    val descrizione: String?
)
