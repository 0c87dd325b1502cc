package com.renvonix.servicemw

import android.content.Context
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.serialization.gson.gson
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.response.header
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import java.io.IOException

class RestApiServer(private val context: Context) {
    
    private val dbHelper = OfflineHubDbHelper(context)
    
    @Throws(IOException::class, InterruptedException::class)
    fun start() {
        embeddedServer(Netty, port = 9091) {
            module()
        }.start(wait = false)
    }
    
    private fun Application.module() {
        install(CORS) {
            anyHost()
            allowHeader(HttpHeaders.ContentType)
            allowHeader(HttpHeaders.Authorization)
            allowHeader("Access-Control-Request-Private-Network")
            allowNonSimpleContentTypes = true
            allowMethod(HttpMethod.Options)
            allowMethod(HttpMethod.Put)
            allowMethod(HttpMethod.Patch)
            allowMethod(HttpMethod.Delete)
        }
        
        // Adds the private-network access header to every call
        intercept(ApplicationCallPipeline.ApplicationPhase.Plugins) {
            call.response.header("Access-Control-Allow-Private-Network", "true")
        }
        
        install(ContentNegotiation) {
            gson {
            }
        }
        
        routing {
            route("/api") {
                post("/catalog/sync") { catalogSync() }
                get("/catalog") { catalog() }
                get("/portate") { portate() }
                get("/centri_produzione") { centriProduzione() }
                post("/settings/update") { settingsUpdate() }
                get("/settings") { settings() }
                get("/tavoli") { tavoli() }
                get("/tavoli/comande") { tavoliComande() }
                post("/tavoli/comande/aggiungi") { tavoliComandeAggiungi() }
                post("/tavoli/comande/modifica_qta") { tavoliComandeModificaQta() }
                delete("/tavoli/comande/{id}") { tavoliComandeDelete() }
                post("/tavoli/svuota") { tavoliSvuota() }
                post("/tavoli/sposta") { tavoliSposta() }
                post("/tavoli/libera") { tavoliLibera() }
                get("/articoli") { articoli() }
                get("/articoli/{barcode}") { articoliByBarcode() }
                get("/clienti") { clienti() }
                post("/offline/documents") { offlineDocuments() }
                get("/offline/documents/pending/{codice}") { offlineDocumentsPending() }
                delete("/offline/documents/{id}") { offlineDocumentsDelete() }
            }
        }
    }
}
