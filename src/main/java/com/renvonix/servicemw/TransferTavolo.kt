/*
 * Moves a table's orders to another table and swaps their states: it reads "da" and "a" from a
 * JSON string map, then runs three updates on the IO dispatcher. Orders in comande are renamed
 * first, then the source table is set to libero and the destination to occupato, as separate
 * statements with no enclosing transaction.
 */
package com.renvonix.servicemw

import android.content.ContentValues
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RestApiServer.transferTavolo(context: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
    val call = context.context;
    val jsonRequest = call.receive<Map<String, String>>()

    val nomeTavoloDa = jsonRequest["da"]

    if (nomeTavoloDa == null) {
        call.respond(HttpStatusCode.BadRequest)
        return
    }

    val nomeTavoloA = jsonRequest["a"]

    // Both keys are checked before any write, so a request missing either one changes nothing.
    if (nomeTavoloA == null) {
        call.respond(HttpStatusCode.BadRequest)
        return
    }

    withContext(Dispatchers.IO) {
        val db = dbHelper.writableDatabase

        // 1. aggiorna comande
        val comandeValues = ContentValues().apply {
            put("nome_tavolo", nomeTavoloA)
        }

        // Every comande row under the old name is renamed; if da and a are equal, rows keep their
        // name and the later steps leave that table occupato.
        db.update(
            "comande",
            comandeValues,
            "nome_tavolo = ?",
            arrayOf(nomeTavoloDa)
        )

        // 2. libera vecchio tavolo
        val valuesDa = ContentValues().apply {
            put("stato", "libero")
        }

        db.update(
            "tavoli",
            valuesDa,
            "nome_tavolo = ?",
            arrayOf(nomeTavoloDa)
        )

        // 3. occupa nuovo tavolo
        val valuesA = ContentValues().apply {
            put("stato", "occupato")
        }

        db.update(
            "tavoli",
            valuesA,
            "nome_tavolo = ?",
            arrayOf(nomeTavoloA)
        )
    }

    // Success is reported whatever number of rows each update touched.
    val jsonResponse = mapOf("success" to true);

    call.respond(jsonResponse);
}
