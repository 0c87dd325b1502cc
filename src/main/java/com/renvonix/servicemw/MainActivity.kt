package com.renvonix.servicemw

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.content.Intent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvonix.eiaescpos.UsbDeviceManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.File

/**
 * Holds the printer list shown on screen, the add and delete dialogs, and starts the WebSocket
 * foreground service at launch.
 */
class MainActivity : ComponentActivity() {
    private lateinit var ipPortRecyclerView: RecyclerView // RecyclerView delle stampanti
    private lateinit var ipPortAdapter: PrintersAdapter   // Adapter della RecyclerView
    private lateinit var itemCountTextView: TextView  // TextView per mostrare il numero di items
    private lateinit var floatButton: FloatingActionButton // Bottone per aprire il dialog
    /**
     * The adapter gets this same list instance, so it must be changed in place and never
     * reassigned.
     */
    private  val printersList = mutableListOf<IpPort>() // Lista delle stampanti

    private lateinit var  databaseHelper:DatabaseHelper
    private lateinit var usbDeviceManager:UsbDeviceManager


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        databaseHelper = DatabaseHelper(this)
        usbDeviceManager = UsbDeviceManager(this)

        // Inizializzazione delle viste
        ipPortRecyclerView = findViewById(R.id.ipPortRecyclerView)
        itemCountTextView = findViewById(R.id.itemCountTextView)
        floatButton = findViewById(R.id.floatingActionButton)

        // Configura la RecyclerView
        ipPortRecyclerView.layoutManager = LinearLayoutManager(this)
        // The click callback receives the row position, which picks both the database row to
        // delete and the list entry to remove.
        ipPortAdapter = PrintersAdapter(printersList) { position ->
            showDeleteConfirmationDialog(position)
        }

        // Configura il listener del bottone
        floatButton.setOnClickListener {
            showAddPrinterDialog()
        }

        ipPortRecyclerView.adapter = ipPortAdapter

        // Verifica e richiedi il permesso per le notifiche
        requestNotificationPermission()

        // Aggiorna la lista e la quantità di items
        loadData()

        // Called on every onCreate, so each activity recreation sends a new start request to the
        // service.
        startForegroundServiced()
    }

    // Carica i dati dal DB
    fun loadData(){
        // Appends without clearing, so callers must clear printersList first or rows are
        // duplicated.
        printersList.addAll(databaseHelper.getAllIpPorts())
        // Aggiorna la quantità di items nella lista
        updateItemCount(printersList.size)
    }

    private fun listUSBDevices():List<String>{
// Ottenere i dispositivi connessi tramite la classe UsbDeviceManager
        val connectedUsbDevices = usbDeviceManager.connectedUsbDevices

        // Filtra o mostra direttamente i dispositivi connessi
        val connectedItems = if (connectedUsbDevices.isNotEmpty()) {
            // One entry per device, as "ProductName: X, Manufacturer: Y, DeviceID: n, ProductID:
            // n, VendorID: n"; this whole text is what gets saved as the device.
            connectedUsbDevices.map { "ProductName: ${it.productName}," +
                    " Manufacturer: ${it.manufacturerName}," +
                    " DeviceID: ${it.deviceId}," +
                    " ProductID: ${it.productId}," +
                    " VendorID: ${it.vendorId}" }
        } else {
            listOf("Nessun dispositivo USB trovato")
        }

        // A leading empty entry keeps the list non-empty, so the fallback in updateSpinner never
        // applies and the first selection is blank.
        return  listOf("") + connectedItems
    }


    // Funzione per ottenere l'elenco delle porte seriali disponibili
    fun listSerialDevices(): List<String> {

        // Trova tutte le porte seriali disponibili su /dev
        val deviceList = File("/dev/").listFiles()
            ?.filter { it.name.startsWith("tty") }
        // Ottieni il percorso di tutte le porte seriali disponibili
        val serialPorts = deviceList?.map { it.absolutePath }
        // Only ports that exist and are both readable and writable are kept.
        val accessiblePorts = mutableListOf<String>()

        // Itera attraverso l'elenco delle porte e verifica l'accesso
        val checkSerialPortAccess = if(serialPorts.isNullOrEmpty()){
            // The placeholder appears only when no tty entry exists; if entries exist but none is
            // accessible, the result is just the blank entry.
            listOf("Nessuna porta seriale trovata")
        } else {
            serialPorts.forEach { port ->
                if (checkSerialPortAccess(port)) {
                    accessiblePorts.add(port)
                }
            }
            accessiblePorts // Restituisce la lista delle porte accessibili
        }
        return  listOf("") + checkSerialPortAccess
    }

    // Funzione per verificare l'accesso a una porta seriale
    fun checkSerialPortAccess(device: String): Boolean {
        // Verifica se la porta seriale è accessibile in lettura e scrittura
        return File(device).exists() && File(device).canRead() && File(device).canWrite()
    }


    // Funzione per aprire il dialog per aggiungere un nuovo IP e Porta
    @SuppressLint("MissingInflatedId")
    private fun showAddPrinterDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_add_printer, null)
        val nomeEditText = dialogView.findViewById<EditText>(R.id.nomePrinter)
        val ipEditText = dialogView.findViewById<EditText>(R.id.ipPrinterEditText)
        val portEditText = dialogView.findViewById<EditText>(R.id.portPrinterEditText)
        val baudRateEditText = dialogView.findViewById<EditText>(R.id.baudratePrinterEditText)
        val spinner: Spinner = dialogView.findViewById(R.id.spinner)
        val checkBox: CheckBox = dialogView.findViewById(R.id.checkBox)

        // Fill the spinner before showing the dialog, so it opens with the source that matches the
        // checkbox.
        updateSpinner(checkBox, dialogView, spinner)

        // Imposta il listener per la checkbox
        checkBox.setOnCheckedChangeListener { _, isChecked ->
            updateSpinner(checkBox, dialogView, spinner)
        }

        // Imposta il listener per il Spinner
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val selectedItem = parent.getItemAtPosition(position).toString()
                Toast.makeText(dialogView.context, "Selezionato: $selectedItem", Toast.LENGTH_SHORT).show()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                // Non fare nulla
            }
        }

        val dialog = AlertDialog.Builder(this)
            .setTitle("Aggiungi Stampante")
            .setView(dialogView)
            .setPositiveButton("Salva") { dialog, _ ->
                val ip = ipEditText.text.toString()
                // A blank or non-numeric port falls back to 9100.
                val port = portEditText.text.toString().toIntOrNull() ?: 9100
                val nome = nomeEditText.text.toString()
                // Stores the displayed spinner text as is, which may be the blank entry or a
                // placeholder message.
                val device = spinner.selectedItem.toString()
                val isCheckedForCom = checkBox.isChecked
                val baudRateString = baudRateEditText.text.toString()
                // A blank or non-numeric baud rate falls back to 9600.
                val baudRate = baudRateString.toIntOrNull() ?: 9600

                // Crea un oggetto IpPort, salvalo nel DB e ricarica la lista
                val newIpPort = IpPort(ip, port, nome, device,isCheckedForCom.toString(),baudRate.toString())
                // Clear before reloading, because loadData appends the full database contents.
                printersList.clear()
                databaseHelper.insertIpPort(newIpPort)
                loadData()
                // Notifica all'adapter che i dati sono cambiati
                ipPortAdapter.notifyDataSetChanged()

            }
            .setNegativeButton("Cancel", null)
            .create()

        dialog.show()
    }

    // Funzione per aggiornare il Spinner in base alla checkbox
    private fun updateSpinner(checkBox: CheckBox, dialogView: View, spinner: Spinner) {
        // Crea la lista di elementi in base alla checkbox
        val items = if (checkBox.isChecked) listSerialDevices() else listUSBDevices()

        // Controlla se la lista è vuota e aggiunge un elemento se necessario
        val finalItems = if (items.isEmpty()) {
            listOf("Nessun dispositivo trovato")
        } else {
            items // Usiamo direttamente items se c'è qualcosa nella lista
        }

        // Crea l'adapter con la lista di elementi finalItems e il layout del dropdown
        val adapter = ArrayAdapter(
            dialogView.context,
            android.R.layout.simple_spinner_item,
            finalItems
        )

        // Imposta il layout utilizzato quando la lista del Spinner è visibile
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        // Imposta l'adapter con gli elementi nel Spinner
        spinner.adapter = adapter
    }



    // Funzione per aggiornare la quantità di items
    @SuppressLint("SetTextI18n")
    private fun updateItemCount(newCount: Int) {
        itemCountTextView.text = "Items: $newCount"
    }

    // Funzione per confermare e rimuovere una stampante
    private fun showDeleteConfirmationDialog(position: Int) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Delete Item")
        builder.setMessage("Are you sure you want to delete this item?")

        builder.setPositiveButton("Yes") { dialog, _ ->
            databaseHelper.deletePrinterPort(printersList[position].nomePrinter)
            ipPortAdapter.removeItem(position)
            updateItemCount(printersList.size)
            dialog.dismiss()
        }

        builder.setNegativeButton("No") { dialog, _ ->
            dialog.dismiss() // Dismiss the dialog on cancel
        }

        builder.setCancelable(false) // Non permette di chiudere la finestra cliccando fuori
        val alertDialog = builder.create()
        alertDialog.show()
    }


    /**
     * Must stay a property initializer: launchers have to be registered before the activity is
     * started.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            Toast.makeText(this, "Permesso per le notifiche concesso.", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "Permesso per le notifiche negato.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; on older versions nothing
        // is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                Toast.makeText(this, "Permesso per le notifiche già concesso.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun startForegroundServiced(){
        val serviceIntent = Intent(this, WebSocketService::class.java)
        // The service must call startForeground shortly after this, or the system stops the app.
        startForegroundService(serviceIntent)
    }

}
