/*
 * Opens a USB device through Android's UsbManager and forwards printer commands to it through
 * CommandGenericEscPos. connectToDevice finds the first bulk OUT endpoint, opens the device and
 * claims the interface holding that endpoint. The open connection and the endpoint are kept in two
 * fields that every send method reads, and each send builds a new CommandGenericEscPos around
 * them. So connectToDevice must succeed before any send, and closeClaimedInterface must run before
 * closeConnectionDevice. Send errors are logged and swallowed.
 */
package com.renvonix.eiaescpos

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.util.Log

class UsbDeviceManager(private val context: Context) {

    /**
     * Resolved on first access, so constructing the manager does not query the system service.
     */
    private val usbManager: UsbManager by lazy {
        context.getSystemService(Context.USB_SERVICE) as UsbManager
    }

    /**
     * Both fields are set by connectToDevice and read by every send method. closeConnectionDevice
     * clears only usbConnection, so bulkOutEndpoint keeps the last device's endpoint.
     */
    private var usbConnection: UsbDeviceConnection? = null
    private var bulkOutEndpoint: UsbEndpoint? = null

    /**
     * Builds a new list from the current device map on each read. A null map gives an empty list.
     */
    val connectedUsbDevices: List<UsbDevice>
        get() = usbManager.deviceList?.values?.toList() ?: emptyList()

    /**
     * bulkOutEndpoint is overwritten even when this fails. With no bulk OUT endpoint it returns
     * false without opening the device. Any other failure is caught, the connection is closed and
     * false is returned. That includes openDevice returning null, which makes the !! below throw,
     * and no interface holding the endpoint.
     */
    fun connectToDevice(usbDevice: UsbDevice): Boolean {
        bulkOutEndpoint = findBulkEndpoint(usbDevice, UsbConstants.USB_DIR_OUT)

        Log.d("USB_INFO", "Bulk OUT Endpoint: $bulkOutEndpoint")

        return bulkOutEndpoint?.let {
            try {
                usbConnection = usbManager.openDevice(usbDevice)

                // Blocks the calling thread for 200 ms between opening the device and claiming its
                // interface.
                Thread.sleep(200)

                Log.d("USB_INFO", "Entered usbConnection?.let block")
                Log.d("USB_INFO", "Product ID: ${usbDevice.productId}")
                Log.d("USB_INFO", "Vendor ID: ${usbDevice.vendorId}")
                Log.d("USB_INFO", "Serial: ${usbConnection?.serial}")
                Log.d("USB_INFO", "Endpoint Number: ${it.endpointNumber}")

                // The interface that holds the bulk OUT endpoint is the one claimed.
                val usbInterface = bulkOutInterface(usbDevice)
                // Passing true lets Android detach a kernel driver bound to the interface before
                // claiming it.
                if (!usbConnection!!.claimInterface(usbInterface, true)) {
                    Log.e("USB_ERROR", "Failed to claim USB interface")
                    closeConnectionDevice()
                    // Because let's lambda is inlined, this returns from connectToDevice itself,
                    // not only from the lambda.
                    return false
                }

                true
            } catch (e: Exception) {
                Log.e("USB_ERROR", e.toString())
                closeConnectionDevice()
                false
            }
        } ?: false
    }

    /**
     * Does not release the claimed interface. closeClaimedInterface needs usbConnection still set,
     * so it has to be called first.
     */
    fun closeConnectionDevice() {
        usbConnection?.close()
        usbConnection = null
    }

    /**
     * Like every send method below, this does nothing while no connection is open. It
     * builds a fresh CommandGenericEscPos per call and only logs failures, including a null
     * bulkOutEndpoint.
     */
    fun sendMessage(dataToSend: ByteArray) {
        usbConnection?.let { connection ->
            try {
                CommandGenericEscPos(connection, bulkOutEndpoint!!).printDataEscPos(connection, bulkOutEndpoint!!, dataToSend)
            } catch (e: Exception) {
                Log.d("USB_ERROR", e.toString())
            }
        }
    }

    /**
     * A Byte holds -128 to 127, so larger line counts cannot be passed.
     */
    fun sendFeedLines(lines: Byte) {
        usbConnection?.let {
            try {
                CommandGenericEscPos(it, bulkOutEndpoint!!).feedLines(lines)
            } catch (e: Exception) {
                Log.d("USB_ERROR", e.toString())
            }
        }
    }


    fun sendBarcode(dataToSend: String, barcodeType: BarcodeType) {
        usbConnection?.let {
            try {
                CommandGenericEscPos(it, bulkOutEndpoint!!).printBarcodeEscPos(
                    it,
                    bulkOutEndpoint!!,
                    dataToSend,
                    barcodeType
                )
            } catch (e: Exception) {
                Log.d("USB_ERROR", e.toString())
            }
        }
    }

    fun sendQrCode(data: String, size: Int, model: QRCodeModel) {
        usbConnection?.let {
            try {
                CommandGenericEscPos(it, bulkOutEndpoint!!).printQRCode(
                    data,
                    size,
                    model
                )
            } catch (e: Exception) {
                Log.d("USB_ERROR", e.toString())
            }
        }
    }

    /**
     * Feed and cut go through one CommandGenericEscPos in this order, so the paper advances before
     * it is cut.
     */
    fun sendFeedCut(lines: Byte) {
        usbConnection?.let {
            try {
                val commandGeneric = CommandGenericEscPos(it, bulkOutEndpoint!!)
                commandGeneric.feedLines(lines)
                commandGeneric.cutPaperCommand()
            } catch (e: Exception) {
                Log.d("USB_ERROR", e.toString())
            }
        }
    }

    fun initPrinter() {
        usbConnection?.let {
            try {
                Log.d("USB_INFO", "Entered bulkOutEndpoint?.let block")
                CommandGenericEscPos(it, bulkOutEndpoint!!).initPrinterCommand()
            } catch (e: Exception) {
                Log.d("USB_ERROR", e.toString())
            }
        }
    }

    fun cutPaper() {
        usbConnection?.let {
            try {
                CommandGenericEscPos(it, bulkOutEndpoint!!).cutPaperCommand()
            } catch (e: Exception) {
                Log.d("USB_ERROR", e.toString())
            }
        }
    }

    fun setAlignment(alignment: Alignment){
        usbConnection?.let {
            try {
                CommandGenericEscPos(it, bulkOutEndpoint!!).setAlignment(alignment)
            }catch (e: Exception){
                Log.d("USB_ERROR", e.toString())
            }
        }
    }

    fun setCharacterSet(charset: CharacterSet){
        usbConnection?.let {
            try {
                CommandGenericEscPos(it, bulkOutEndpoint!!).sendEscPosCommandCharacterSet(charset)
            }catch (e: Exception){
                Log.d("USB_ERROR", e.toString())
            }
        }
    }

    fun selectCodePage(selectCodePage: CodePage){
        usbConnection?.let {
            try {
                CommandGenericEscPos(it, bulkOutEndpoint!!).selectPageCode(selectCodePage)
            }catch (e: Exception){
                Log.d("USB_ERROR", e.toString())
            }
        }
    }

    /**
     * Takes a raw Int, whereas selectCodePage takes a CodePage value.
     */
    fun selectInternationalCharacterSet(selectCodePage: Int){
        usbConnection?.let {
            try {
                CommandGenericEscPos(it, bulkOutEndpoint!!).selectInternationlCharacterSet(selectCodePage)
            }catch (e: Exception){
                Log.d("USB_ERROR", e.toString())
            }
        }
    }

    /**
     * The connection and endpoint go both to the constructor and to setFontSize itself.
     */
    fun setFontSize(fontSize: FontSize){
        usbConnection?.let {
            try {
                CommandGenericEscPos(it, bulkOutEndpoint!!).setFontSize(it, bulkOutEndpoint!!, fontSize)
            }catch (e: Exception){
                Log.d("USB_ERROR", e.toString())
            }
        }
    }

    // Returns the first bulk endpoint with the given direction across all interfaces
    private fun findBulkEndpoint(
        usbDevice: UsbDevice,
        direction: Int
    ): UsbEndpoint? {
        // Interfaces and their endpoints are scanned in index order. For example, with interface 0
        // holding an interrupt IN endpoint and interface 1 holding bulk IN then bulk OUT, asking
        // for USB_DIR_OUT returns interface 1's second endpoint.
        for (i in 0 until usbDevice.interfaceCount) {
            val usbInterface = usbDevice.getInterface(i)
            for (j in 0 until usbInterface.endpointCount) {
                val usbEndpoint = usbInterface.getEndpoint(j)

                // Interrupt, control and isochronous endpoints are skipped even when their
                // direction matches.
                if (usbEndpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (usbEndpoint.direction == direction) {
                        return usbEndpoint
                    }
                }
            }
        }
        // Null makes connectToDevice return false before the device is opened.
        return null
    }

    // The interface of the device that holds bulkOutEndpoint
    private fun bulkOutInterface(usbDevice: UsbDevice): UsbInterface =
        (0 until usbDevice.interfaceCount).map { usbDevice.getInterface(it) }
            .first { usbInterface -> (0 until usbInterface.endpointCount).any { usbInterface.getEndpoint(it) == bulkOutEndpoint } }

    /**
     * Throws an uncaught NullPointerException if no connection is open. Releases the
     * interface claimed in connectToDevice.
     */
    fun closeClaimedInterface(usbDevice: UsbDevice) {
        // The interface is found by matching the stored bulkOutEndpoint. If usbDevice has no
        // interface holding it, first throws NoSuchElementException, which is not caught here.
        // That happens when the device differs from the one connected or when the endpoint is
        // null.
        usbConnection!!.releaseInterface(bulkOutInterface(usbDevice))

    }

}
