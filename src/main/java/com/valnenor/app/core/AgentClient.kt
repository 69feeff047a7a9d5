/*
 * Sends printer queries and print jobs to a print agent over plain HTTP, using one shared OkHttp
 * client with an 8 s connect and 20 s read timeout. printViaAgent has ThermalPrint turn a bill PDF
 * into PNG page images or ESC/POS bytes, wraps them in JSON with an optional printer name and
 * hands the body to post. testPrint draws its own bitmap and takes the same path. Print calls
 * return null on success or a user-facing message, while printers returns an empty list on any
 * failure.
 */
package com.valnenor.app.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Remote printing via the print agent's HTTP API:
 * `http://host:port/printers` (list installed printers),
 * `http://host:port/print` ({ escposBase64, printerName? }) and
 * `http://host:port/printimage` ({ imagesBase64, printerName? }).
 * Payloads are base64-encoded with Base64.NO_WRAP (single line, '=' padded).
 */
object AgentClient {
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
    /**
     * JSON bodies are sent with this text/plain media type, not application/json.
     */
    private val PLAIN = "text/plain".toMediaType()

    /** Installed printer names from the agent's /printers endpoint. */
    fun printers(host: String, port: Int): List<String> {
        // A blank host returns at once, with no network call.
        if (host.isBlank()) return emptyList()
        return try {
            val req = Request.Builder().url("http://$host:$port/printers").get().build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return emptyList()
                // A missing body is parsed as "{}", so it takes the same empty-list exit as a
                // missing "printers" key.
                val arr = JSONObject(resp.body?.string() ?: "{}").optJSONArray("printers") ?: return emptyList()
                (0 until arr.length()).map { arr.getString(it) }
            }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * execute() blocks the calling thread. A non-2xx reply gives a message with its status code,
     * and any thrown exception, timeouts included, gives the unreachable message.
     */
    private fun post(host: String, port: Int, path: String, json: String): String? {
        return try {
            val req = Request.Builder()
                .url("http://$host:$port$path")
                .post(json.toRequestBody(PLAIN))
                .build()
            client.newCall(req).execute().use { r ->
                if (r.isSuccessful) null else "Agent error (HTTP ${r.code})."
            }
        } catch (e: Exception) { "Could not reach the agent at $host:$port." }
    }

    /**
     * Print a bill PDF. Mode "a5" -> rasterize pages and send them as PNG images to /printimage.
     * Other modes -> ESC/POS bytes sent to the agent's /print.
     * Returns null on success or an error string.
     */
    fun printViaAgent(ctx: Context, pdfBytes: ByteArray, mode: String, host: String, port: Int, printerName: String): String? {
        if (host.isBlank()) return "No agent address set (Settings → Print)."
        // Rendering or encoding errors are caught here and the exception message goes into the
        // result, since post itself never throws.
        return try {
            if (mode == "a5") {
                val pages = ThermalPrint.pdfToPngsBase64(ctx, pdfBytes, 1000)
                // An empty page list from ThermalPrint is reported as a render failure before any
                // request is made.
                if (pages.isEmpty()) return "Could not render the page."
                val arr = JSONArray()
                pages.forEach { arr.put(it) }
                val obj = JSONObject().apply {
                    // The printerName key is left out entirely when the name is blank.
                    if (printerName.isNotBlank()) put("printerName", printerName)
                    put("imagesBase64", arr)
                }
                post(host, port, "/printimage", obj.toString())
            } else {
                // The dot width comes from ThermalPrint.dotsFor for this mode.
                val b64 = ThermalPrint.pdfToEscPosBase64(ctx, pdfBytes, ThermalPrint.dotsFor(mode))
                val obj = JSONObject().apply {
                    if (printerName.isNotBlank()) put("printerName", printerName)
                    put("escposBase64", b64)
                }
                post(host, port, "/print", obj.toString())
            }
        } catch (e: Exception) { "Print failed (${e.message ?: "error"})." }
    }

    /** Send a simple test image to verify the pipeline end-to-end. */
    fun testPrint(host: String, port: Int, printerName: String): String? =
        if (host.isBlank()) "Enter the agent's IP address first." else {
        // A 480x140 white canvas with bold black anti-aliased text drawn at x 24, baseline y 85.
        val bmp = Bitmap.createBitmap(480, 140, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)
        val paint = Paint().apply {
            color = Color.BLACK; textSize = 30f; isAntiAlias = true; isFakeBoldText = true
        }
        canvas.drawText("ValneNor - printer OK", 24f, 85f, paint)
        val bos = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 100, bos)
        // NO_WRAP keeps the PNG's base64 on one line inside the JSON array.
        val b64 = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)
        val arr = JSONArray().put(b64)
        val obj = JSONObject().apply {
            put("imagesBase64", arr)
            if (printerName.isNotBlank()) put("printerName", printerName)
        }
        post(host, port, "/printimage", obj.toString())
        }
}
