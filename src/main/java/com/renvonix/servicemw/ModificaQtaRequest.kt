/*
 * Carries a nullable id, tavolo and quantita as one immutable value.
 */
package com.renvonix.servicemw

data class ModificaQtaRequest(
    val id: Int?,
    val tavolo: String?,
    val quantita: Double?

)
