/*
 * Exercises the WebSocket printing service through AppAvviata. Printers are saved with the
 * Schermata helper or straight into DatabaseHelper, and each JSON request sent with app.ws is
 * checked against the reply text. Print targets are faked on the host side: a loopback
 * ServerSocket for network printers, the UsbRegistrato shadow for USB, and a python3
 * pseudo-terminal for the fiscal serial port. Each test gets a new app in avvia() and closes it in
 * chiudi(), with UsbRegistrato.azzera() called before the app is built.
 */
package com.renvonix.servicemw

import com.renvonix.eiaescpos.UsbRegistrato
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetAddress
import java.net.ServerSocket

/** Il server WebSocket su :9090 con le stampanti salvate dalla schermata. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbRegistrato::class])
class WebSocketTest {
    private lateinit var app: AppAvviata
    private lateinit var schermata: Schermata

    @Before
    fun avvia() {
        UsbRegistrato.azzera()
        app = AppAvviata()
        schermata = Schermata(app.activity.get())
    }

    @After
    fun chiudi() = app.chiudi()

    /**
     * Builds a STAMPA request. For example, stampa("Sala", 27, 64) sends
     * {"stampa":"Sala","oggetto":[27,64],"operazione":"STAMPA"}.
     */
    private fun stampa(nome: String, vararg dati: Int) =
        app.ws("""{"stampa":"$nome","oggetto":[${dati.joinToString(",")}],"operazione":"STAMPA"}""")

    @Test
    fun getElencaLeStampantiSalvateDallaSchermata() {
        // Empty fields are saved as port 9100 and baud 9600, which is why the GET reply shows
        // those values. Both printers come back in insertion order, with port and baud rate as
        // strings.
        schermata.aggiungi("Cucina", ip = "127.0.0.1", porta = "9200")
        schermata.aggiungi("Fiscale", baud = "19200", seriale = true)
        assertEquals(
            """{"errore":"","lista_stampanti":[""" +
                """{"name":"Cucina","fiscale":false,"usb":"","ip":"127.0.0.1","porta":"9200","baudrate":"9600"},""" +
                """{"name":"Fiscale","fiscale":true,"usb":"","ip":"","porta":"9100","baudrate":"19200"}]}""",
            app.ws("""{"stampa":"","oggetto":[],"operazione":"GET"}""")
        )
    }

    @Test
    fun stampaInReteMandaIByteAIndirizzoEPorta() {
        // Port 0 picks a free loopback port. Backlog 1 lets the service connect before the test
        // calls accept().
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { stampante ->
            schermata.aggiungi("Sala", ip = "127.0.0.1", porta = stampante.localPort.toString())
            assertEquals(SUCCESSO, stampa("Sala", 27, 64, 72, 105))
            stampante.soTimeout = 5000
            // readBytes() returns only when the sender closes the connection, so this also
            // requires the service to close its socket. soTimeout stops accept() from waiting more
            // than five seconds.
            stampante.accept().use { assertEquals(listOf(27, 64, 72, 105), it.getInputStream().readBytes().map { b -> b.toInt() }) }
        }
    }

    @Test
    fun stampaUsbScriveInizializzazioneCodePageDatiAvanzamentoETaglio() {
        UsbRegistrato.collegaStampante(1208, 7, true, listOf(0x81, 0x02))
        schermata.aggiungi("Banco", voce = 1)
        assertEquals(SUCCESSO, stampa("Banco", 72, 105))
        // The data bytes 72 and 105 appear unchanged in the middle, with fixed bytes written
        // before and after them.
        assertEquals(
            listOf(0x1B, 0x40, 0x1C, 0x2E, 0x1B, 0x74, 16, 72, 105, 0x1B, 0x64, 10, 0x1D, 0x56, 0x00),
            UsbRegistrato.byteScritti()
        )
        assertEquals(listOf(0), UsbRegistrato.rilasciate)
        assertEquals(1, UsbRegistrato.chiusure)
    }

    @Test
    fun stampaUsbSenzaPermessoLoChiedeENonScrive() {
        UsbRegistrato.collegaStampante(1208, 8, false, listOf(0x01))
        schermata.aggiungi("Banco", voce = 1)
        // With the third argument false, the print fails with the request message. No bytes are
        // recorded, and a receiver for the "permission" action is registered.
        assertEquals("""{"error":"Errore durante la stampa: Permesso USB non concesso: richiesta inviata"}""", stampa("Banco", 72))
        assertEquals(emptyList<Int>(), UsbRegistrato.byteScritti())
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.any { it.intentFilter.hasAction("permission") })
    }

    @Test
    fun stampaFiscaleImpostaIlBaudRateEScriveSullaSeriale() {
        // Un pseudo-terminale fa da porta seriale: python3 la apre, ne dà il percorso e poi riporta
        // i byte ricevuti e la velocità impostata
        val seriale = ProcessBuilder("python3", "-c", PTY).start()
        val righe = seriale.inputStream.bufferedReader()
        val percorso = righe.readLine()
        DatabaseHelper(app.activity.get()).insertIpPort(IpPort("", 9100, "Fiscale", percorso, "true", "19200"))
        assertEquals(SUCCESSO, stampa("Fiscale", 27, 64, 72))
        // The newline releases python3 from its readline(). It then drains the master side until
        // half a second passes with no data.
        seriale.outputStream.apply { write('\n'.code); flush() }
        // In hex, 27, 64 and 72 are 1b, 40 and 48, and 19200 is the baud rate stored in the row.
        assertEquals("1b4048 19200", righe.readLine())
        seriale.waitFor()
    }

    @Test
    fun stampaNonRiuscitaRispondeConLErrore() {
        // The socket is closed as soon as its port is read, so nothing listens there and the
        // connection attempt fails.
        val portaChiusa = ServerSocket(0).use { it.localPort }
        DatabaseHelper(app.activity.get()).apply {
            insertIpPort(IpPort("127.0.0.1", portaChiusa, "Spenta", "", "false", "9600"))
            insertIpPort(IpPort("", 9100, "Scollegata", "ProductName: X, Manufacturer: Y, DeviceID: 1, ProductID: 99, VendorID: 99", "false", "9600"))
            insertIpPort(IpPort("", 9100, "SenzaSeriale", "/inesistente/ttyS9", "true", "9600"))
        }
        // Only the prefix is checked, because the rest comes from the system's connection error.
        assertTrue(stampa("Spenta", 72).startsWith("""{"error":"Errore durante la stampa: """))
        assertEquals("""{"error":"Errore durante la stampa: Stampante USB non collegata"}""", stampa("Scollegata", 72))
        assertTrue(stampa("SenzaSeriale", 72).startsWith("""{"error":"Errore durante la stampa: /inesistente/ttyS9"""))
    }

    @Test
    fun erroriRispondonoConIMessaggiDelServizio() {
        assertEquals("""{"error":"Stampante non configurata o non trovata"}""", stampa("Nessuna", 1))
        // A message without operazione is answered under the key errore with an empty printer
        // list. Print failures use the key error instead.
        assertEquals(
            """{"errore":"Errore nel formato JSON Formato JSON non valido","lista_stampanti":[]}""",
            app.ws("""{"stampa":"Sala","oggetto":[1]}""")
        )
        assertTrue(app.ws("{non json").startsWith("""{"errore":"Errore nel formato del messaggio JSON """))
    }

    private companion object {
        const val SUCCESSO = """{"success":"Stampa avviata con successo"}"""
        /**
         * Prints the slave terminal path for the test to store, then waits for a line on stdin.
         * Next it reads until the master side has been idle for 0.5 s, and prints the data as hex
         * plus the input speed from tcgetattr mapped back to a number, or None for any speed other
         * than the four listed.
         */
        const val PTY = """
import os, pty, select, sys, termios
m, s = pty.openpty()
print(os.ttyname(s), flush=True)
sys.stdin.readline()
dati = b""
while select.select([m], [], [], 0.5)[0]:
    dati += os.read(m, 1024)
velocita = {getattr(termios, "B%d" % b): b for b in (9600, 19200, 38400, 115200)}
print(dati.hex(), velocita.get(termios.tcgetattr(s)[4]), flush=True)
"""
    }
}
