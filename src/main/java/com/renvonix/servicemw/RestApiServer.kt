/*
 * Runs an embedded Ktor server on Netty at port 9091 that serves a JSON REST API under /api for
 * the app's catalog, settings, tables, orders, articles, clients and offline documents. start()
 * builds the server; module() then installs CORS, a response-header interceptor, Gson content
 * negotiation and the routes. Each route hands the call to an extension method, and most of those
 * build a handler from this RestApiServer, so the handlers can reach the one dbHelper that the
 * instance holds. Only the table list, the table clearing and the barcode lookup are handled
 * inline here.
 */
package com.renvonix.servicemw

import android.content.Context
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.gson.gson
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.util.pipeline.PipelineContext
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds the Android Context only to build the database helper; the server instance itself is what
 * gets passed to the handlers.
 */
class RestApiServer(private val context: Context) {
    
    /**
     * Created once with the server and shared by every handler that is built from
     * this@RestApiServer.
     */
    val dbHelper = OfflineHubDbHelper(context)
    
    @Throws(IOException::class, InterruptedException::class)
    fun start() {
        // start(wait = false) returns at once while Netty serves on its own threads, and each call
        // to start() builds another server on the same port.
        embeddedServer(Netty, port = 9091) {
            module()
        }.start(wait = false)
    }
    
    private fun Application.module() {
        // anyHost() accepts any Origin; the methods listed here are allowed in addition to Ktor's
        // default GET, POST and HEAD.
        install(CORS) {
            anyHost()
            allowHeader(HttpHeaders.ContentType)
            allowHeader(HttpHeaders.Authorization)
            allowHeader("Access-Control-Request-Private-Network")
            // Lets preflighted requests with bodies such as application/json through CORS.
            allowNonSimpleContentTypes = true
            allowMethod(HttpMethod.Options)
            allowMethod(HttpMethod.Put)
            allowMethod(HttpMethod.Patch)
            allowMethod(HttpMethod.Delete)
        }
        
        // Adds the private-network access header to every call
        intercept(ApplicationCallPipeline.ApplicationPhase.Plugins) {
            // Runs in the Plugins phase, before routing, so the header is added even to 400 and
            // 404 replies.
            call.response.header("Access-Control-Allow-Private-Network", "true")
        }
        
        // Default Gson settings turn the Map and List replies into JSON and parse the Map request
        // bodies.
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
                // The extra {id} segment keeps this DELETE apart from GET /tavoli/comande; the id
                // is read by the handler.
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

    // Ogni rotta passa la chiamata al suo gestore
    private suspend fun PipelineContext<Unit, ApplicationCall>.catalogSync() = CatalogSyncHandler(this@RestApiServer)(this, Unit)

    /**
     * Handlers are built anew on every request, so they carry no state from one call to the next.
     */
    private suspend fun PipelineContext<Unit, ApplicationCall>.catalog() = CatalogHandler(this@RestApiServer).handle(this)

    private suspend fun PipelineContext<Unit, ApplicationCall>.portate() = listPortate(this)

    private suspend fun PipelineContext<Unit, ApplicationCall>.centriProduzione() = listCentri(this)

    private suspend fun PipelineContext<Unit, ApplicationCall>.settingsUpdate() = SaveSettingHandler(this@RestApiServer)(this, Unit)

    private suspend fun PipelineContext<Unit, ApplicationCall>.settings() = LoadSettingsHandler(this@RestApiServer)(this, Unit)

    private suspend fun PipelineContext<Unit, ApplicationCall>.tavoli() {
        // Filled in place by LoadTables; if nothing is added, the reply is an empty JSON array.
        val tavoli = mutableListOf<Map<String, Any?>>()
        // The load runs on the IO dispatcher so the blocking work stays off the request thread.
        withContext(Dispatchers.IO) { LoadTables(this@RestApiServer, tavoli)() }
        call.respond(tavoli)
    }

    private suspend fun PipelineContext<Unit, ApplicationCall>.tavoliComande() = respondTavoloComande(this@RestApiServer)

    private suspend fun PipelineContext<Unit, ApplicationCall>.tavoliComandeAggiungi() =
        with(ComandeSyncHandler(this@RestApiServer)) { handle(Unit) }

    private suspend fun PipelineContext<Unit, ApplicationCall>.tavoliComandeModificaQta() = modificaQtaRoute(this@RestApiServer)

    private suspend fun PipelineContext<Unit, ApplicationCall>.tavoliComandeDelete() = deleteOrderRoute(this@RestApiServer)

    // Svuota il tavolo: cancella le sue comande e lo libera
    private suspend fun PipelineContext<Unit, ApplicationCall>.tavoliSvuota() {
        // The body must be a JSON object; a missing "tavolo" key gives 400 with no body.
        val tavolo = call.receive<Map<String, String>>()["tavolo"]
        if (tavolo == null) {
            call.respond(HttpStatusCode.BadRequest)
            return
        }
        freeTable(this@RestApiServer, tavolo)
        // The reply is success true whenever freeTable returns without throwing.
        call.respond(mapOf("success" to true))
    }

    private suspend fun PipelineContext<Unit, ApplicationCall>.tavoliSposta() = transferTavolo(this, Unit)

    private suspend fun PipelineContext<Unit, ApplicationCall>.tavoliLibera() =
        with(ReleaseTableHandler(this@RestApiServer)) { invoke(Unit) }

    private suspend fun PipelineContext<Unit, ApplicationCall>.articoli() =
        with(CatalogRouteHandler(this@RestApiServer)) { invoke(Unit) }

    // Cerca l'articolo per barcode o codice (e codice_alias con alias=true) nel catalogo
    private suspend fun PipelineContext<Unit, ApplicationCall>.articoliByBarcode() {
        // Null only if the path parameter is absent, which is answered with 400.
        val barcode = call.parameters["barcode"]
        if (barcode == null) {
            call.respond(HttpStatusCode.BadRequest)
            return
        }
        // Only the exact text "true" turns on alias matching, so "TRUE" or "1" counts as false.
        val alias = call.request.queryParameters["alias"] == "true"
        // The lookup runs on the IO dispatcher; a null result means no match.
        val articolo = withContext(Dispatchers.IO) { ArticleLookup(this@RestApiServer, alias, barcode).lookup() }
        if (articolo != null) {
            call.respond(articolo)
        } else {
            // A miss gives 404 with a JSON body, so clients can tell it apart from a malformed
            // request.
            call.respond(HttpStatusCode.NotFound, mapOf("success" to false, "message" to "Articolo non trovato"))
        }
    }

    /**
     * Called with the pipeline context and Unit, like the other invokable handlers.
     */
    private suspend fun PipelineContext<Unit, ApplicationCall>.clienti() = ClientListRoute(this@RestApiServer)(this, Unit)

    private suspend fun PipelineContext<Unit, ApplicationCall>.offlineDocuments() =
        OfflineDocumentUploadHandler(this@RestApiServer).handle(this)

    private suspend fun PipelineContext<Unit, ApplicationCall>.offlineDocumentsPending() =
        OfflineDocumentsHandler(this@RestApiServer).handle(this)

    /**
     * Receives only the pipeline context and not the server instance.
     */
    private suspend fun PipelineContext<Unit, ApplicationCall>.offlineDocumentsDelete() = deleteOfflineDocument(this)
}
