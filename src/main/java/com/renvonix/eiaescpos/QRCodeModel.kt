/*
 * QR model choices; value goes into n1 of the GS ( k model command.
 */
package com.renvonix.eiaescpos

enum class QRCodeModel(val value: Byte) {
    MODEL_1(0x31),  // Modell 1
    MODEL_2(0x32);  // Modell 2


    companion object {
        /**
         * Returns null for an unknown byte.
         */
        fun findByValue(value: Byte): QRCodeModel? {
            return QRCodeModel.values().find { it.value == value }
        }
    }


}
