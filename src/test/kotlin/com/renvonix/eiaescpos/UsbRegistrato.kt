/*
 * Records what the ESC/POS code sends over USB and attaches fake printers to Robolectric's
 * UsbManager. The shadowed bulkTransfer, claimInterface, releaseInterface and close append to
 * state held in the companion object, shared by every connection; tests read it through
 * byteScritti and the lists and clear it with azzera. collegaStampante builds a device whose
 * interfaces are numbered by position and whose endpoints are all bulk.
 */
package com.renvonix.eiaescpos

import android.content.Context
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import java.io.ByteArrayOutputStream

/**
 * Ombra di UsbDeviceConnection che registra ciò che la stampante riceverebbe: i byte scritti sugli
 * endpoint, le interfacce rivendicate e rilasciate e le chiusure.
 */
@Implements(UsbDeviceConnection::class)
class UsbRegistrato : ShadowUsbDeviceConnection() {
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        // The bytes and their endpoint are recorded under one lock, the same one byteScritti takes
        // to read the stream.
        synchronized(scritti) {
            scritti.write(buffer, 0, length)
            endpointScritti.add(endpoint.address)
        }
        // Returning the full length reports every byte as sent.
        return length
    }

    @Implementation
    override fun claimInterface(intf: UsbInterface, force: Boolean): Boolean {
        rivendicate.add(intf.id)
        // Every claim succeeds, and its interface id is appended.
        return true
    }

    @Implementation
    override fun releaseInterface(intf: UsbInterface): Boolean {
        rilasciate.add(intf.id)
        return true
    }

    @Implementation
    fun close() {
        chiusure++
    }

    companion object {
        /**
         * These fields belong to the companion, so they are shared by all shadow instances and
         * keep their contents until azzera.
         */
        val scritti = ByteArrayOutputStream()
        val endpointScritti = mutableListOf<Int>()
        val rivendicate = mutableListOf<Int>()
        val rilasciate = mutableListOf<Int>()
        var chiusure = 0

        fun azzera() {
            scritti.reset()
            endpointScritti.clear()
            rivendicate.clear()
            rilasciate.clear()
            chiusure = 0
        }

        /**
         * Masking with 0xFF turns signed bytes into 0..255, so 0x81, held as -127, reads back as
         * 129.
         */
        fun byteScritti(): List<Int> = synchronized(scritti) { scritti.toByteArray().map { it.toInt() and 0xFF } }

        /**
         * Collega al UsbManager di Robolectric una stampante con le interfacce date; ogni interfaccia
         * è la lista degli indirizzi dei suoi endpoint bulk (0x80 = IN).
         */
        fun collegaStampante(vendorId: Int, productId: Int, permesso: Boolean, vararg interfacce: List<Int>): UsbDevice {
            val configurazione = UsbConfiguration(1, "conf", 0, 50)
            configurazione.setInterfaces(interfacce.mapIndexed { indice, indirizzi ->
                UsbInterface(indice, 0, "if$indice", 7, 1, 2).apply {
                    // Every endpoint is bulk with 64-byte packets, so only the address tells IN
                    // from OUT.
                    setEndpoints(indirizzi.map { UsbEndpoint(it, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) }.toTypedArray())
                }
            }.toTypedArray())
            val dispositivo = UsbDevice.Builder(
                "/dev/bus/usb/001/00$productId", vendorId, productId, 7, 1, 2, "Renvonix", "Stampante $productId", "1.0",
                arrayOf(configurazione), null, false, false, false, false, false
            ).build(IUsbSerialReader.Default())
            val usbManager = RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager
            // permesso decides whether the device is registered with permission granted.
            shadowOf(usbManager).addOrUpdateUsbDevice(dispositivo, permesso)
            return dispositivo
        }
    }
}
