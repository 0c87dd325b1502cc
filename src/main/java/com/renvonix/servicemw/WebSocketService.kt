/*
 * Runs a foreground Android service that accepts JSON print requests over a WebSocket on port 9090
 * and sends raw byte payloads to printers configured in the local database, by TCP socket, by a
 * serial device configured with shell stty, or by USB through UsbDeviceManager. onCreate builds
 * the helpers, posts the notification, starts the WebSocket server on a background thread and then
 * a RestApiServer. onDestroy unregisters the USB permission receiver if one was registered and
 * stops the server. In each message, "operazione" picks STAMPA, which converts oggetto to bytes
 * and sends it, or GET, which returns the printer list. Errors become JSON replies on the same
 * connection.
 */
package com.renvonix.servicemw

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.renvonix.eiaescpos.CodePage
import com.renvonix.eiaescpos.UsbDeviceManager
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

class WebSocketService : Service() {
    /**
     * Gson fills these from the JSON keys, and any field is null when its key is absent, which
     * onMessage rejects. oggetto holds the payload elements that toListOfBytes converts.
     */
    data class Message(
        val stampa: String?,
        val oggetto: List<Any>?,
        val operazione: String?
    )


    /**
     * Created once in onCreate and reused for every USB job; printUsb connects and closes it
     * around each print.
     */
    private lateinit var usbDeviceManager: UsbDeviceManager
    /**
     * Printer configurations are read again on every STAMPA and GET, so database edits apply
     * without restarting the service.
     */
    private lateinit var databaseHelper: DatabaseHelper
    /**
     * Assigned on the background thread started in onCreate and cleared in onDestroy; it stays
     * null until that thread runs.
     */
    private var webSocketServer: WebSocketServer? = null
    private val notificationId = 101
    /**
     * Must name the channel that createNotificationChannel creates, which is why that call comes
     * before the notification is built.
     */
    private val channelId = "websocket_service_channel"

    override fun onCreate() {
        super.onCreate()
        usbDeviceManager = UsbDeviceManager(this)
        databaseHelper = DatabaseHelper(this)
        createNotificationChannel()

        // Posted through startForeground below with notificationId, so this ongoing notification
        // stays visible while the service runs.
        val notification: Notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle("WebSocket Server")
            .setContentText("Il server WebSocket è in esecuzione")
            .setSmallIcon(android.R.drawable.ic_menu_info_details)  // Icona di sistema
            .setOngoing(true)  // Rende la notifica permanente
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)  // Visibile sulla schermata lock
            .build()

        // Avvia il servizio in foreground
        startForeground(notificationId, notification)

        // Avvia il server WebSocket in un thread separato
        thread{ startWebSocketServer()}
        try {
            // The server receives this service as its context; a failure to start it is only
            // logged, and the WebSocket side keeps running.
            RestApiServer(this).start()
        } catch (e: Exception) {
            Log.e("RestApi", "Errore avvio Ktor Server: ${e.message}")
        }
    }





    // Metodo per inviare bytes al socket
    fun sendDataToSocket(ip: String, port: Int, data: ByteArray) {
        // Opens a new TCP connection for each call, writes every byte at once and closes the
        // connection; nothing is read back from the printer. A connect or write error is logged
        // and rethrown, so the STAMPA handler reports it and stops sending to any further matching
        // printers.
        try {
            // Crea un socket e connettiti all'indirizzo IP e porta forniti; use lo chiude anche se la scrittura fallisce
            Socket(ip, port).use { socket ->

                // Apri lo stream di output per inviare i dati
                val out: OutputStream = socket.getOutputStream()
                out.write(data)  // Scrivi i dati nel socket
                out.flush()  // Forza l'invio

                println("Data sent successfully")

                // Chiudere lo stream e il socket
                out.close()
                socket.close()
            }
        } catch (e: Exception) {
            println("Socket Error: ${e.message}")
            throw e  // il chiamante risponde al client con l'errore
        }
    }

    // Funzione di estensione per la conversione
    fun List<Any>.toListOfBytes(): ByteArray {
        // Converts each JSON element to one byte, and numbers keep only their low 8 bits, so 200
        // becomes -56 and 256 becomes 0. Gson reads untyped JSON numbers as Double, so 27 arrives
        // as 27.0, takes the Double branch and yields byte 27; 27.9 also gives 27.
        return map {
            when (it) {
                is Int -> it.toByte()  // Converti in byte
                is Byte -> it          // Lascia invariato
                is String -> {         // Convertire il carattere unico nella lista
                    if (it.length == 1) {
                        // The character's UTF-16 code is cut to a byte: "A" gives 65, while "€"
                        // (code 8364) gives byte -84.
                        it.toCharArray()[0].code.toByte()  // Restituisce il char come byte
                    } else {
                        // Any other length, including an empty string, aborts the whole
                        // conversion, so nothing is sent for that message.
                        throw IllegalArgumentException("Stringa non singola: $it")
                    }
                }
                is Double -> it.toInt().toByte()  // Converti Double a Byte
                is Float -> it.toInt().toByte()   // Converti Float a Byte
                is Long -> it.toInt().toByte()    // Converti Long a Byte
                else -> throw IllegalArgumentException("Tipo non supportato: ${it.javaClass}")
            }
        }.toByteArray()
    }

    /**
     * Shape of each entry in the GET reply, whose property names become the JSON keys; porta and
     * baudrate are carried as strings.
     */
    data class StampanteInfo(
        val name: String,
        val fiscale: Boolean,
        val usb: String,
        val ip: String,
        val porta: String,
        val baudrate: String
    )

    /**
     * Shared by the PendingIntent and the IntentFilter in printUsb; the permission broadcast
     * reaches usbReceiver only because both use this value.
     */
    val ACTION_USB_PERMISSION="permission"

    private fun startWebSocketServer() {
        // An address given only a port binds every local interface on 9090; the library's start
        // runs its own threads, so these callbacks run off the main thread.
        webSocketServer = object : WebSocketServer(InetSocketAddress(9090)) {  // Usa la porta che preferisci
            override fun onOpen(conn: WebSocket?, handshake: ClientHandshake?) {
                Log.d("WebSocket", "Nuova connessione: ${conn?.remoteSocketAddress}")
            }

            override fun onClose(conn: WebSocket?, code: Int, reason: String?, remote: Boolean) {
                Log.d("WebSocket", "Connessione chiusa: ${conn?.remoteSocketAddress}")
            }

            override fun onMessage(conn: WebSocket?, message: String?) {
                // Malformed JSON goes to the JsonSyntaxException catch, and missing keys or an
                // unknown operazione go to the IllegalArgumentException catch. Errors inside
                // STAMPA and GET are caught in their own branches, so a bad oggetto element gives
                // the "Errore durante la stampa" reply.
                try {
                    // Parsing del messaggio ricevuto
                    Log.e("WebSocket","${message.toString()}")
                    val jsonMessage = Gson().fromJson(message, Message::class.java)

                    // Controllo che il formato del JSON sia valido
                    if (jsonMessage.stampa == null || jsonMessage.oggetto == null || jsonMessage.operazione == null) {
                        // All three keys are required even for GET, which ignores stampa and
                        // oggetto.
                        throw IllegalArgumentException("Formato JSON non valido")
                    }

                    // Gestisci l'operazione
                    when (jsonMessage.operazione) {
                        "STAMPA" -> {
                            try {

                                var printerFound = false
                                // Conversion runs before the lookup, so a bad element fails the
                                // request even when no printer matches.
                                val data =jsonMessage.oggetto.toListOfBytes()

                                val printerList = databaseHelper.getAllIpPorts()
                                // Every printer whose name equals stampa receives the data, so
                                // duplicate names print more than once. An exception on one
                                // printer ends the loop, and printers reached before it have
                                // already been sent the data.
                                for (printer in printerList) {
                                    if (printer.nomePrinter == jsonMessage.stampa) {
                                        printerFound = true
                                        // fiscalePrinter is a string, and toBoolean is true only
                                        // for "true" in any letter case. Both kinds use the
                                        // network when ipAddress is non-empty; only the fallback
                                        // differs: fiscal printers use the serial device named in
                                        // usbPrinter at baudRate, and the others use USB.
                                        if(printer.fiscalePrinter.toBoolean()) {
                                            if (printer.ipAddress != "") {
                                                sendDataToSocket(printer.ipAddress, printer.printerPort, data)
                                            } else {

                                                // A non-numeric baudRate throws
                                                // NumberFormatException here, which the catch below
                                                // reports as a print error.
                                                communicateWithUart(printer.usbPrinter, printer.baudRate.toInt(), data)
                                            }
                                        }else {
                                            if (printer.ipAddress != "") {
                                                sendDataToSocket(printer.ipAddress, printer.printerPort, data)
                                            } else {

                                               printUsb(printer.usbPrinter, data)
                                            }
                                        }

                                    }
                                }




                                // printerFound only records a name match, so success means the
                                // sends returned without throwing, not that paper came out.
                                if (printerFound) {
                                    // STAMPA replies use "success" or "error" keys, while GET and
                                    // the outer handlers use "errore" plus "lista_stampanti";
                                    // clients have to accept both shapes.
                                    conn?.send(Gson().toJson(mapOf("success" to "Stampa avviata con successo")))
                                } else {
                                    conn?.send(Gson().toJson(mapOf("error" to "Stampante non configurata o non trovata")))
                                }
                            } catch (e: Exception) {
                                Log.e("WebSocket", "Errore durante la stampa: ${e.message}")
                                conn?.send(Gson().toJson(mapOf("error" to "Errore durante la stampa: ${e.message}")))
                            }
                        }

                        "GET" -> {
                            try {
                                // Recupera i dati dal database
                                val printers: List<IpPort> = databaseHelper.getAllIpPorts()

                                // Costruisci una lista con i dettagli delle stampanti
                                val printerDetails = printers.map { printer ->
                                    StampanteInfo(
                                        name = printer.nomePrinter,
                                        fiscale = printer.fiscalePrinter.toBoolean(), // String → Boolean
                                        usb = printer.usbPrinter,
                                        ip = printer.ipAddress,
                                        porta = printer.printerPort.toString(),       // Integer → String
                                        baudrate = printer.baudRate
                                    )
                                }

                                // Costruisci il JSON di risposta
                                val responseFlutter = mapOf(
                                    "errore" to "", // Stringa vuota se tutto è ok
                                    "lista_stampanti" to printerDetails
                                )

                                // Converti in stringa JSON
                                val responseJson = Gson().toJson(responseFlutter)

                                Log.d("WebSocket", "Risposta GET: $responseJson")

                                // Invia la risposta tramite WebSocket
                                conn?.send(responseJson)
                            } catch (e: Exception) {
                                Log.e("WebSocket", "Errore durante la creazione della lista stampanti: ${e.message}")
                                // Even on failure the client gets the same two keys as a normal
                                // GET reply, with an empty list.
                                conn?.send(Gson().toJson(mapOf("errore" to "Errore nella creazione della lista", "lista_stampanti" to emptyList<Any>())))
                            }
                        }
                        else -> throw IllegalArgumentException("Operazione non supportata: ${jsonMessage.operazione}")
                    }

                } catch (e: JsonSyntaxException) {
                    // Errore di parsing JSON
                    Log.e("WebSocket", "Errore nella sintassi del JSON: ${e.message}")
                    // Covers malformed JSON and values of the wrong JSON type, such as an oggetto
                    // that is not an array.
                    conn?.send(Gson().toJson(mapOf("errore" to "Errore nel formato del messaggio JSON ${e.message}", "lista_stampanti" to emptyList<Any>())))
                } catch (e: IllegalArgumentException) {
                    // Errore in caso di formato JSON non valido
                    Log.e("WebSocket", "Formato JSON non valido: ${e.message}")
                    conn?.send(Gson().toJson(mapOf("errore" to "Errore nel formato JSON ${e.message}", "lista_stampanti" to emptyList<Any>())))
                } catch (e: Exception) {
                    // Altri errori generici
                    Log.e("WebSocket", "Errore generico: ${e.message}")
                    // Any other exception, for example a failure from databaseHelper outside the
                    // inner branches, ends here.
                    conn?.send(Gson().toJson(mapOf("errore" to "Errore generico ${e.message}", "lista_stampanti" to emptyList<Any>())))
                }
            }

            override fun onError(conn: WebSocket?, ex: Exception?) {
                Log.e("WebSocket", "Errore: ${ex?.message}")
            }

            override fun onStart() {
                Log.d("WebSocket", "Server WebSocket avviato!")
            }
        }

        // Not null here, because it was assigned just above on this same thread.
        webSocketServer!!.start()
    }



    /**
     * Finds the attached device by the product and vendor IDs stored in usbDeviceTesto, then
     * either requests permission or prints. The string is split on commas, and fields 3 and 4 must
     * read like "ProductID: 1234" and "VendorID: 5678", parsed as decimal. Fewer than five fields
     * throws IndexOutOfBoundsException and a non-numeric ID throws NumberFormatException, and the
     * STAMPA handler reports both.
     */
    fun printUsb(usbDeviceTesto:String,dataToSend:ByteArray) {
        // Without a USB service the call returns quietly, so the caller still reports success.
        val  usbManagerSys = this.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return
        val connectedDevices=  usbManagerSys.deviceList.values.toList()
        val usbData = usbDeviceTesto.split(",")
        val usbProductID = usbData[3].replace("ProductID:", "").trim().toInt()
        val usbVendorID = usbData[4].replace("VendorID:", "").trim().toInt()
        // Throwing here reports an absent printer as an error instead of letting the loop below
        // match nothing.
        if (connectedDevices.none { it.productId == usbProductID && it.vendorId == usbVendorID }) throw IOException("Stampante USB non collegata")

        if(connectedDevices.isNotEmpty()){
            connectedDevices.forEach{
                if(it.productId==usbProductID && it.vendorId==usbVendorID ){
                    // Request permission to use the device if it hasn't been granted already
                    if (!usbManagerSys.hasPermission(it)) {
                        // The system fills this broadcast with the device and the user's answer,
                        // and usbReceiver receives it through the filter below.
                        val permissionIntent = PendingIntent.getBroadcast(
                            this,
                            0,
                            Intent(ACTION_USB_PERMISSION),
                            PendingIntent.FLAG_IMMUTABLE
                        )
                        val filter = IntentFilter(ACTION_USB_PERMISSION)

                        // From API 33 a receiver for an app-defined action has to declare whether
                        // it is exported, and this one is kept private to the app.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
                        } else {
                            registerReceiver(usbReceiver, filter)
                        }
                        usbManagerSys.requestPermission(it, permissionIntent)
                        // Lets onDestroy unregister the receiver, because unregistering a receiver
                        // that was never registered throws.
                        usbReceiverRegistered = true
                        // The job is not queued, so this request fails and the client has to send
                        // it again after access is granted.
                        throw IOException("Permesso USB non concesso: richiesta inviata")
                    } else {
                        // Permission already granted, connect to the device
                        if (!usbDeviceManager.connectToDevice(it)) throw IOException("Connessione alla stampante USB non riuscita")
                        // The finally block releases the interface and the connection even if a
                        // send throws, so the next job can claim the device again.
                        try {
                            // The sleep holds the thread that is handling this WebSocket message.
                            Thread.sleep(800) // Attesa dopo la connessione al dispositivo
                            usbDeviceManager.initPrinter()  // Inizializza la stampante
                            // Selected before the payload so that its text bytes are printed in
                            // that code page.
                            usbDeviceManager.selectCodePage(CodePage.CP1252)  // Imposta il codepage
                            usbDeviceManager.sendMessage(dataToSend)
                            usbDeviceManager.sendFeedCut(10.toByte())
                        } finally {
                            usbDeviceManager.closeClaimedInterface(it)
                            usbDeviceManager.closeConnectionDevice()
                        }
                    }
                }

            }
        }
    }
    private var usbReceiverRegistered = false // Global flag to track receiver registration


    /**
     * Receives the permission result for ACTION_USB_PERMISSION; it reads the device and grant
     * extras, and it does not start the print again.
     */
    private val usbReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action

            if (ACTION_USB_PERMISSION == action) {
                synchronized(this) {
                    // Legge i dati della risposta al permesso senza ulteriori azioni
                    val usbManagerSys = getSystemService(Context.USB_SERVICE) as UsbManager
                    val device: UsbDevice? =
                        intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                    val permissionGranted =
                        intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                }
            }
        }
    }




    /**
     * Runtime.exec with one string splits the command on whitespace, with no shell quoting or
     * redirection. The exit status is ignored and only IOException is caught.
     */
    fun runShellCommand(command: String) {
        try {
            val process = Runtime.getRuntime().exec(command)
            process.waitFor()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * communicateWithUart resolves to this overload, with the path first, which runs stty without
     * "raw". Errors are only printed, so the write that follows still happens.
     */
    fun setBaudRate(devicePath: String, baudRate: Int) {
        runShellCommand("stty -F $devicePath $baudRate")
    }

    /**
     * Opens the device node as a plain file and writes every byte, and failures are rethrown to
     * the STAMPA handler. The log shows signed hex, so a byte 200 sent as -56 prints as "-38".
     */
    fun writeToUart(devicePath: String, data: ByteArray) {
        try {
            val file = File(devicePath)
            FileOutputStream(file).use { fos ->
                fos.write(data)
                fos.flush()
                fos.close()
            }
            println("Data sent to UART: ${data.joinToString(" ") { it.toString(16) }}")
        } catch (e: IOException) {
            e.printStackTrace()
            throw e  // il chiamante risponde al client con l'errore
        }
    }

    /**
     * Makes one blocking read of at most 1024 bytes and decodes it with the default charset. It
     * returns "" when nothing was read or an IOException occurred, and it does not wait for a
     * complete reply.
     */
    fun readFromUart(devicePath: String): String {
        var response = ""
        try {
            val file = File(devicePath)
            val fis = FileInputStream(file)
            val buffer = ByteArray(1024)
            val bytesRead = fis.read(buffer)
            if (bytesRead > 0) {
                response = String(buffer, 0, bytesRead)
            }
            fis.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return response
    }
    /**
     * The line settings are applied before the write so the bytes go out at the configured speed.
     */
    fun communicateWithUart(device:String, baudRate: Int, data: ByteArray) {


        setBaudRate(device, baudRate)
        writeToUart(device, data)
    }
    fun checkSerialPortAccess(device: String): Boolean {
        val file = File(device)
        // True only when the node exists and this process can both read and write it.
        return file.exists() && file.canRead() && file.canWrite()
    }
    /**
     * Runs stty through sh -c with "raw", and the device defaults to /dev/ttyS1. The exit status
     * is not checked, and exceptions are only printed.
     */
    fun setBaudRate(baudRate: Int,device: String="/dev/ttyS1") {
        try {
            // Percorso tra apici per la shell
            val quotedDevice = "'" + device.replace("'", "'\\''") + "'"
            // The quoting above turns a path a'b into 'a'\''b', so the shell gets it as one
            // literal argument.
            val process = ProcessBuilder("sh", "-c", "stty -F $quotedDevice $baudRate raw").start()

            process.waitFor()
            process.destroy()
            println("Baud rate set to $baudRate on $device")
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Writes to the fixed port /dev/ttyS0, and errors are printed instead of thrown, so a caller
     * cannot detect a failed send.
     */
    fun sendBytesToSerial(data: ByteArray) {

        try {
            // Create a FileOutputStream to write to the serial port
            val serialPort = File("/dev/ttyS0")
            val fos = FileOutputStream(serialPort)

            // Write the byte array to the serial port
            fos.write(data)

            // Flush and close the stream
            fos.flush()
            fos.close()

            println("Sent data: ${data.joinToString(" ") { it.toString(16) }}")

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    fun writeSerialPortShell(data: ByteArray,nameTT:String) {
        try {


            // Creare e lanciare il comando shell per scrivere sul serial port
            val quotedName = "'" + nameTT.replace("'", "'\\''") + "'"
            // The shell writes the fixed text 1T, plus the newline that echo adds, to the quoted
            // nameTT.
            val process = ProcessBuilder("sh", "-c", "echo '1T' > $quotedName").start()
            process.waitFor()
            process.destroy()
            println("Dati inviati: $data")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }




    /**
     * Returning null means the service cannot be bound and runs only as a started service.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters only when printUsb registered the receiver, then resets the flag so a
        // repeated call does not unregister twice.
        if (usbReceiverRegistered) {
            unregisterReceiver(usbReceiver)
            usbReceiverRegistered = false
        }
        // Stops the server and closes its connections, and the field is cleared so nothing reuses
        // the stopped instance.
        webSocketServer?.stop()
        webSocketServer = null
    }

    private fun createNotificationChannel() {
        // Runs on every onCreate, and creating a channel whose id already exists keeps that
        // channel instead of adding a second one.
        val channel = NotificationChannel(
            channelId,
            "WebSocket Server",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }
}
