package com.renvonix.servicemw

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AvvioTest {
    @Test
    fun lAppPartePrimaSchermataEServer() {
        val app = AppAvviata()
        try {
            val conteggio = app.activity.get().findViewById<TextView>(R.id.itemCountTextView)
            assertEquals("Items: 0", conteggio.text.toString())
            val tavoli = app.http("GET", "/tavoli")
            assertEquals(200, tavoli.statusCode())
            assertEquals("[]", tavoli.body())
            assertEquals("""{"errore":"","lista_stampanti":[]}""", app.ws("""{"stampa":"","oggetto":[],"operazione":"GET"}"""))
        } finally {
            app.chiudi()
        }
    }
}
