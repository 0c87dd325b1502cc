/*
 * Single character-table choice; its value is sent as n in ESC t n.
 */
package com.renvonix.eiaescpos

enum class CharacterSet(val value: Byte) {
    UTF8(16);


    companion object {
        /**
         * Returns null when no constant matches the given byte.
         */
        fun findByValue(value: Byte): CharacterSet? {
            for (field in CharacterSet.values()) {
                if (field.value == value) {
                    return field
                }
            }
            return null
        }
    }
}
