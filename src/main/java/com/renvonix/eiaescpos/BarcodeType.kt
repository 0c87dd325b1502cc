package com.renvonix.eiaescpos

/**
 * The value is sent as m of GS k m n (data length n) and selects the symbology.
 */
enum class BarcodeType(val value: Byte) {
        CODE_128(0x49),
        QR_CODE(0x0A)
}
