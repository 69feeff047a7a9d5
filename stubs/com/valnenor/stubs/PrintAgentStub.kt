// Stand-in for the ValneNor print agent (a small HTTP service on a PC of the shop's LAN, which can't be had
// here), speaking core/AgentClient's protocol on 127.0.0.1: GET /printers -> {"printers":[...]},
// POST /print {escposBase64, printerName?} and POST /printimage {imagesBase64:[...], printerName?}.
// It keeps every job it accepted so that a test can check what was printed.
package com.valnenor.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64

class PrintAgentStub(private val printers: List<String>) : AutoCloseable {
    /** One accepted job: the endpoint ("/print" or "/printimage"), the printer it went to, the JSON sent and the decoded payloads (ESC/POS bytes, or one PNG per page). */
    class Job(val endpoint: String, val printerName: String, val json: JsonObject, val data: List<ByteArray>)

    private class Refused(val code: Int, message: String) : Exception(message)

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val _jobs = mutableListOf<Job>()
    val port: Int
    /** Jobs in the order they arrived. */
    val jobs: List<Job> @Synchronized get() = _jobs.toList()

    init {
        http.createContext("/") { ex -> handle(ex) }
        http.start()
        port = http.address.port
    }

    fun stop() = http.stop(0)
    override fun close() = stop()

    private fun handle(ex: HttpExchange) {
        val (code, body) = try {
            200 to synchronized(this) { answer(ex) }
        } catch (e: Refused) {
            e.code to JsonObject().apply { addProperty("error", e.message) }
        } catch (e: Exception) {
            400 to JsonObject().apply { addProperty("error", "Bad request: ${e.message}") }
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun answer(ex: HttpExchange): JsonObject {
        val route = "${ex.requestMethod} ${ex.requestURI.path}"
        if (route == "GET /printers") return JsonObject().apply { add("printers", JsonArray().apply { printers.forEach { add(it) } }) }
        if (route != "POST /print" && route != "POST /printimage") throw Refused(404, "Not found: $route")
        val json = JsonParser.parseString(ex.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject
        // No printerName means the agent's default printer, the first one installed.
        val printer = json.get("printerName")?.asString ?: printers.firstOrNull() ?: throw Refused(503, "No printer installed")
        if (printer !in printers) throw Refused(404, "Unknown printer $printer")
        val data = if (route == "POST /print") {
            val b64 = json.get("escposBase64")?.asString ?: throw Refused(400, "escposBase64 is missing")
            listOf(Base64.getDecoder().decode(b64).also { if (it.isEmpty()) throw Refused(400, "Nothing to print") })
        } else {
            val images = json.getAsJsonArray("imagesBase64")?.map { Base64.getDecoder().decode(it.asString) }
            if (images.isNullOrEmpty()) throw Refused(400, "imagesBase64 is missing")
            val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())
            if (images.any { it.size < 4 || !it.copyOf(4).contentEquals(png) }) throw Refused(415, "Images must be PNG")
            images
        }
        _jobs += Job(ex.requestURI.path, printer, json, data)
        return JsonObject().apply { addProperty("ok", true); addProperty("printer", printer) }
    }
}
