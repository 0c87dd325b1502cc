/*
 * Checks the printer screen end to end under Robolectric. Rows saved in DatabaseHelper appear in
 * the list, and the add dialog saves through the same database. A tapped row is deleted only after
 * confirmation, and the notification permission request shows a toast for each answer. Each test
 * writes or reads the database directly and drives the activity through Schermata, so the
 * assertions compare stored values with what the screen shows.
 */
package com.renvonix.servicemw

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import com.renvonix.eiaescpos.UsbRegistrato
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** La schermata delle stampanti (MainActivity) come la usa chi sta alla cassa. */
@RunWith(RobolectricTestRunner::class)
class SchermataTest {
    private val database = DatabaseHelper(RuntimeEnvironment.getApplication())

    /**
     * setup() takes the activity through create, start and resume. Rows must therefore be inserted
     * before calling it if they are to appear when the list first shows.
     */
    private fun avvia() = Schermata(Robolectric.buildActivity(MainActivity::class.java).setup().get())

    private fun nomiSalvati() = database.getAllIpPorts().map { it.nomePrinter }

    @Test
    fun elencoMostraLeStampantiSalvateEIlConteggio() {
        database.insertIpPort(IpPort("192.168.1.50", 9100, "Cucina", "", "false", "9600"))
        database.insertIpPort(IpPort("", 0, "Fiscale", "/dev/ttyS1", "true", "115200"))
        val schermata = avvia()
        assertEquals("Items: 2", schermata.conteggio())
        // Port 0 is shown as "0". The last field is the checkbox state, so the stored "true" or
        // "false" comes back as whether the box is checked.
        assertEquals(
            listOf(
                listOf("Cucina", "192.168.1.50", "9100", "", "9600", "false"),
                listOf("Fiscale", "", "0", "/dev/ttyS1", "115200", "true")
            ),
            schermata.righe()
        )
    }

    @Test
    fun aggiungiSalvaConPortaEBaudPredefinitiEAnnullaNonSalva() {
        // The expected usb text below takes ProductID 5, VendorID 1208 and the device id from the
        // values passed here.
        val dispositivo = UsbRegistrato.collegaStampante(1208, 5, true, listOf(0x01))
        val schermata = avvia()
        val dialogo = schermata.apriDialogo()
        assertEquals("Aggiungi Stampante", schermata.titolo(dialogo))
        // Cancelling closes the dialog without any insert, so the database is still empty
        // afterwards.
        schermata.premi(dialogo, DialogInterface.BUTTON_NEGATIVE)
        assertEquals(emptyList<String>(), nomiSalvati())

        // Port and baud rate are left empty, yet the saved row gets 9100 and 9600, so those are
        // the defaults. voce = 1 picks the connected device instead of the blank first entry.
        schermata.aggiungi("Banco", voce = 1)
        val usb = "ProductName: Stampante 5, Manufacturer: Renvonix, DeviceID: ${dispositivo.deviceId}, ProductID: 5, VendorID: 1208"
        assertEquals(listOf(IpPort("", 9100, "Banco", usb, "false", "9600")), database.getAllIpPorts())
        assertEquals(listOf(listOf("Banco", "", "9100", usb, "9600", "false")), schermata.righe())
        assertEquals("Items: 1", schermata.conteggio())
    }

    @Test
    fun loSpinnerElencaDispositiviUsbOPorteSeriali() {
        val schermata = avvia()
        val dialogo = schermata.apriDialogo()
        // With no USB device, the spinner holds a blank entry plus a message entry.
        assertEquals(listOf("", "Nessun dispositivo USB trovato"), schermata.voci(dialogo))
        dialogo.findViewById<android.widget.CheckBox>(R.id.checkBox)!!.isChecked = true
        // The expected serial list is computed on the host: every /dev entry whose name starts
        // with tty and which the process can read and write. It follows the blank entry.
        val porte = File("/dev/").listFiles()!!.filter { it.name.startsWith("tty") && it.canRead() && it.canWrite() }
        assertEquals(listOf("") + porte.map { it.absolutePath }, schermata.voci(dialogo))
    }

    @Test
    fun toccareUnaRigaChiedeConfermaECancella() {
        listOf("A", "B", "C").forEach { database.insertIpPort(IpPort("10.0.0.1", 9100, it, "", "false", "9600")) }
        val schermata = avvia()
        // Tapping a row asks for confirmation first. The negative button must leave all three rows
        // in place.
        val domanda = schermata.tocca("A")
        assertEquals("Delete Item", schermata.titolo(domanda))
        schermata.premi(domanda, DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf("A", "B", "C"), nomiSalvati())

        schermata.premi(schermata.tocca("A"), DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("B", "C"), nomiSalvati())
        assertEquals(listOf("B", "C"), schermata.righe().map { it[0] })
        assertEquals("Items: 2", schermata.conteggio())

        // la riga di B ora è la prima: si cancella B, non quella che era la sua posizione
        schermata.premi(schermata.tocca("B"), DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("C"), nomiSalvati())
        assertEquals(listOf("C"), schermata.righe().map { it[0] })
    }

    @Test
    fun impostazioniStampanteSiSalvanoSulDatabaseNuovo() {
        // Clearing first makes the first row read back the one inserted here. Reading with raw SQL
        // checks the real table and column names, not just the helper.
        database.clearPrinterSettings()
        database.insertPrinterSetting("taglio", "parziale")
        database.readableDatabase.rawQuery("SELECT setting_name, setting_value FROM printer_settings", null).use {
            assertTrue(it.moveToFirst())
            assertEquals(listOf("taglio", "parziale"), listOf(it.getString(0), it.getString(1)))
        }
    }

    @Test
    fun permessoNotificheChiestoConIlToastDellaRisposta() {
        val permesso = Manifest.permission.POST_NOTIFICATIONS
        // Each pass builds a new activity whose setup requests POST_NOTIFICATIONS while the
        // permission is still not granted. The answer is delivered by calling
        // onRequestPermissionsResult with the recorded request code.
        for ((concesso, toast) in listOf(true to "Permesso per le notifiche concesso.", false to "Permesso per le notifiche negato.")) {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val richiesta = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(permesso), richiesta.requestedPermissions.toList())
            val esito = if (concesso) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            activity.onRequestPermissionsResult(richiesta.requestCode, arrayOf(permesso), intArrayOf(esito))
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        // Once the permission is granted, a fresh activity shows the already-granted toast instead
        // of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permesso)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("Permesso per le notifiche già concesso.", ShadowToast.getTextOfLatestToast())
    }
}
