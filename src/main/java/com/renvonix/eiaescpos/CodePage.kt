/*
 * Code-page choices; selectPageCode sends FS . then ESC t with this code.
 */
package com.renvonix.eiaescpos

enum class CodePage(val code: Byte) {
    CP437(0),
    CP438(1),
    CP850(2),
    CP8502(3),
    CP850w2(4),
    CP1252(16),
    CP855(17),
    CP860(18),
    CP863(4),
    CP865(21),
    CP1254(34),
    CP1257(39),
    CP858(19)
}
