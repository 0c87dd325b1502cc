package com.renvonix.servicemw

import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.WebSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.TimeUnit

/**
 * Avvia l'app come un dispositivo: lancia MainActivity, poi crea WebSocketService dall'intent che
 * l'activity ha passato a startForegroundService. Poi parla ai server come farebbe la cassa.
 */
class AppAvviata {
    val activity: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val servizio: ServiceController<WebSocketService> =
        Robolectric.buildService(WebSocketService::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService).create()

    private val client = HttpClient.newHttpClient()

    init {
        // Il server WebSocket parte in un thread: si attende che accetti connessioni
        val limite = System.currentTimeMillis() + 10_000
        while (true) {
            try {
                java.net.Socket("127.0.0.1", 9090).close()
                break
            } catch (e: java.io.IOException) {
                if (System.currentTimeMillis() > limite) throw e
                Thread.sleep(50)
            }
        }
    }

    /** Una richiesta all'API REST su :9091; risponde con stato e corpo. */
    fun http(metodo: String, percorso: String, corpo: String? = null): HttpResponse<String> {
        val richiesta = HttpRequest.newBuilder(URI("http://127.0.0.1:9091/api$percorso"))
            .method(metodo, corpo?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
            .header("Content-Type", "application/json")
            .build()
        return client.send(richiesta, HttpResponse.BodyHandlers.ofString())
    }

    /** Un messaggio al server WebSocket su :9090; risponde con il primo messaggio ricevuto. */
    fun ws(messaggio: String): String {
        val risposta = CompletableFuture<String>()
        val socket = client.newWebSocketBuilder().buildAsync(URI("ws://127.0.0.1:9090"), object : WebSocket.Listener {
            override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                risposta.complete(data.toString())
                return null
            }
        }).get(10, TimeUnit.SECONDS)
        socket.sendText(messaggio, true)
        // Il server può attendere il looper principale (dialoghi, toast): lo si serve mentre si attende
        val limite = System.currentTimeMillis() + 15_000
        while (!risposta.isDone && System.currentTimeMillis() < limite) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        socket.abort()
        return risposta.get(1, TimeUnit.SECONDS)
    }

    /** Ferma il servizio (e il server WebSocket) come fa il sistema. */
    fun chiudi() {
        servizio.destroy()
    }
}
