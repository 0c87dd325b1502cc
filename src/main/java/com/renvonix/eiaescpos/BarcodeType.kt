package com.renvonix.eiaescpos

/**
 * The value is sent as m of GS k and selects the symbology.
 */
enum class BarcodeType(val value: Byte) {
        CODE_128(0x04),
        QR_CODE(0x0A)
}
