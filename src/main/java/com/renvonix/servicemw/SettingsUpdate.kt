/*
 * Holds one key and value pair, either of which may be null.
 */
package com.renvonix.servicemw

data class SettingsUpdate(
    val key: String?,
    val value: String?
)
