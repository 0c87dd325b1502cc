/*
 * Exercises every REST route against a freshly started app, setting up data only through the API.
 * Each test begins with avvia, which loads CATALOGO with a full sync and then empties the orders
 * of T1 and T2. The private helpers send requests, parse JSON, pick fields and build order rows
 * from short "table:product:quantity:price" strings. After every test chiudi stops the service.
 */
package com.renvonix.servicemw

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/** Ogni rotta di :9091/api, con i dati messi tramite l'API stessa. */
@RunWith(RobolectricTestRunner::class)
class RestApiTest {
    private lateinit var app: AppAvviata

    @Before
    fun avvia() {
        app = AppAvviata()
        // The full sync fills all five synced tables from CATALOGO and gives every test the same
        // starting data.
        sync(CATALOGO)
        // La sync non tocca le comande: ogni test parte da tavoli vuoti
        listOf("T1", "T2").forEach { app.http("POST", "/tavoli/svuota", """{"tavolo":"$it"}""") }
    }

    @After
    fun chiudi() = app.chiudi()

    private fun sync(corpo: String) = app.http("POST", "/catalog/sync", corpo)

    private fun json(metodo: String, percorso: String, corpo: String? = null): JsonElement =
        JsonParser.parseString(app.http(metodo, percorso, corpo).body())

    /**
     * Collects one string field from each object of a JSON array, by default codice.
     */
    private fun codici(elenco: JsonElement, campo: String = "codice") = elenco.asJsonArray.map { it.asJsonObject[campo].asString }

    /**
     * first throws when no table has that name, so a missing table fails the test at this call.
     */
    private fun tavolo(nome: String) = json("GET", "/tavoli").asJsonArray.map { it.asJsonObject }.first { it["nome_tavolo"].asString == nome }

    /**
     * "T1:A1:2:1.5" becomes one row for table T1 with product A1, quantity 2 and price 1.5; the
     * product code doubles as the description, and iva is fixed at 10.
     */
    private fun aggiungi(vararg righe: String) =
        app.http("POST", "/tavoli/comande/aggiungi", righe.joinToString(",", "[", "]") {
            // The destructuring reads four parts, so a string with fewer parts throws here.
            val (tavolo, prodotto, quantita, prezzo) = it.split(":")
            """{"id_prodotto":"$prodotto","descrizione":"$prodotto","quantita":$quantita,"prezzo":$prezzo,"iva":10,"sconto":0,"nome_tavolo":"$tavolo"}"""
        })

    private fun righe(tavolo: String) = json("GET", "/tavoli/comande?tavolo=$tavolo").asJsonArray.map { it.asJsonObject }

    @Test
    fun syncSostituisceLeTabelleERispondeIConteggi() {
        // The counts are the list sizes in CATALOGO: two articles and two clients.
        val risposta = JsonParser.parseString(sync(CATALOGO).body()).asJsonObject
        assertEquals(2, risposta["articoli_caricati"].asInt)
        assertEquals(2, risposta["clienti_caricati"].asInt)
        // A body with only tavoli still empties the other tables, since the handler deletes every
        // table before inserting; T9 has no stato and is stored as libero.
        sync("""{"tavoli":[{"nome_tavolo":"T9"}]}""")
        assertEquals("[]", app.http("GET", "/catalog").body())
        assertEquals("[]", app.http("GET", "/portate").body())
        assertEquals(listOf("T9"), codici(json("GET", "/tavoli"), "nome_tavolo"))
        assertEquals("libero", tavolo("T9")["stato"].asString)
    }

    @Test
    fun syncConArticoloNonValidoRispondeErroreEAnnulla() {
        // An object as id makes asString throw inside the transaction, so nothing commits: the
        // catalog still holds A1 and B2, and both tables remain.
        val risposta = sync("""{"tavoli":[],"articoli":[{"id":{"x":1}}]}""")
        assertEquals(500, risposta.statusCode())
        assertEquals(listOf("A1", "B2"), codici(json("GET", "/catalog")).sorted())
        assertEquals(2, json("GET", "/tavoli").asJsonArray.size())
    }

    @Test
    fun catalogoRestituisceIlJsonDegliArticoli() {
        val acqua = json("GET", "/catalog").asJsonArray.map { it.asJsonObject }.first { it["codice"].asString == "A1" }
        // prezzo has no column of its own; it comes back from the stored article JSON.
        assertEquals(1.5, acqua["prezzo"].asDouble, 0.0)
    }

    @Test
    fun articoliCercaDescrizioneECodiceConLimitEOffset() {
        // q=acq finds A1 through its description "Acqua naturale", and q=B2 below finds B2 through
        // its code.
        val trovati = json("GET", "/articoli?q=acq").asJsonObject
        assertEquals(listOf("A1"), codici(trovati["lista"]))
        assertEquals(1, trovati["total_row"].asInt)
        assertEquals(listOf("B2"), codici(json("GET", "/articoli?q=B2").asJsonObject["lista"]))
        // Two pages of one row each must cover both articles; they are sorted because the order
        // across pages is not asserted.
        val pagine = listOf("/articoli?limit=1", "/articoli?limit=1&offset=1").flatMap { codici(json("GET", it).asJsonObject["lista"]) }
        assertEquals(listOf("A1", "B2"), pagine.sorted())
    }

    @Test
    fun articoloPerBarcodeCodiceEAlias() {
        // 800123 is A1's barcode, B2 is found by its code, and AL1 matches only with alias=true;
        // without it the lookup gives 404.
        assertEquals("A1", json("GET", "/articoli/800123").asJsonObject["codice"].asString)
        assertEquals("800456", json("GET", "/articoli/B2").asJsonObject["barcode"].asString)
        assertEquals("A1", json("GET", "/articoli/AL1?alias=true").asJsonObject["codice"].asString)
        val assente = app.http("GET", "/articoli/AL1")
        assertEquals(404, assente.statusCode())
        assertEquals("""{"success":false,"message":"Articolo non trovato"}""", assente.body())
    }

    @Test
    fun clientiCercaNeiCampiConLimitEOffset() {
        // Clients are found by codice_fiscale, tessera and partita_iva.
        assertEquals(listOf("c1"), codici(json("GET", "/clienti?q=RSSMRA").asJsonObject["lista"], "id"))
        assertEquals(listOf("c1"), codici(json("GET", "/clienti?q=T-9").asJsonObject["lista"], "id"))
        assertEquals(listOf("c2"), codici(json("GET", "/clienti?q=IT999").asJsonObject["lista"], "id"))
        // With two clients stored, an empty query at offset 1 with limit 1 is expected to report
        // total_row 1.
        val tutti = json("GET", "/clienti?q=&limit=1&offset=1").asJsonObject
        assertEquals(1, tutti["total_row"].asInt)
    }

    @Test
    fun portateOrdinatePerPosizioneEId() {
        // p0 and p1 share posizione 1, so the id breaks the tie: p0 before p1, then p2 at position
        // 2.
        assertEquals(listOf("p0", "p1", "p2"), codici(json("GET", "/portate"), "id"))
    }

    @Test
    fun centriProduzioneOrdinatiPerDescrizione() {
        // Bar comes first by description even though CATALOGO sends it second.
        assertEquals(listOf("Bar", "Cucina"), codici(json("GET", "/centri_produzione"), "descrizione"))
    }

    @Test
    fun impostazioniSalvateSostituiteERilette() {
        app.http("POST", "/settings/update", """{"key":"cassa","value":"1"}""")
        // A second update for the same key replaces the value instead of adding a new one.
        app.http("POST", "/settings/update", """{"key":"cassa","value":"2"}""")
        assertEquals("2", json("GET", "/settings").asJsonObject["cassa"].asString)
        // A key of only a space counts as missing and is rejected with 400.
        val senzaChiave = app.http("POST", "/settings/update", """{"key":" ","value":"x"}""")
        assertEquals(400, senzaChiave.statusCode())
        assertEquals("Chiave mancante", JsonParser.parseString(senzaChiave.body()).asJsonObject["error"].asString)
    }

    @Test
    fun tavoliConTotaleDelleComande() {
        // T1's total is 2 * 1.5 + 1 * 4 = 7.0; T2 has no rows and reports 0 instead of null.
        aggiungi("T1:A1:2:1.5", "T1:B2:1:4")
        assertEquals(7.0, tavolo("T1")["totale"].asDouble, 0.001)
        assertEquals(0.0, tavolo("T2")["totale"].asDouble, 0.0)
    }

    @Test
    fun aggiungiInserisceLeRigheEOccupaIlTavolo() {
        // Adding rows marks the table occupato, and an empty array is rejected with 400.
        assertEquals(200, aggiungi("T2:A1:1:1.5", "T2:B2:3:4").statusCode())
        assertEquals("occupato", tavolo("T2")["stato"].asString)
        assertEquals(listOf("A1", "B2"), righe("T2").map { it["id_prodotto"].asString }.sorted())
        assertEquals(400, app.http("POST", "/tavoli/comande/aggiungi", "[]").statusCode())
    }

    @Test
    fun comandeDelTavolo() {
        aggiungi("T1:A1:2:1.5")
        val riga = righe("T1").single { it["id_prodotto"].asString == "A1" }
        assertEquals(2.0, riga["quantita"].asDouble, 0.0)
        assertEquals("T1", riga["nome_tavolo"].asString)
        // Without the tavolo parameter the list request is rejected with 400.
        assertEquals(400, app.http("GET", "/tavoli/comande").statusCode())
    }

    @Test
    fun modificaQuantitaEliminaLUltimaRigaELiberaIlTavolo() {
        aggiungi("T1:A1:2:1.5")
        // single works because avvia emptied T1, leaving only the row just added.
        val id = righe("T1").single()["id"].asInt
        app.http("POST", "/tavoli/comande/modifica_qta", """{"id":$id,"tavolo":"T1","quantita":5}""")
        assertEquals(5.0, righe("T1").single()["quantita"].asDouble, 0.0)
        // Quantity 0 deletes the row; since it was the last one, T1 is freed and its seats go from
        // 4 to 0.
        app.http("POST", "/tavoli/comande/modifica_qta", """{"id":$id,"tavolo":"T1","quantita":0}""")
        assertEquals(emptyList<Any>(), righe("T1"))
        assertEquals("libero", tavolo("T1")["stato"].asString)
        assertEquals(0, tavolo("T1")["posti"].asInt)
        // A body without tavolo is rejected with 400.
        assertEquals(400, app.http("POST", "/tavoli/comande/modifica_qta", """{"id":$id,"quantita":1}""").statusCode())
    }

    @Test
    fun eliminaUnaRiga() {
        aggiungi("T2:A1:1:1.5", "T2:B2:1:4")
        val acqua = righe("T2").first { it["id_prodotto"].asString == "A1" }["id"].asInt
        // The row is deleted by its numeric id taken from the listing.
        app.http("DELETE", "/tavoli/comande/$acqua")
        assertEquals(listOf("B2"), righe("T2").map { it["id_prodotto"].asString }.distinct())
    }

    @Test
    fun svuotaCancellaLeRigheELiberaIlTavolo() {
        aggiungi("T1:A1:1:1.5")
        // Emptying a table answers with only success true.
        assertEquals("""{"success":true}""", app.http("POST", "/tavoli/svuota", """{"tavolo":"T1"}""").body())
        assertEquals(emptyList<Any>(), righe("T1"))
        assertEquals("libero", tavolo("T1")["stato"].asString)
        assertEquals(400, app.http("POST", "/tavoli/svuota", "{}").statusCode())
    }

    @Test
    fun spostaLeRigheTraTavoli() {
        aggiungi("T1:A1:1:1.5")
        // Moving transfers every row from T1 to T2, frees T1 and marks T2 occupato; a body without
        // a is rejected with 400.
        app.http("POST", "/tavoli/sposta", """{"da":"T1","a":"T2"}""")
        assertEquals(emptyList<Any>(), righe("T1"))
        assertEquals(listOf("A1"), righe("T2").map { it["id_prodotto"].asString })
        assertEquals("libero", tavolo("T1")["stato"].asString)
        assertEquals("occupato", tavolo("T2")["stato"].asString)
        assertEquals(400, app.http("POST", "/tavoli/sposta", """{"da":"T1"}""").statusCode())
    }

    @Test
    fun liberaIlTavolo() {
        aggiungi("T1:A1:1:1.5")
        app.http("POST", "/tavoli/libera", """{"tavolo":"T1"}""")
        assertEquals("libero", tavolo("T1")["stato"].asString)
        assertEquals(400, app.http("POST", "/tavoli/libera", "{}").statusCode())
    }

    @Test
    fun documentiOfflineSalvatiElencatiECancellati() {
        val documento = """{"id_temporaneo":"%s","codice_punto_cassa":"%s","payload_json":"%s"}"""
        app.http("POST", "/offline/documents", documento.format("d1", "C1", "primo"))
        // The short pause falls between saving d1 and d2, whose order is asserted below as d1 then
        // d2.
        Thread.sleep(5)
        app.http("POST", "/offline/documents", documento.format("d2", "C1", "secondo"))
        app.http("POST", "/offline/documents", documento.format("d3", "C2", "altra cassa"))
        // Posting d2 again replaces its payload without adding a row, and d3 belongs to register
        // C2, so C1 lists only d1 and d2.
        app.http("POST", "/offline/documents", documento.format("d2", "C1", "secondo bis"))
        val inAttesa = json("GET", "/offline/documents/pending/C1")
        assertEquals(listOf("d1", "d2"), codici(inAttesa, "id_temporaneo"))
        assertEquals("secondo bis", inAttesa.asJsonArray[1].asJsonObject["payload_json"].asString)
        // Deleting by temporary id removes d1 and leaves d2 pending.
        app.http("DELETE", "/offline/documents/d1")
        assertEquals(listOf("d2"), codici(json("GET", "/offline/documents/pending/C1"), "id_temporaneo"))
    }

    @Test
    fun intestazioniCorsEReteLocale() {
        // A CORS preflight sent straight to the server, with an Origin and the headers of a JSON
        // POST.
        val preflight = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI("http://127.0.0.1:9091/api/tavoli/svuota"))
                .method("OPTIONS", HttpRequest.BodyPublishers.noBody())
                .header("Origin", "http://cassa.example")
                .header("Access-Control-Request-Method", "POST")
                .header("Access-Control-Request-Headers", "content-type")
                .build(),
            HttpResponse.BodyHandlers.ofString()
        )
        assertEquals(200, preflight.statusCode())
        assertEquals("*", preflight.headers().firstValue("Access-Control-Allow-Origin").orElse(""))
        val risposta = app.http("GET", "/portate")
        // The private network header is present on an ordinary GET as well.
        assertEquals("true", risposta.headers().firstValue("Access-Control-Allow-Private-Network").orElse(""))
    }

    private companion object {
        /**
         * T2 has no stato, B2 has no alias, c2 has neither codice_fiscale nor tessera, and p1 and
         * p0 share posizione 1; the tests above depend on these gaps and ties.
         */
        const val CATALOGO = """{
            "tavoli": [{"nome_tavolo": "T1", "stato": "libero", "posti": 4}, {"nome_tavolo": "T2", "posti": 2}],
            "articoli": [
                {"id": "1", "barcode": "800123", "codice": "A1", "codice_alias": "AL1", "descrizione": "Acqua naturale", "prezzo": 1.5},
                {"id": "2", "barcode": "800456", "codice": "B2", "descrizione": "Birra"}],
            "clienti": [
                {"id": "c1", "ragione_sociale": "Rossi Srl", "partita_iva": "IT0123", "codice_fiscale": "RSSMRA", "tessera": "T-9"},
                {"id": "c2", "ragione_sociale": "Bianchi Spa", "partita_iva": "IT999"}],
            "portate": [{"id": "p2", "descrizione": "Secondi", "posizione": 2}, {"id": "p1", "descrizione": "Primi", "posizione": 1},
                {"id": "p0", "descrizione": "Antipasti", "posizione": 1}],
            "centri_produzione": [{"codice": "CUC", "descrizione": "Cucina"}, {"codice": "BAR", "descrizione": "Bar"}]
        }"""
    }
}
