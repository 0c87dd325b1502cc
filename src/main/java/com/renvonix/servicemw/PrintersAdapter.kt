package com.renvonix.servicemw

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class PrintersAdapter(
    private val ipPortList: MutableList<IpPort>, // Lista di IP e porte
    private val onItemRemoved: (Int) -> Unit // Call back per la rimozione dell'elemento
) : RecyclerView.Adapter<PrintersAdapter.IpPortViewHolder>() {

    // ViewHolder che contiene i riferimenti alle viste della stampante
    inner class  IpPortViewHolder (view: View) : RecyclerView.ViewHolder(view) {

        private val printerIpTextView: TextView = view.findViewById(R.id.printerIpTextView)
        private val printerPortTextView: TextView = view.findViewById(R.id.printerPortTextView)
        private val nomeTextView: TextView = view.findViewById(R.id.nomeTextView)
        private val printerBautrate: TextView = view.findViewById(R.id.printerBautrate)
        private val printerUsbTextView: TextView = view.findViewById(R.id.printerUsbTextView)
        private val fiscalPrinter: CheckBox= view.findViewById(R.id.fiscalPrinter)


        fun bind(printers: IpPort, position: Int) {
            // Imposta i dati della stampante
            printerIpTextView.text = printers.ipAddress.toString()
            // toString() on a null field shows the literal text "null".
            printerPortTextView.text = printers.printerPort.toString()
            nomeTextView.text = printers.nomePrinter.toString()
            printerUsbTextView.text = printers.usbPrinter.toString()
            printerBautrate.text = printers.baudRate.toString()
            // toBoolean() gives true only for the text "true" in any case.
            fiscalPrinter.isChecked = printers.fiscalePrinter.toBoolean()


            // Gestisce il click sull'elemento per rimuoverlo
            itemView.setOnClickListener {
                // Passes the row's current position, which shifts when an earlier row is removed;
                // removal happens only if the callback calls removeItem.
                onItemRemoved(bindingAdapterPosition)  // Segnala la rimozione dell'elemento al click
            }
        }


    }

    // Crea una nuova vista per ogni elemento della lista
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IpPortViewHolder {
        // attachToRoot is false because RecyclerView attaches the view itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_printer, parent, false)
        return IpPortViewHolder(view)
    }

    // Collega i dati dell'elemento alla vista
    override fun onBindViewHolder(holder: IpPortViewHolder, position: Int) {
        holder.bind(ipPortList[position],position)
    }

    // Restituisce il numero di elementi nella lista
    override fun getItemCount(): Int {
        return ipPortList.size
    }

    // Metodo per rimuovere un elemento dalla lista
    fun removeItem(position: Int) {
        // This changes the list passed to the constructor, so the caller sees it shrink; an
        // out-of-range position throws IndexOutOfBoundsException.
        ipPortList.removeAt(position)
        // Must follow removeAt so getItemCount already reflects the removal.
        notifyItemRemoved(position)
    }
}
