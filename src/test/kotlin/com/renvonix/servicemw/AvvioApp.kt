package com.renvonix.servicemw

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Avvio dell'app, con Robolectric al posto del dispositivo: lancia MainActivity, crea
 * WebSocketService dall'intent che l'activity ha avviato e serve :9090 e :9091 finché non passano
 * i secondi dati con -Dsecondi (300 se mancano) o finché non lo si interrompe.
 * Non è un test: il comando di test lo esclude; si avvia con -Dtest=AvvioApp (vedi README).
 */
@RunWith(RobolectricTestRunner::class)
class AvvioApp {
    @Test
    fun avvia() {
        val app = AppAvviata()
        println("ServiceMW avviato: WebSocket su :9090, API REST su :9091/api")
        val fine = System.currentTimeMillis() + 1000L * (System.getProperty("secondi") ?: "300").toLong()
        try {
            while (System.currentTimeMillis() < fine) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
        } finally {
            app.chiudi()
        }
    }
}
