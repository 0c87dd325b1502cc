/*
 * Justification choices; code is sent as n in ESC a n.
 */
package com.renvonix.eiaescpos

enum class Alignment(val code: Byte) {
    LEFT(0),
    CENTER(1),
    RIGHT(2)
}
