/*
 * Checks that a fresh start shows zero items, posts the foreground notification, and that both
 * servers answer: the REST API with no tables and the WebSocket with an empty printer list.
 */
package com.renvonix.servicemw

import android.app.Notification
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AvvioTest {
    @Test
    fun lAppPartePrimaSchermataEServer() {
        val app = AppAvviata()
        // The finally stops the service, so the servers never outlive the test, even when an
        // assertion fails.
        try {
            val conteggio = app.activity.get().findViewById<TextView>(R.id.itemCountTextView)
            assertEquals("Items: 0", conteggio.text.toString())
            val notifica = shadowOf(app.servizio.get()).lastForegroundNotification
            assertEquals("WebSocket Server", notifica.extras.getString(Notification.EXTRA_TITLE))
            val tavoli = app.http("GET", "/tavoli")
            assertEquals(200, tavoli.statusCode())
            // No sync has run in this test, so the table list is empty.
            assertEquals("[]", tavoli.body())
            assertEquals("""{"errore":"","lista_stampanti":[]}""", app.ws("""{"stampa":"","oggetto":[],"operazione":"GET"}"""))
        } finally {
            app.chiudi()
        }
    }
}
