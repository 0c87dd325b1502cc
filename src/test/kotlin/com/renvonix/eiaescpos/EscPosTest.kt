/*
 * Drives UsbDeviceManager and CommandGenericEscPos against printers attached through the
 * UsbRegistrato shadow and checks the exact bytes each command sends. Most checks go through
 * scrive, which clears the shared recorder, runs a block of commands and compares the unsigned
 * bytes written since. The recorder lives in a companion object, so azzera runs before every test.
 * Each test that writes attaches its own printer, and commands write nothing until connectToDevice
 * has succeeded.
 */
package com.renvonix.eiaescpos

import android.content.Context
import android.hardware.usb.UsbManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** La libreria ESC/POS contro una stampante USB tenuta dall'ombra di Robolectric. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbRegistrato::class])
class EscPosTest {
    /**
     * The context comes from Robolectric, the same application whose UsbManager collegaStampante
     * adds devices to, so the manager sees every printer a test attaches.
     */
    private val contesto = RuntimeEnvironment.getApplication()
    private val manager = UsbDeviceManager(contesto)

    /**
     * The recorder is static and outlives each test, so clearing it here keeps earlier writes,
     * claims and closes out of this test's assertions.
     */
    @Before
    fun azzera() = UsbRegistrato.azzera()

    /** Una stampante con l'OUT bulk (0x02) sulla seconda interfaccia. */
    private fun stampante() = UsbRegistrato.collegaStampante(1208, 3, true, listOf(0x81), listOf(0x83, 0x02))

    /**
     * The reset comes before the block, so only the block's own bytes are compared; with no
     * expected values the assertion demands that nothing was written.
     */
    private fun scrive(vararg attesi: Int, chiamata: () -> Unit) {
        UsbRegistrato.azzera()
        chiamata()
        assertEquals(attesi.toList(), UsbRegistrato.byteScritti())
    }

    @Test
    fun connessioneUsaIlPrimoOutBulkERivendicaLaSuaInterfaccia() {
        // This device has only endpoint 0x81, which the helper treats as IN, so it offers no bulk
        // OUT endpoint.
        val senzaOut = UsbRegistrato.collegaStampante(1, 1, true, listOf(0x81))
        val stampante = stampante()
        assertEquals(setOf(1, 3), manager.connectedUsbDevices.map { it.productId }.toSet())
        // The failed connection also claims no interface.
        assertFalse(manager.connectToDevice(senzaOut))
        assertEquals(emptyList<Int>(), UsbRegistrato.rivendicate)
        // The bulk OUT 0x02 sits on the second interface, so interface 1 is the one claimed and
        // the one that receives the write.
        assertTrue(manager.connectToDevice(stampante))
        assertEquals(listOf(1), UsbRegistrato.rivendicate)
        manager.sendMessage(byteArrayOf(65))
        assertEquals(listOf(0x02), UsbRegistrato.endpointScritti)
        manager.closeClaimedInterface(stampante)
        manager.closeConnectionDevice()
        // Release and close are each recorded once, and the release is for interface 1.
        assertEquals(listOf(1), UsbRegistrato.rilasciate)
        assertEquals(1, UsbRegistrato.chiusure)
    }

    @Test
    fun primaDellaConnessioneNessunComandoScrive() {
        // The printer is attached but never connected, so every call below must stay silent.
        stampante()
        scrive {
            manager.sendMessage(byteArrayOf(65))
            manager.initPrinter()
            manager.selectCodePage(CodePage.CP1252)
            manager.sendFeedCut(3)
            manager.sendBarcode("1", BarcodeType.CODE_128)
            manager.sendQrCode("1", 6, QRCodeModel.MODEL_2)
            manager.setAlignment(Alignment.CENTER)
            manager.setFontSize(FontSize.DOUBLE_HEIGHT)
        }
    }

    @Test
    fun ogniComandoScriveISuoiByte() {
        manager.connectToDevice(stampante())
        // Each scrive call resets and checks on its own, while the connection made above stays
        // open for all of them.
        scrive(65, 66, 0) { manager.sendMessage(byteArrayOf(65, 66, 0)) }
        scrive(0x1B, 0x40) { manager.initPrinter() }
        // selectCodePage sends 0x1C 0x2E before the 0x1B 0x74 pair, while setCharacterSet below
        // sends the pair alone with the same value 16.
        scrive(0x1C, 0x2E, 0x1B, 0x74, 16) { manager.selectCodePage(CodePage.CP1252) }
        scrive(0x1B, 0x52, 6) { manager.selectInternationalCharacterSet(6) }
        scrive(0x1C, 0x2E, 0x1B, 0x74, 4) { manager.selectCodePage(CodePage.CP863) }
        scrive(0x1B, 0x74, 16) { manager.setCharacterSet(CharacterSet.UTF8) }
        scrive(0x1B, 0x64, 5) { manager.sendFeedLines(5) }
        scrive(0x1D, 0x56, 0) { manager.cutPaper() }
        // sendFeedCut(3) writes the same bytes as sendFeedLines(3) followed by cutPaper.
        scrive(0x1B, 0x64, 3, 0x1D, 0x56, 0) { manager.sendFeedCut(3) }
        scrive(0x1B, 0x61, 2) { manager.setAlignment(Alignment.RIGHT) }
        scrive(0x1D, 0x21, 0x11) { manager.setFontSize(FontSize.DOUBLE_WIDTH_HEIGHT) }
        // The count 5 covers the prefix bytes '{' and 'B' plus the three characters of "123".
        scrive(0x1D, 0x6B, 73, 5, '{'.code, 'B'.code, '1'.code, '2'.code, '3'.code) { manager.sendBarcode("123", BarcodeType.CODE_128) }
    }

    @Test
    fun qrCodeModelloDimensioneLivelloMemorizzaEStampa() {
        manager.connectToDevice(stampante())
        // Five blocks, each with a two-byte length after 0x1D 0x28 0x6B counting the bytes that
        // follow: 4 for the model block, 3 for size 8, 3 for the 0x45 block, 5 = 3 + 2 for storing
        // "QR", and 3 for the print block.
        scrive(
            0x1D, 0x28, 0x6B, 4, 0, 0x31, 0x41, 0x32, 0,
            0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, 8,
            0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 0x31,
            0x1D, 0x28, 0x6B, 5, 0, 0x31, 0x50, 0x30, 'Q'.code, 'R'.code,
            0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30
        ) { manager.sendQrCode("QR", 8, QRCodeModel.MODEL_2) }
        // 300 byte di dati: pL pH contano 303 = 47 + 1 * 256
        UsbRegistrato.azzera()
        manager.sendQrCode("x".repeat(300), 6, QRCodeModel.MODEL_1)
        // The first three blocks take 9 + 8 + 8 = 25 bytes, so indices 25 to 32 hold the store
        // block header, with the length bytes 47 and 1.
        assertEquals(listOf(0x1D, 0x28, 0x6B, 47, 1, 0x31, 0x50, 0x30), UsbRegistrato.byteScritti().subList(25, 33))
    }

    @Test
    fun interlineaETemperaturaLimitataTraZeroESette() {
        val dispositivo = stampante()
        val connessione = (contesto.getSystemService(Context.USB_SERVICE) as UsbManager).openDevice(dispositivo)
        // The command object is built directly on endpoint 1 of interface 1, which is 0x02, so it
        // writes without UsbDeviceManager.connectToDevice.
        val comandi = CommandGenericEscPos(connessione, dispositivo.getInterface(1).getEndpoint(1))
        scrive(0x1B, 0x33, 24) { comandi.sendEscPosCommandLineSpacing(24) }
        // Values 9 and -1 go out as 7 and 0, the two ends of the range.
        scrive(0x1B, 0x69, 4, 0x1B, 0x69, 7, 0x1B, 0x69, 0) {
            comandi.setTemperatureCommand(4)
            comandi.setTemperatureCommand(9)
            comandi.setTemperatureCommand(-1)
        }
    }

    @Test
    fun findByValueTrovaLaVoceONull() {
        // findByValue returns null for a value with no matching entry, here 1 and 0x33.
        assertEquals(CharacterSet.UTF8, CharacterSet.findByValue(16))
        assertNull(CharacterSet.findByValue(1))
        assertEquals(QRCodeModel.MODEL_2, QRCodeModel.findByValue(0x32))
        assertNull(QRCodeModel.findByValue(0x33))
    }
}
