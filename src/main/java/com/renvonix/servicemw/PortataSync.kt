/*
 * Carries one portate row's fields, any of which may be null.
 */
package com.renvonix.servicemw

data class PortataSync(
    val id: String?,
    val descrizione: String?,
    val posizione: Int?
)
