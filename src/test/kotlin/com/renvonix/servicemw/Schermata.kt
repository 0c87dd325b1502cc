/*
 * Drives MainActivity under Robolectric the way a user would. Each action clicks the floating
 * button or a list row, lets the main looper run the posted work, and then picks up the newest
 * dialog from ShadowDialog. The read helpers return the count label, the visible rows and the
 * spinner entries as plain strings, so tests can compare simple values. Every action ends with
 * idle(), so a later read sees the state that the click produced.
 */
package com.renvonix.servicemw

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Usa la schermata delle stampanti come un utente: pulsante, dialoghi, righe dell'elenco. */
class Schermata(private val activity: MainActivity) {
    /**
     * Runs every task queued on the paused main looper. Without it, clicks and dialog listeners
     * would not yet have taken effect.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun conteggio(): String = activity.findViewById<TextView>(R.id.itemCountTextView).text.toString()

    private fun vistaRighe(): List<View> {
        // Idling first lets the RecyclerView bind its rows. Only the children currently attached
        // are returned, not every adapter item.
        idle()
        val elenco = activity.findViewById<RecyclerView>(R.id.ipPortRecyclerView)
        return (0 until elenco.childCount).map { elenco.getChildAt(it) }
    }

    /** Le righe mostrate, ciascuna come nome, ip, porta, dispositivo, baud rate, fiscale. */
    fun righe(): List<List<String>> =
        vistaRighe().map { riga ->
            listOf(R.id.nomeTextView, R.id.printerIpTextView, R.id.printerPortTextView, R.id.printerUsbTextView, R.id.printerBautrate)
                .map { riga.findViewById<TextView>(it).text.toString() } +
                riga.findViewById<CheckBox>(R.id.fiscalPrinter).isChecked.toString()
        }

    fun tocca(nome: String): AlertDialog {
        // Rows are matched by their shown name, not by position. If no row has that name, this
        // throws NoSuchElementException.
        vistaRighe().first { it.findViewById<TextView>(R.id.nomeTextView).text.toString() == nome }.performClick()
        idle()
        // The cast assumes the click opened an AlertDialog. Any other dialog type makes it throw
        // ClassCastException.
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    fun apriDialogo(): AlertDialog {
        activity.findViewById<View>(R.id.floatingActionButton).performClick()
        idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    fun titolo(dialogo: AlertDialog): String =
        dialogo.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    fun voci(dialogo: AlertDialog): List<String> {
        val spinner = dialogo.findViewById<Spinner>(R.id.spinner)!!
        // Each adapter item is read with toString(), so entries compare as strings.
        return (0 until spinner.adapter.count).map { spinner.adapter.getItem(it).toString() }
    }

    fun premi(dialogo: AlertDialog, pulsante: Int) {
        dialogo.getButton(pulsante).performClick()
        idle()
    }

    /** Compila il dialogo "Aggiungi Stampante"; voce è la posizione scelta nello spinner. */
    fun aggiungi(nome: String, ip: String = "", porta: String = "", baud: String = "", seriale: Boolean = false, voce: Int = 0) {
        val dialogo = apriDialogo()
        dialogo.findViewById<EditText>(R.id.nomePrinter)!!.setText(nome)
        dialogo.findViewById<EditText>(R.id.ipPrinterEditText)!!.setText(ip)
        dialogo.findViewById<EditText>(R.id.portPrinterEditText)!!.setText(porta)
        dialogo.findViewById<EditText>(R.id.baudratePrinterEditText)!!.setText(baud)
        dialogo.findViewById<CheckBox>(R.id.checkBox)!!.isChecked = seriale
        // Position 0 is the spinner's blank first entry, so tests pass 1 to pick the entry after
        // it.
        dialogo.findViewById<Spinner>(R.id.spinner)!!.setSelection(voce)
        premi(dialogo, DialogInterface.BUTTON_POSITIVE)
    }
}
