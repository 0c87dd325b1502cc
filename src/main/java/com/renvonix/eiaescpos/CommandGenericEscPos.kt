package com.renvonix.eiaescpos

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.util.Log

class CommandGenericEscPos(val usbConnection: UsbDeviceConnection, val endpoint: UsbEndpoint) {

    // --- Temperatur ---
    // temperature: Int (0 til 7) som temperaturnivå
    // 0 = lavest varme, 7 = høyest varme
    private fun setTemperature(temperature: Int): ByteArray {
        // Out-of-range levels are clamped, not rejected: 9 is sent as 7 and -1 as 0.
        val temperatureValue = temperature.coerceIn(0, 7).toByte()  // Sørg for at verdien er mellom 0 og 7
        return byteArrayOf(0x1B, 'i'.code.toByte(), temperatureValue)  // ESC + i + temperatur
    }

    // --- Overskriv char set (bruk best mulig) ---
    private fun setCharSet(characterSet: CharacterSet): ByteArray {
        // Her sendes verdien rett, som n i ESC t n (tegnkodetabell)
        return byteArrayOf(0x1B, 't'.code.toByte(), characterSet.value)
    }

    /**
     * Failures are only logged, never thrown, so callers cannot tell whether the byte reached the
     * printer.
     */
    fun sendEscPosCommandCharacterSet(characterSet: CharacterSet) {
        try {
            sendEscPosCommand(setCharSet(characterSet))
        } catch (e: Exception) {
            Log.e("USB_ERROR", "Exception: ${e.message}", e)
        }
    }

    // --- Overskriv line feed (bruk best mulig) ---
    private fun setLineSpacing(lines: Byte): ByteArray {
        // ESC 3 n
        return byteArrayOf(0x1B, '3'.code.toByte(), lines)
    }


    fun sendEscPosCommandLineSpacing(lines: Byte) {
        try {
            sendEscPosCommand(
                setLineSpacing(lines)
            )
        } catch (e: Exception) {
            Log.e("USB_ERROR", "Exception: ${e.message}", e)
        }
    }


    /**
     * Negative Byte values reach the printer as 128 to 255 lines, because the byte is read as
     * unsigned.
     */
    private fun setFeedLine(lines: Byte): ByteArray {
        // ESC d (n): Feed paper n lines
        return byteArrayOf(0x1B, 0x64, lines)
    }

    // --- SEND KOMMANDOER ---
    fun setTemperatureCommand(temperature: Int) {
        try {
            sendEscPosCommand(setTemperature(temperature))
        } catch (e: Exception) {
            Log.e("USB_ERROR", "Exception: ${e.message}", e)
        }
    }

    fun feedLines(lines: Byte) {
        try {
            sendEscPosCommand(setFeedLine(lines))
        } catch (e: Exception) {
            Log.e("USB_ERROR", "Exception: ${e.message}", e)
        }
    }

    // Legg til en funksjon for å stille fontstørrelsen på printeren
    fun setFontSize(usbConnection: UsbDeviceConnection, endpoint: UsbEndpoint, fontSize: FontSize) {
        try {
            val GS = byteArrayOf(0x1D) // GS-tegnet (0x1D)
            // In the GS ! byte, the high nibble is the width multiplier and the low nibble is the
            // height multiplier. See FontSize.
            val fontSizeCommand = byteArrayOf(0x21, fontSize.value) // GS ! (Fontstørrelse)

            // Kombiner kommandoene
            val command = GS + fontSizeCommand

            // Skriv til printeren
            val bytesTransferred = usbConnection.bulkTransfer(endpoint, command, command.size, 1000)

            // Sjekk om overføringen var vellykket
            if (bytesTransferred > 0) {
                Log.d("USB_INFO", "Successfully wrote $bytesTransferred bytes to the USB device (set font size)")
            } else {
                Log.d("USB_INFO", "Failed to write bytes to the USB device (set font size)")
            }

        } catch (e: Exception) {
            Log.e("USB_ERROR", "Exception: ${e.message}", e)
        }
    }


    /**
     * Sender en ESC/POS-kommando via USB-forbindelsen.
     *
     * @param command Bytearray med ESC/POS-kommandoen som skal sendes.
     */
    private fun sendEscPosCommand(command: ByteArray) {
        try {
            val bytesTransferred = usbConnection.bulkTransfer(endpoint, command, command.size, 1000)

            // Sjekk om overføringen var vellykket
            if (bytesTransferred > 0) {
                Log.d("USB_INFO", "Successfully wrote $bytesTransferred bytes to the USB device")
            } else {
                Log.d("USB_INFO", "Failed to write bytes to the USB device")
            }

        } catch (e: Exception) {
            Log.e("USB_ERROR", "Exception: ${e.message}", e)
        }
    }

    /**
     * Leverer: 1D 28 6B … valg av QR-modell.
     *
     * @return HEX: 1D 28 6B 04 00 31 41 n1 00, der n1 er modellens verdi
     */
    private fun selectQrCodeModel(model: QRCodeModel): ByteArray {
        return byteArrayOf(
            0x1D,           // GS
            0x28, 0x6B,     // ( k
            0x04, 0x00,     // pL pH: Lengde på data: 4
            0x31, 0x41,     // cn fn: Funksjon 065
            model.value,    // n1: modell
            0x00            // n2
        )
    }

    /**
     * Sender kommandoen for å sette modulstørrelsen på QR-koden.
     *
     * @param moduleSize Antall dots per modul (standard: 6)
     */
    private fun setQrCodeModuleSize(moduleSize: Int): ByteArray {
        return byteArrayOf(
            0x1D,           // GS
            0x28, 0x6B,     // ( k
            0x03, 0x00,     // pL pH: Lengde på data: 3
            0x31, 0x43,     // cn fn: Funksjon 067
            moduleSize.toByte()  // n: Modulstørrelse
        )
    }

    private fun selectQrCodeErrorCorrectionLevel(errorCorrectionLevel: Int): ByteArray {
        return byteArrayOf(
            0x1D,                       // GS
            0x28, 0x6B,                 // ( k
            0x03, 0x00,                 // pL pH: Lengde på data = 3
            0x31, 0x45, // cn fn: Function 69
            errorCorrectionLevel.toByte()            // n: Feilrettingsnivå
        )

    }

    /**
     * Lagrer QR-kode-data i printerens lager.
     *
     * @param qrCodeData Data som skal lagres i lageret.
     */
    private fun storeQrCodeDataInStorage(qrCodeData: ByteArray): ByteArray {
        // The length is little-endian and covers the data plus cn, fn and m. For example, 300 data
        // bytes give 303, so pL = 47 and pH = 1.
        val pL = (qrCodeData.size + 3) % 256 // Lengden på data pluss 3 (cn, fn, m)
        val pH = (qrCodeData.size + 3) / 256 // Lengden på data pluss 3 (cn, fn, m)

        return byteArrayOf(
            0x1D,           // GS
            0x28, 0x6B,     // ( k
            pL.toByte(), pH.toByte(),    // pL pH: Lengde på data (qrCodeData + 3)
            0x31, 0x50,     // cn fn: Funksjon 080
            0x30            // m: Lagring i lageret
        ) + qrCodeData // Legg til data til bytearrayet
    }

    /**
     * Sender kommandoen for å skrive ut QR-koden slik som den er konfigurert og lagret.
     */
    private fun printQrCodeDataInStorage(): ByteArray {
        return byteArrayOf(
            0x1D,           // GS
            0x28, 0x6B,     // ( k
            0x03, 0x00,     // pL pH: Lengde på data (alltid 3)
            0x31, 0x51,     // cn fn: Funksjon 081
            0x30            // m: Print QR-koden
        )
    }
    /**
     * Has no try/catch of its own; sendEscPosCommand already catches and logs.
     */
    fun setAlignment(alignment: Alignment = Alignment.LEFT) {
        sendEscPosCommand(byteArrayOf(0x1B, 'a'.code.toByte(), alignment.code))
    }
    private fun initPrinter(): ByteArray {
        return byteArrayOf(
            0x1B,   // ESC for å indikere kommandoen
            0x40    // @: Initialiser printeren
        )
    }

    /**
     * The steps must run in this order. Model, module size and error correction level configure
     * the symbol, function 080 stores the data, and function 081 prints only what is already
     * stored.
     */
    fun printQRCode(data: String,  size: Int = 6,  model: QRCodeModel = QRCodeModel.MODEL_1) {
        try {
            // Send kommandoene til printeren
            sendEscPosCommand(selectQrCodeModel(model))

            // setter modulstørrelse og feilrettingsnivå
            sendEscPosCommand(setQrCodeModuleSize(size))
            // 49 is sent unchanged as the byte 0x31.
            sendEscPosCommand(selectQrCodeErrorCorrectionLevel(49))

            // Konverter data til byte-format (UTF-8)
            val byteData = data.toByteArray(Charsets.UTF_8)

            // Send kommandoen for å lagre data inn i printerens lager
            sendEscPosCommand(storeQrCodeDataInStorage(byteData))

            // Send kommandoen for å skrive ut QR-koden
            sendEscPosCommand(printQrCodeDataInStorage())

        } catch (e: Exception) {
            Log.e("USB_ERROR", "Exception: ${e.message}", e)
        }
    }

    private fun cutPaper(): ByteArray {
        return byteArrayOf(0x1D, 0x56, 0x00)  // Full cut command
        /*
        1D (Cut command prefix)
        56 (V - cut command)
        00 (Full cut)
        */
    }

    // --- 1. Initialiser printer ---
    // Sender ESC/POS: ESC @
    fun initPrinterCommand() {
        try {
            // ESC @ resets the printer's modes to their defaults, so send it before alignment,
            // code page or size settings.
            sendEscPosCommand(initPrinter())

        } catch (e: Exception) {
            Log.e("USB_ERROR", "Exception: ${e.message}", e)
        }
    }

    // --- 2. Velg Code Page ---
    // Sender FS . og deretter ESC t n
    fun selectPageCode(selecteCodePage: CodePage) {
        try {
            // FS .
            sendEscPosCommand(byteArrayOf(0x1C, 0x2E))
            sendEscPosCommand(commandSelectPageCode(selecteCodePage))

        } catch (e: Exception) {
            Log.e("USB_ERROR", "Exception: ${e.message}", e)
        }
    }

    fun selectInternationlCharacterSet(selecteCodePage: Int) {
        try {
            sendEscPosCommand(commandSelectInternationalCharacterSet(selecteCodePage))

        } catch (e: Exception) {
            Log.e("USB_ERROR", "Exception: ${e.message}", e)
        }
    }

    // --- 3. Klipp av papir ---
    // Sender ESC/POS: GS V 0 (full kutt)
    fun cutPaperCommand() {
        try {
            sendEscPosCommand(cutPaper())

        } catch (e: Exception) {
            Log.e("USB_ERROR", "Exception: ${e.message}", e)
        }
    }

    // --- BARCODE PRINTING (GS k) ---
    // Denne funksjonen sender strekkoden til printeren
    fun printBarcodeEscPos(
        usbConnection: UsbDeviceConnection,
        endpoint: UsbEndpoint,
        data: String,
        barcodeType: BarcodeType = BarcodeType.CODE_128 // Default til CODE_128
    ) {
        try {
            // Konvertere data til ASCII (vanligvis for strekkode); CODE 128 begynner med valg av tegnsett B
            val encodedData = (if (barcodeType == BarcodeType.CODE_128) "{B$data" else data).toByteArray(Charsets.US_ASCII)

            // Opprett kommandoen: GS k m n, der n er antall databyte
            val command = byteArrayOf(
                0x1D, 0x6B, barcodeType.value, encodedData.size.toByte()
            ) + encodedData

            // Send kommandoen til printeren
            val bytesTransferred = usbConnection.bulkTransfer(endpoint, command, command.size, 1000)

            // Sjekk om overføringen var vellykket
            if (bytesTransferred > 0) {
                Log.d("USB_INFO", "Successfully wrote $bytesTransferred bytes to the USB device")
            } else {
                Log.d("USB_INFO", "Failed to write bytes to the USB device")
            }

        } catch (e: Exception) {
            Log.e("USB_ERROR", "Exception: ${e.message}", e)
        }
    }

    // Testkommando for Bixolon-printer: GS ( A 02 00 01 02
    private fun testPrintBixolon(): ByteArray {
        return byteArrayOf(0x1D, 0x28, 0x41, 0x02, 0x00, 0x01, 0x02)
    }

    /**
     * ESC R n (1B 52 n)
     *
     * Velger internasjonalt tegnsett n.
     */
    private fun commandSelectInternationalCharacterSet(selecteCodePage: Int): ByteArray {
        return byteArrayOf(0x1B, 'R'.code.toByte(), selecteCodePage.toByte())
    }

    /**
     * ESC t n (1B 74 n)
     *
     * Velger side n fra tegnkodetabellen.
     */
    private fun commandSelectPageCode(selecteCodePage: CodePage): ByteArray {
        return byteArrayOf(0x1B, 't'.code.toByte(), selecteCodePage.code)
    }

    /**
     * Egen enkel funksjon
     *
     */
    fun printDataEscPos(connection: UsbDeviceConnection, endpoint: UsbEndpoint, dataToSend: ByteArray) {

        val bytesTransferred = connection.bulkTransfer(endpoint, dataToSend, dataToSend.size, 1000)

        // Sjekk om overføringen var vellykket
        if (bytesTransferred > 0) {
            Log.d("USB_INFO", "Successfully wrote $bytesTransferred bytes to the USB device")
        } else {
            Log.d("USB_INFO", "Failed to write bytes to the USB device")
        }


    }
}
