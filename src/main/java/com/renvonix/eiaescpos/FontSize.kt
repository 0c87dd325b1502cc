package com.renvonix.eiaescpos

/**
 * The high nibble doubles width and the low nibble doubles height, so 0x11 doubles both.
 */
enum class FontSize(val value: Byte) {
    NORMAL(0x00),             // Normal (liten) tekst
    DOUBLE_HEIGHT(0x01),      // Dobbel høyde
    DOUBLE_WIDTH(0x10),       // Dobbel bredde
    DOUBLE_WIDTH_HEIGHT(0x11) // Dobbel bredde og høyde
}
