// Stand-in for the ValneNor shop's REST server (the real multi-tenant backend can't be had here).
// An in-process HTTP server on 127.0.0.1 (ephemeral port) that answers every endpoint of
// data/ApiService.kt with the {Success, Data, Error} envelope in PascalCase JSON. It keeps one shop's
// state in memory and computes every answer from what it was sent. While the shop is unpaid every
// call but api/register answers HTTP 402; only the Kotlin call markPaid() marks it paid.
package com.valnenor.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Clock
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.logging.Level
import java.util.logging.Logger
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts

class ShopServer : AutoCloseable {
    /** An answer that is not 200: the HTTP code and the envelope's Error text. */
    private class ApiError(val code: Int, message: String) : Exception(message)
    private class Reply(val code: Int, val type: String, val bytes: ByteArray)

    private class User(val id: Int, val name: String, val role: String, var mpin: String? = null)
    private class Charge(val id: Int, var name: String, var amount: Double)
    private class Category(val id: Int, var name: String, var rate: Double, var active: Boolean = true,
                           val charges: MutableList<Charge> = mutableListOf())
    private class Master(val id: Int, val serviceType: String, val group: String, val name: String,
                         var amount: Double, var active: Boolean = true)
    private class Customer(val id: Int, var name: String, var mobile: String, var email: String? = null, var gstin: String? = null)
    private class Vehicle(val id: Int, val plate: String, val make: String, val model: String, val categoryId: Int, val customerId: Int)
    private class Line(val name: String, val qty: Int, val price: Double) { val amount get() = round2(qty * price) }
    private class Bill(
        val id: Int, val number: Int, val date: LocalDateTime, val vehicleId: Int, val technician: String?,
        val lines: List<Line>, val subTotal: Double, val taxRate: Double, val tax: Double, val grandTotal: Double,
        val paymentMethod: String?, val before: String?, val after: String?,
    ) {
        var paid = paymentMethod != null
        var method: String? = paymentMethod
        var cancelled = false
        var cancelReason: String? = null
        var cancelledBy: String? = null
    }

    /** The single shop: its profile, settings and everything its users created. */
    private class Shop(var shopName: String, val subdomain: String, var ownerName: String, var mobile: String, var email: String) {
        var paid = false
        var address: String? = null; var district: String? = null; var state: String? = null; var pincode: String? = null
        var upiVpa: String? = null; var gstin: String? = null; var gstType = "NA"; var gstRate = 18.0
        var billFormat = "buddy"; var waFormat = "buddy"
        var scanEnabled = false; var credits = 10
        var logo: ByteArray? = null; var logoExt = "png"; var logoVersion = 0
        private var seq = 0
        fun nextId() = ++seq
        var lastBillNumber = 0
        val users = mutableListOf<User>()
        val tokens = mutableMapOf<String, Int>()
        val devices = mutableListOf<String>()
        val categories = mutableListOf<Category>()
        val masters = mutableListOf<Master>()
        val alignment = linkedMapOf<String, LinkedHashMap<String, Double>>()
        val customers = mutableListOf<Customer>()
        val vehicles = mutableListOf<Vehicle>()
        val bills = mutableListOf<Bill>()
    }

    private val gson = GsonBuilder().serializeNulls().create()
    private val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val pool: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "shop-server").apply { isDaemon = true } }
    private var shop: Shop? = null

    val port: Int
    val domain: String

    /** The server's "now" for bill dates and periods; a test may set a fixed clock to make bills of other days. */
    @Volatile var clock: Clock = Clock.systemDefaultZone()

    init {
        http.executor = pool
        http.createContext("/") { ex -> handle(ex) }
        http.start()
        port = http.address.port
        domain = "127.0.0.1:$port"
    }

    // ── Test-facing calls (never reachable over HTTP) ────────────────────────
    /** Marks the registered shop's subscription paid. */
    @Synchronized fun markPaid() { current().paid = true }

    /** Adds a user with role "Technician" and no MPIN yet; returns the user's id. */
    @Synchronized fun addTechnician(name: String): Int {
        val s = current()
        require(name.isNotBlank()) { "name is blank" }
        return User(s.nextId(), name.trim(), "Technician").also { s.users += it }.id
    }

    /** Push tokens the app registered through api/devices/register, oldest first. */
    val deviceTokens: List<String> @Synchronized get() = shop?.devices?.toList() ?: emptyList()

    private var stopped = false
    @Synchronized fun stop() { if (!stopped) { stopped = true; http.stop(0); pool.shutdownNow() } }
    override fun close() = stop()

    private fun current() = shop ?: throw IllegalStateException("No shop registered")
    private fun now() = LocalDateTime.now(clock).truncatedTo(ChronoUnit.SECONDS)

    // ── HTTP plumbing ─────────────────────────────────────────────────────────
    private fun handle(ex: HttpExchange) {
        val reply = try {
            synchronized(this) { route(ex) }
        } catch (e: ApiError) {
            json(e.code, envelope(false, null, e.message))
        } catch (e: Exception) {
            json(500, envelope(false, null, "Server error: ${e.message ?: e.javaClass.simpleName}"))
        }
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        if (reply.bytes.isNotEmpty()) ex.responseBody.use { it.write(reply.bytes) }
        ex.close()
    }

    private fun envelope(success: Boolean, data: Any?, error: String?) = obj("Success" to success, "Data" to data, "Error" to error)
    private fun json(code: Int, body: JsonObject) = Reply(code, "application/json; charset=utf-8", gson.toJson(body).toByteArray())
    private fun ok(data: Any? = null) = json(200, envelope(true, data, null))

    /** Builds a JSON object from pairs; values may be null, String, Number, Boolean, JsonElement or a List of those. */
    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply { pairs.forEach { (k, v) -> add(k, el(v)) } }
    private fun el(v: Any?): JsonElement = when (v) {
        null -> JsonNull.INSTANCE
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is List<*> -> JsonArray().apply { v.forEach { add(el(it)) } }
        else -> throw IllegalArgumentException("not JSON: $v")
    }

    private fun body(ex: HttpExchange): JsonObject = try {
        JsonParser.parseString(ex.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject
    } catch (e: Exception) { throw ApiError(400, "Invalid JSON body") }

    private fun JsonObject.opt(k: String): JsonElement? = get(k)?.takeUnless { it.isJsonNull }
    private fun JsonObject.str(k: String): String? = opt(k)?.let {
        if (it.isJsonPrimitive) it.asString.trim() else throw ApiError(400, "$k must be text")
    }
    private fun JsonObject.need(k: String): String = str(k)?.takeIf { it.isNotEmpty() } ?: throw ApiError(400, "$k is required")
    private fun JsonObject.num(k: String): Double? = opt(k)?.let {
        if (it.isJsonPrimitive && it.asJsonPrimitive.isNumber) it.asDouble else throw ApiError(400, "$k must be a number")
    }
    private fun JsonObject.money(k: String): Double = (num(k) ?: throw ApiError(400, "$k is required")).also {
        if (it < 0 || it.isNaN()) throw ApiError(400, "$k cannot be negative")
    }
    private fun JsonObject.flag(k: String): Boolean? = opt(k)?.let {
        if (it.isJsonPrimitive && it.asJsonPrimitive.isBoolean) it.asBoolean else throw ApiError(400, "$k must be true or false")
    }

    private fun query(ex: HttpExchange): Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
        .associate { p -> p.substringBefore('=').let(::decode) to decode(p.substringAfter('=', "")) }
    private fun decode(s: String) = URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8)

    private fun route(ex: HttpExchange): Reply {
        val method = ex.requestMethod
        val seg = ex.requestURI.rawPath.trim('/').split('/').map(::decode)
        val q = query(ex)
        val path = seg.joinToString("/")
        fun on(m: String, pattern: String): List<String>? {
            val p = pattern.split('/')
            if (m != method || p.size != seg.size) return null
            val caps = mutableListOf<String>()
            for (i in p.indices) if (p[i] == "*") caps += seg[i] else if (p[i] != seg[i]) return null
            return caps
        }
        if (path == "api/register") return if (method == "POST") register(body(ex)) else throw ApiError(405, "Method not allowed")
        val s = shop ?: throw ApiError(404, "Shop not found")
        if (!s.paid) return json(402, envelope(false, null, "Subscription expired"))
        on("GET", "logo/*")?.let { return logoFile(s, it[0]) }

        // Before login: the user picker, MPIN set-up and MPIN login.
        on("GET", "api/auth/users")?.let {
            return ok(s.users.map { obj("Id" to it.id, "Name" to it.name, "MpinConfigured" to (it.mpin != null)) })
        }
        on("POST", "api/auth/setup-mpin")?.let { return setupMpin(s, body(ex)) }
        on("POST", "api/auth/mpin-login")?.let { return login(s, body(ex)) }

        if (seg.firstOrNull() != "api") throw ApiError(404, "Not found")
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val user = token?.let { s.tokens[it] }?.let { id -> s.users.first { it.id == id } } ?: throw ApiError(401, "Not logged in")
        fun admin() { if (user.role != "Owner") throw ApiError(403, "Not authorized") }

        on("POST", "api/devices/register")?.let {
            val t = body(ex).need("Token")
            if (t !in s.devices) s.devices += t
            return ok(obj("Token" to t))
        }
        on("GET", "api/dashboard")?.let { return dashboard(s) }
        // Alignment models by make.
        on("GET", "api/masters/alignment-models")?.let { return ok(alignmentModels(s)) }
        on("POST", "api/masters/alignment-models")?.let {
            val b = body(ex)
            val make = b.need("Make"); val model = b.need("Model"); val rate = b.money("Rate")
            val key = s.alignment.keys.firstOrNull { it.equals(make, true) } ?: make
            s.alignment.getOrPut(key) { linkedMapOf() }[model] = rate
            return ok(obj("Model" to model, "Rate" to rate))
        }
        // Master charges.
        on("GET", "api/masters")?.let { return ok(masters(s)) }
        on("POST", "api/masters")?.let {
            admin()
            val b = body(ex)
            val type = b.need("ServiceType"); val group = b.need("Group"); val name = b.need("ChargeName")
            if (s.masters.any { it.serviceType == type && it.group == group && it.name.equals(name, true) })
                throw ApiError(409, "$name already exists in this group")
            return ok(masterJson(Master(s.nextId(), type, group, name, b.money("Amount")).also { s.masters += it }))
        }
        on("POST", "api/masters/seed")?.let { admin(); return ok(obj("Added" to seedMasters(s))) }
        on("PUT", "api/masters/*")?.let { (id) ->
            admin()
            val m = s.masters.find { it.id == id.toIntOrNull() } ?: throw ApiError(404, "Charge not found")
            val b = body(ex)
            m.amount = b.money("Amount"); m.active = b.flag("IsActive") ?: m.active
            return ok(masterJson(m))
        }
        // Vehicle categories and their charges.
        on("GET", "api/vehicle-categories")?.let { return ok(s.categories.filter { it.active }.map(::categoryJson)) }
        on("POST", "api/vehicle-categories")?.let {
            admin()
            val b = body(ex)
            val name = uniqueCategoryName(s, b.need("CategoryName"), null)
            return ok(categoryJson(Category(s.nextId(), name, b.money("AlignmentRate")).also { s.categories += it }))
        }
        on("PUT", "api/vehicle-categories/*")?.let { (id) ->
            admin()
            val c = category(s, id); val b = body(ex)
            c.name = uniqueCategoryName(s, b.need("CategoryName"), c); c.rate = b.money("AlignmentRate")
            return ok(categoryJson(c))
        }
        on("DELETE", "api/vehicle-categories/*")?.let { (id) -> admin(); category(s, id).active = false; return ok() }
        on("POST", "api/vehicle-categories/*/charges")?.let { (id) ->
            admin()
            val c = category(s, id); val b = body(ex)
            val name = b.need("ChargeName")
            if (c.charges.any { it.name.equals(name, true) }) throw ApiError(409, "$name already exists in ${c.name}")
            return ok(chargeJson(Charge(s.nextId(), name, b.money("Amount")).also { c.charges += it }))
        }
        on("PUT", "api/vehicle-categories/*/charges/*")?.let { (id, chargeId) ->
            admin()
            val ch = charge(category(s, id), chargeId); val b = body(ex)
            ch.name = b.need("ChargeName"); ch.amount = b.money("Amount")
            return ok(chargeJson(ch))
        }
        on("DELETE", "api/vehicle-categories/*/charges/*")?.let { (id, chargeId) ->
            admin()
            val c = category(s, id)
            c.charges.remove(charge(c, chargeId))
            return ok()
        }
        // Bills.
        on("GET", "api/bills/pending")?.let {
            return ok(s.bills.filter { !it.paid && !it.cancelled }.sortedByDescending { it.date }.map { summaryJson(s, it) })
        }
        on("GET", "api/bills/index")?.let { return billIndex(s) }
        on("GET", "api/bills/list")?.let { return billList(s, q) }
        on("GET", "api/bills/*")?.let { (id) -> return ok(detailJson(s, bill(s, id))) }
        on("GET", "api/bills/*/pdf")?.let { (id) ->
            val format = when (q["channel"]) {
                "print" -> s.billFormat
                "whatsapp" -> s.waFormat
                else -> throw ApiError(400, "channel must be print or whatsapp")
            }
            val b = bill(s, id)
            return pdf(renderPdf("Bill ${b.number}", format, billLines(s, b, 56, format), PDRectangle.A5.width, PDRectangle.A5.height, 10f, 36f))
        }
        on("GET", "api/bills/*/receipt")?.let { (id) ->
            val mm = q["width"]?.toIntOrNull()?.takeIf { it == 58 || it == 80 } ?: throw ApiError(400, "width must be 58 or 80")
            val b = bill(s, id)
            val size = if (mm == 58) 7f else 8f
            val width = mm * 72f / 25.4f
            val cols = ((width - 16f) / (0.6f * size)).toInt()
            return pdf(renderPdf("Receipt ${b.number}", "receipt $mm mm", billLines(s, b, cols, "receipt"), width, null, size, 8f))
        }
        on("POST", "api/bills/*/settle")?.let { (id) ->
            val b = bill(s, id)
            val m = paymentMethod(body(ex).need("PaymentMethod"))
            if (b.cancelled) throw ApiError(409, "Bill #${b.number} is cancelled")
            if (b.paid) throw ApiError(409, "Bill #${b.number} is already settled")
            b.paid = true; b.method = m
            return ok(summaryJson(s, b))
        }
        on("PUT", "api/bills/*/payment-method")?.let { (id) ->
            val b = bill(s, id)
            val m = paymentMethod(body(ex).need("PaymentMethod"))
            if (b.cancelled) throw ApiError(409, "Bill #${b.number} is cancelled")
            b.paid = true; b.method = m
            return ok(summaryJson(s, b))
        }
        on("POST", "api/bills/*/cancel")?.let { (id) ->
            val b = bill(s, id)
            val reason = body(ex).str("Reason").orEmpty().ifEmpty { throw ApiError(400, "A reason is required to cancel a bill") }
            if (b.cancelled) throw ApiError(409, "Bill #${b.number} is already cancelled")
            b.cancelled = true; b.cancelReason = reason; b.cancelledBy = user.name
            return ok(summaryJson(s, b))
        }
        // Customers and vehicles.
        on("GET", "api/customers")?.let { return ok(s.customers.sortedBy { it.name.lowercase() }.map { customerJson(s, it) }) }
        on("PUT", "api/customers/*")?.let { (id) ->
            admin()
            val c = s.customers.find { it.id == id.toIntOrNull() } ?: throw ApiError(404, "Customer not found")
            val b = body(ex)
            val mobile = mobile(b.need("Mobile"))
            if (s.customers.any { it !== c && it.mobile == mobile }) throw ApiError(409, "Another customer has mobile $mobile")
            c.name = b.need("Name"); c.mobile = mobile
            c.email = b.str("Email")?.ifEmpty { null }; c.gstin = gstin(b.str("Gstin"))
            return ok(customerJson(s, c))
        }
        on("GET", "api/vehicles/history/*")?.let { (plate) ->
            val v = s.vehicles.find { it.plate == plate(plate) } ?: throw ApiError(404, "Vehicle not found")
            val cat = s.categories.first { it.id == v.categoryId }
            return ok(obj("VehicleId" to v.id, "LicensePlate" to v.plate, "Make" to v.make, "Model" to v.model,
                "Category" to categoryJson(cat), "Customer" to customerSummary(s.customers.first { it.id == v.customerId })))
        }
        on("GET", "api/vehicles/search")?.let { return ok(searchVehicles(s, q["q"].orEmpty().trim())) }
        on("GET", "api/vehicles/*/default-charges")?.let { (id) -> return defaultCharges(s, id) }
        on("GET", "api/vehicles/registry/*")?.let { (plate) ->
            // No outside registry here: only the plate's own form can be derived.
            return ok(obj("Found" to false, "LicensePlate" to plate(plate), "Make" to null, "Model" to null, "CategoryName" to null))
        }
        on("POST", "api/vehicles/register")?.let { return registerVehicle(s, body(ex)) }
        on("POST", "api/services/create")?.let { return createService(s, user, body(ex)) }
        on("GET", "api/mis")?.let { admin(); return mis(s, q) }
        // Number-plate scan.
        on("GET", "api/scan/status")?.let { return ok(scanJson(s)) }
        on("PUT", "api/scan/enable")?.let {
            admin()
            s.scanEnabled = body(ex).flag("Enabled") ?: throw ApiError(400, "Enabled is required")
            return ok(scanJson(s))
        }
        on("POST", "api/scan/consume")?.let {
            if (!s.scanEnabled) throw ApiError(409, "Number-plate scan is turned off")
            if (s.credits <= 0) throw ApiError(409, "No scan credits left")
            s.credits--
            return ok(scanJson(s))
        }
        // Shop settings.
        on("GET", "api/settings/profile")?.let { return ok(profileJson(s)) }
        on("PUT", "api/settings/profile")?.let { admin(); return updateProfile(s, body(ex)) }
        on("GET", "api/settings/bill-format")?.let { return ok(formatJson(s)) }
        on("PUT", "api/settings/bill-format")?.let {
            admin()
            val b = body(ex)
            val print = format(b.need("BillFormat")); val wa = b.str("WhatsAppBillFormat")?.ifEmpty { null }?.let(::format)
            s.billFormat = print; if (wa != null) s.waFormat = wa
            return ok(formatJson(s))
        }
        on("GET", "api/settings/upi")?.let {
            val vpa = s.upiVpa?.takeIf { it.isNotBlank() }
            return ok(obj("Vpa" to vpa, "PayeeName" to s.shopName.ifBlank { "Shop" }, "Configured" to (vpa != null)))
        }
        on("GET", "api/settings/gst")?.let { return ok(gstJson(s)) }
        on("PUT", "api/settings/gst")?.let {
            admin()
            val b = body(ex)
            setGst(s, b.str("Gstin"), b.str("GstType") ?: "NA", b.num("GstRate") ?: 18.0)
            return ok(gstJson(s))
        }
        on("GET", "api/settings/logo-url")?.let { return ok(obj("LogoUrl" to logoUrl(s))) }
        on("POST", "api/settings/logo")?.let { admin(); return uploadLogo(s, ex) }
        on("DELETE", "api/settings/logo")?.let { admin(); s.logo = null; return ok() }
        throw ApiError(404, "Not found: $method /$path")
    }

    // ── Sign-up and login ─────────────────────────────────────────────────────
    private fun register(b: JsonObject): Reply {
        val name = b.need("ShopName"); val owner = b.need("OwnerName"); val email = b.need("Email")
        val sub = b.need("Subdomain").lowercase()
        if (!Regex("[a-z0-9]([a-z0-9-]{1,30}[a-z0-9])").matches(sub))
            throw ApiError(400, "Subdomain must be 3-32 letters, digits or hyphens")
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw ApiError(400, "Invalid email")
        val s = Shop(name, sub, owner, mobile(b.need("Mobile")), email)
        s.users += User(s.nextId(), owner, "Owner")
        // Registering again replaces the one shop and everything it held, since this server keeps
        // a single shop; a multi-tenant backend keeps each registered shop apart.
        shop = s
        return ok(obj("Subdomain" to sub, "ShopName" to name))
    }

    private fun userFor(s: Shop, b: JsonObject): User {
        val id = b.num("UserId")?.toInt() ?: throw ApiError(400, "UserId is required")
        return s.users.find { it.id == id } ?: throw ApiError(404, "User not found")
    }

    private fun setupMpin(s: Shop, b: JsonObject): Reply {
        val u = userFor(s, b)
        val pin = b.need("MPin")
        if (!Regex("\\d{4,6}").matches(pin)) throw ApiError(400, "MPIN must be 4 to 6 digits")
        if (u.mpin != null) throw ApiError(409, "MPIN is already set for ${u.name}")
        u.mpin = pin
        return ok()
    }

    private fun login(s: Shop, b: JsonObject): Reply {
        val u = userFor(s, b)
        val pin = b.need("MPin")
        if (u.mpin == null) throw ApiError(400, "MPIN is not set up for ${u.name}")
        if (u.mpin != pin) throw ApiError(401, "Invalid MPIN")
        val token = UUID.randomUUID().toString()
        s.tokens[token] = u.id
        return ok(obj("Token" to token, "UserId" to u.id, "UserName" to u.name, "Role" to u.role))
    }

    // ── Masters, categories, alignment models ─────────────────────────────────
    private fun title(key: String) = key.split('_', '-', ' ').filter { it.isNotEmpty() }
        .joinToString(" ") { w -> w.replaceFirstChar { it.uppercase() } }

    private fun masterJson(m: Master) = obj("Id" to m.id, "ChargeName" to m.name, "Amount" to m.amount, "IsActive" to m.active)

    /** Every master charge, inactive ones too, grouped by service type and then by group, in the order they were added. */
    private fun masters(s: Shop) = s.masters.groupBy { it.serviceType }.map { (type, items) ->
        obj("ServiceType" to type, "DisplayName" to title(type), "Groups" to items.groupBy { it.group }.map { (g, list) ->
            obj("Group" to g, "DisplayName" to title(g), "Items" to list.map(::masterJson))
        })
    }

    /** Adds the default price list; charges the shop already has (same type, group and name) are left as they are. */
    private fun seedMasters(s: Shop): Int {
        val defaults = listOf(
            Triple("wheel_alignment", "alignment", "Wheel alignment" to 400.0), Triple("wheel_alignment", "alignment", "Camber adjustment" to 250.0),
            Triple("wheel_alignment", "call_out", "Call-out charge" to 200.0),
            Triple("wheel_balancing", "balancing", "Wheel balancing (per wheel)" to 100.0), Triple("wheel_balancing", "balancing", "Balancing weights" to 50.0),
            Triple("tyre_service", "puncture", "Tubeless puncture repair" to 150.0), Triple("tyre_service", "fitting", "Tyre fitting (per tyre)" to 80.0),
            Triple("tyre_service", "nitrogen", "Nitrogen fill (per tyre)" to 30.0),
        )
        var added = 0
        for ((type, group, item) in defaults) {
            if (s.masters.none { it.serviceType == type && it.group == group && it.name == item.first }) {
                s.masters += Master(s.nextId(), type, group, item.first, item.second); added++
            }
        }
        return added
    }

    private fun alignmentModels(s: Shop) = s.alignment.map { (make, models) ->
        obj("Make" to make, "Models" to models.map { (m, r) -> obj("Model" to m, "Rate" to r) })
    }

    private fun chargeJson(c: Charge) = obj("Id" to c.id, "ChargeName" to c.name, "Amount" to c.amount)
    private fun categoryJson(c: Category) = obj("Id" to c.id, "CategoryName" to c.name, "AlignmentRate" to c.rate,
        "IsActive" to c.active, "Charges" to c.charges.map(::chargeJson))
    private fun category(s: Shop, id: String) =
        s.categories.find { it.id == id.toIntOrNull() && it.active } ?: throw ApiError(404, "Category not found")
    private fun charge(c: Category, id: String) = c.charges.find { it.id == id.toIntOrNull() } ?: throw ApiError(404, "Charge not found")
    private fun uniqueCategoryName(s: Shop, name: String, self: Category?): String {
        if (s.categories.any { it !== self && it.active && it.name.equals(name, true) }) throw ApiError(409, "Category $name already exists")
        return name
    }

    // ── Customers and vehicles ────────────────────────────────────────────────
    /** Plates are kept upper-case with no spaces or hyphens, so "ka 01-ab 1234" and "KA01AB1234" are one vehicle. */
    private fun plate(p: String) = p.uppercase().filter { it.isLetterOrDigit() }
        .ifEmpty { throw ApiError(400, "License plate is required") }
    private fun mobile(m: String) = m.filter { it.isDigit() }.takeLast(10).takeIf { it.length == 10 }
        ?: throw ApiError(400, "Mobile must have 10 digits")
    private fun gstin(g: String?) = g?.uppercase()?.ifEmpty { null }?.also {
        if (!Regex("\\d{2}[A-Z0-9]{13}").matches(it)) throw ApiError(400, "GSTIN must be 15 characters starting with the state code")
    }

    private fun customerSummary(c: Customer) = obj("Id" to c.id, "Name" to c.name, "Mobile" to c.mobile, "Email" to c.email, "Gstin" to c.gstin)
    private fun vehicleInfo(s: Shop, v: Vehicle) = obj("LicensePlate" to v.plate, "Make" to v.make, "Model" to v.model,
        "CategoryName" to s.categories.find { it.id == v.categoryId }?.name)
    private fun customerJson(s: Shop, c: Customer) = customerSummary(c).apply {
        add("Vehicles", el(s.vehicles.filter { it.customerId == c.id }.map { vehicleInfo(s, it) }))
    }

    private fun searchVehicles(s: Shop, q: String): List<JsonObject> {
        if (q.isEmpty()) return emptyList()
        val p = q.uppercase().filter { it.isLetterOrDigit() }
        return s.vehicles.filter { v ->
            val c = s.customers.first { it.id == v.customerId }
            (p.isNotEmpty() && v.plate.contains(p)) || c.name.contains(q, true) ||
                (q.any { it.isDigit() } && c.mobile.contains(q.filter { it.isDigit() }))
        }.map { v ->
            val c = s.customers.first { it.id == v.customerId }
            obj("VehicleId" to v.id, "LicensePlate" to v.plate, "Make" to v.make, "Model" to v.model, "CategoryId" to v.categoryId,
                "CategoryName" to s.categories.find { it.id == v.categoryId }?.name, "CustomerName" to c.name, "CustomerMobile" to c.mobile)
        }
    }

    private fun registerVehicle(s: Shop, b: JsonObject): Reply {
        val plate = plate(b.need("LicensePlate"))
        if (s.vehicles.any { it.plate == plate }) throw ApiError(409, "Vehicle $plate is already registered")
        val catId = b.num("CategoryId")?.toInt() ?: throw ApiError(400, "CategoryId is required")
        val cat = s.categories.find { it.id == catId && it.active } ?: throw ApiError(404, "Category not found")
        val name = b.need("CustomerName"); val mobile = mobile(b.need("CustomerMobile"))
        // A returning customer (same mobile) keeps one record across vehicles.
        val customer = s.customers.find { it.mobile == mobile } ?: Customer(s.nextId(), name, mobile).also { s.customers += it }
        val v = Vehicle(s.nextId(), plate, b.need("Make"), b.need("Model"), cat.id, customer.id)
        s.vehicles += v
        return ok(obj("VehicleId" to v.id))
    }

    private fun vehicle(s: Shop, id: Int) = s.vehicles.find { it.id == id } ?: throw ApiError(404, "Vehicle not found")
    private fun itemJson(l: Line) = obj("ItemName" to l.name, "Quantity" to l.qty, "UnitPrice" to l.price, "Amount" to l.amount)

    /** The vehicle's last (non-cancelled) bill's lines, else its category's alignment rate and charges. */
    private fun defaultCharges(s: Shop, id: String): Reply {
        val v = vehicle(s, id.toIntOrNull() ?: -1)
        val last = s.bills.filter { it.vehicleId == v.id && !it.cancelled }.maxWithOrNull(compareBy({ it.date }, { it.id }))
        if (last != null) return ok(obj("Source" to "last bill", "Items" to last.lines.map(::itemJson)))
        val cat = s.categories.first { it.id == v.categoryId }
        val lines = listOf(Line("Wheel alignment", 1, cat.rate)) + cat.charges.map { Line(it.name, 1, it.amount) }
        return ok(obj("Source" to "category", "Items" to lines.map(::itemJson)))
    }

    // ── Services and bills ────────────────────────────────────────────────────
    private fun paymentMethod(m: String) = listOf("Cash", "UPI", "Card").find { it.equals(m, true) }
        ?: throw ApiError(400, "Payment method must be Cash, UPI or Card")

    private fun readings(b: JsonObject, k: String) = b.str(k)?.ifEmpty { null }?.also {
        try { JsonParser.parseString(it).asJsonObject } catch (e: Exception) { throw ApiError(400, "$k is not a JSON object") }
    }

    private fun createService(s: Shop, user: User, b: JsonObject): Reply {
        val v = vehicle(s, b.num("VehicleId")?.toInt() ?: throw ApiError(400, "VehicleId is required"))
        val items = b.opt("Items")?.takeIf { it.isJsonArray }?.asJsonArray ?: throw ApiError(400, "Items are required")
        val lines = items.map { e ->
            val i = e.takeIf { it.isJsonObject }?.asJsonObject ?: throw ApiError(400, "Each item must be an object")
            val qty = i.num("Quantity")?.toInt() ?: 1
            if (qty < 1) throw ApiError(400, "Quantity must be at least 1")
            Line(i.need("ItemName"), qty, i.money("UnitPrice"))
        }
        if (lines.isEmpty()) throw ApiError(400, "Add at least one item")
        val method = b.str("PaymentMethod")?.ifEmpty { null }?.let(::paymentMethod)
        val done = b.flag("AlignmentDone") ?: false
        val total = round2(lines.sumOf { it.amount })
        val tax = if (s.gstType == "Regular") round2(total - total / (1 + s.gstRate / 100)) else 0.0
        val bill = Bill(s.nextId(), ++s.lastBillNumber, now(), v.id, b.str("TechnicianName")?.ifEmpty { null } ?: user.name,
            lines, round2(total - tax), s.gstRate, tax, total, method,
            if (done) readings(b, "AlignmentReadingsBefore") else null, if (done) readings(b, "AlignmentReadingsAfter") else null)
        s.bills += bill
        return ok(obj("BillId" to bill.id, "BillNumber" to bill.number, "GrandTotal" to bill.grandTotal))
    }

    private fun bill(s: Shop, id: String) = s.bills.find { it.id == id.toIntOrNull() } ?: throw ApiError(404, "Bill not found")
    private fun dateText(d: LocalDateTime) = d.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))

    private fun summaryJson(s: Shop, b: Bill): JsonObject {
        val v = vehicle(s, b.vehicleId)
        return obj("BillId" to b.id, "BillNumber" to b.number, "BillDate" to dateText(b.date), "GrandTotal" to b.grandTotal,
            "LicensePlate" to v.plate, "CustomerName" to s.customers.first { it.id == v.customerId }.name,
            "SettlementMethod" to b.method, "IsPaid" to b.paid, "IsCancelled" to b.cancelled)
    }

    private fun detailJson(s: Shop, b: Bill): JsonObject {
        val v = vehicle(s, b.vehicleId)
        return obj("BillId" to b.id, "BillNumber" to b.number, "BillDate" to dateText(b.date), "SubTotal" to b.subTotal,
            "TaxAmount" to b.tax, "DiscountAmount" to 0.0, "GrandTotal" to b.grandTotal, "TechnicianName" to b.technician,
            "PaymentMethod" to b.paymentMethod, "IsPaid" to b.paid, "SettlementMethod" to b.method, "IsCancelled" to b.cancelled,
            "CancelReason" to b.cancelReason, "CancelledByName" to b.cancelledBy,
            "AlignmentReadingsBefore" to b.before, "AlignmentReadingsAfter" to b.after,
            "Vehicle" to vehicleInfo(s, v), "Customer" to customerSummary(s.customers.first { it.id == v.customerId }),
            "Items" to b.lines.map(::itemJson))
    }

    /** The days a period covers, or null for an unknown period. "month" is this calendar month. */
    private fun periodRange(period: String): ClosedRange<LocalDate>? {
        val today = now().toLocalDate()
        return when (period) {
            "today" -> today..today
            "yesterday" -> today.minusDays(1)..today.minusDays(1)
            "month" -> today.withDayOfMonth(1)..today.withDayOfMonth(today.lengthOfMonth())
            else -> null
        }
    }

    private fun total(list: List<Bill>) = round2(list.sumOf { it.grandTotal })

    private fun billIndex(s: Shop): Reply {
        val live = s.bills.filter { !it.cancelled }
        fun of(p: String) = periodRange(p)!!.let { r -> live.filter { it.date.toLocalDate() in r } }
        val today = of("today"); val yesterday = of("yesterday"); val month = of("month")
        val thisMonth = YearMonth.from(now())
        val months = live.groupBy { YearMonth.from(it.date) }.filterKeys { it < thisMonth }.toSortedMap(reverseOrder())
            .map { (ym, l) ->
                obj("Year" to ym.year, "Month" to ym.monthValue, "Count" to l.size, "Total" to total(l),
                    "Label" to "${ym.month.getDisplayName(TextStyle.FULL, Locale.ENGLISH)} ${ym.year}")
            }
        val cancelled = s.bills.filter { it.cancelled }
        return ok(obj("TodayCount" to today.size, "TodayTotal" to total(today), "YesterdayCount" to yesterday.size,
            "YesterdayTotal" to total(yesterday), "ThisMonthCount" to month.size, "ThisMonthTotal" to total(month),
            "Months" to months, "CancelledCount" to cancelled.size, "CancelledTotal" to total(cancelled)))
    }

    private fun billList(s: Shop, q: Map<String, String>): Reply {
        val period = q["period"]
        val year = q["year"]?.toIntOrNull(); val month = q["month"]?.toIntOrNull()
        val list = when {
            period == "cancelled" -> s.bills.filter { it.cancelled }
            period != null -> {
                val r = periodRange(period) ?: throw ApiError(400, "Unknown period $period")
                s.bills.filter { !it.cancelled && it.date.toLocalDate() in r }
            }
            year != null && month != null -> {
                if (month !in 1..12) throw ApiError(400, "Month must be 1 to 12")
                s.bills.filter { !it.cancelled && it.date.year == year && it.date.monthValue == month }
            }
            else -> throw ApiError(400, "Give a period, or a year and a month")
        }
        return ok(list.sortedByDescending { it.date }.map { summaryJson(s, it) })
    }

    private fun dashboard(s: Shop): Reply {
        val today = now().toLocalDate()
        val live = s.bills.filter { !it.cancelled }
        val todays = live.filter { it.date.toLocalDate() == today }
        val pending = live.filter { !it.paid }
        return ok(obj("TodayCount" to todays.size, "TodayTotal" to total(todays),
            "PendingCount" to pending.size, "PendingTotal" to total(pending)))
    }

    /** Figures for a period (today|yesterday|month), else for fromDate..toDate (either may be left out). */
    private fun mis(s: Shop, q: Map<String, String>): Reply {
        fun day(k: String) = q[k]?.ifEmpty { null }?.let {
            try { LocalDate.parse(it) } catch (e: Exception) { throw ApiError(400, "$k must be yyyy-MM-dd") }
        }
        val range = q["period"]?.ifEmpty { null }?.let { periodRange(it) ?: throw ApiError(400, "Unknown period $it") }
            ?: ((day("fromDate") ?: LocalDate.MIN)..(day("toDate") ?: LocalDate.MAX))
        val inRange = s.bills.filter { it.date.toLocalDate() in range }
        val live = inRange.filter { !it.cancelled }
        return ok(obj("BillCount" to live.size, "GrandTotal" to total(live), "PaidTotal" to total(live.filter { it.paid }),
            "PendingTotal" to total(live.filter { !it.paid }), "CancelledCount" to inRange.count { it.cancelled }))
    }

    // ── Settings ──────────────────────────────────────────────────────────────
    private fun scanJson(s: Shop) = obj("Enabled" to s.scanEnabled, "Credits" to s.credits)
    private fun formatJson(s: Shop) = obj("BillFormat" to s.billFormat, "WhatsAppBillFormat" to s.waFormat)
    private fun gstJson(s: Shop) = obj("Gstin" to s.gstin, "GstType" to s.gstType, "GstRate" to s.gstRate)
    private fun format(f: String) = f.lowercase().takeIf { it in listOf("buddy", "classic", "precision") }
        ?: throw ApiError(400, "Bill format must be buddy, classic or precision")

    private fun profileJson(s: Shop) = obj("ShopName" to s.shopName, "OwnerName" to s.ownerName, "Mobile" to s.mobile,
        "Email" to s.email, "Address" to s.address, "District" to s.district, "State" to s.state, "Pincode" to s.pincode,
        "UpiVpa" to s.upiVpa, "Gstin" to s.gstin, "GstType" to s.gstType, "GstRate" to s.gstRate)

    /** GST type NA, Composition (no tax on the bill) or Regular (the GST within the GST-inclusive prices, at the rate); any type but NA needs a GSTIN. */
    private fun setGst(s: Shop, gstin: String?, type: String, rate: Double) {
        val t = listOf("NA", "Composition", "Regular").find { it.equals(type, true) }
            ?: throw ApiError(400, "GST type must be NA, Composition or Regular")
        if (rate < 0 || rate > 100) throw ApiError(400, "GST rate must be 0 to 100")
        val g = gstin(gstin)
        if (t != "NA" && g == null) throw ApiError(400, "GSTIN is required for $t GST")
        s.gstin = g; s.gstType = t; s.gstRate = rate
    }

    private fun updateProfile(s: Shop, b: JsonObject): Reply {
        val vpa = b.str("UpiVpa")?.ifEmpty { null }
        if (vpa != null && !Regex("[A-Za-z0-9._-]{2,}@[A-Za-z][A-Za-z0-9.]+").matches(vpa)) throw ApiError(400, "Invalid UPI ID $vpa")
        val name = b.need("ShopName"); val mobile = mobile(b.need("Mobile"))
        val pin = b.str("Pincode")?.ifEmpty { null }
        if (pin != null && !Regex("\\d{6}").matches(pin)) throw ApiError(400, "Pincode must have 6 digits")
        setGst(s, b.str("Gstin"), b.str("GstType") ?: "NA", b.num("GstRate") ?: 18.0)
        s.shopName = name; s.mobile = mobile; s.upiVpa = vpa; s.pincode = pin
        s.ownerName = b.str("OwnerName")?.ifEmpty { null } ?: s.ownerName
        s.email = b.str("Email")?.ifEmpty { null } ?: s.email
        s.address = b.str("Address")?.ifEmpty { null }; s.district = b.str("District")?.ifEmpty { null }
        s.state = b.str("State")?.ifEmpty { null }
        return ok(profileJson(s))
    }

    private fun logoUrl(s: Shop) = if (s.logo == null) null else "http://$domain/logo/${s.logoVersion}.${s.logoExt}"

    private fun logoFile(s: Shop, file: String): Reply {
        val logo = s.logo ?: throw ApiError(404, "No logo")
        if (file != "${s.logoVersion}.${s.logoExt}") throw ApiError(404, "No such logo")
        val type = mapOf("png" to "image/png", "jpg" to "image/jpeg", "gif" to "image/gif", "webp" to "image/webp").getValue(s.logoExt)
        return Reply(200, type, logo)
    }

    /** Multipart part "logo", at most 2 MB; the bytes must be a PNG, JPEG, GIF or WebP image. */
    private fun uploadLogo(s: Shop, ex: HttpExchange): Reply {
        val ct = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(ct)?.groupValues?.get(1)
            ?: throw ApiError(400, "Expected multipart/form-data")
        val text = String(ex.requestBody.readBytes(), Charsets.ISO_8859_1) // one char per byte
        val part = text.split("--$boundary").firstOrNull { p ->
            p.substringBefore("\r\n\r\n").contains(Regex("name=\"logo\""))
        } ?: throw ApiError(400, "The logo part is missing")
        val bytes = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        if (bytes.size > 2 * 1024 * 1024) throw ApiError(413, "The logo must be 2 MB or smaller")
        fun starts(vararg b: Int) = bytes.size >= b.size && b.indices.all { bytes[it] == b[it].toByte() }
        s.logoExt = when {
            starts(0x89, 0x50, 0x4E, 0x47) -> "png"
            starts(0xFF, 0xD8, 0xFF) -> "jpg"
            starts(0x47, 0x49, 0x46, 0x38) -> "gif"
            starts(0x52, 0x49, 0x46, 0x46) && bytes.size > 12 && String(bytes, 8, 4, Charsets.ISO_8859_1) == "WEBP" -> "webp"
            else -> throw ApiError(415, "The logo must be a PNG, JPEG, GIF or WebP image")
        }
        s.logo = bytes; s.logoVersion++
        return ok(obj("LogoUrl" to logoUrl(s)))
    }

    // ── PDFs ──────────────────────────────────────────────────────────────────
    private fun money(v: Double) = String.format(Locale.US, "%.2f", v)

    /** The bill as text lines of at most [cols] characters; the format adds the shop's address (classic) or the readings (precision). */
    private fun billLines(s: Shop, b: Bill, cols: Int, format: String): List<String> {
        val v = vehicle(s, b.vehicleId)
        val c = s.customers.first { it.id == v.customerId }
        fun row(l: String, r: String) = l.take(cols - r.length - 1).padEnd(cols - r.length) + r
        fun center(t: String) = t.take(cols).padStart((cols + t.take(cols).length) / 2)
        val rule = "-".repeat(cols)
        val out = mutableListOf(center(s.shopName))
        if (format != "buddy") {
            listOfNotNull(s.address, listOfNotNull(s.district, s.state, s.pincode).joinToString(", ").ifEmpty { null }, "Ph: ${s.mobile}")
                .forEach { out += center(it) }
        }
        if (s.gstin != null) out += center("GSTIN: ${s.gstin}")
        out += rule
        out += row("Bill No: ${b.number}", b.date.format(DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm")))
        if (b.cancelled) { out += "*** CANCELLED ***"; out += "Reason: ${b.cancelReason}".chunked(cols) }
        out += "Vehicle: ${v.plate} ${v.make} ${v.model}".chunked(cols)
        out += "Customer: ${c.name} ${c.mobile}".chunked(cols)
        if (b.technician != null) out += "Technician: ${b.technician}".chunked(cols)
        out += rule
        for (l in b.lines) {
            out += l.name.chunked(cols)
            out += row("  ${l.qty} x ${money(l.price)}", money(l.amount))
        }
        out += rule
        out += row("Subtotal", money(b.subTotal))
        if (b.tax > 0) out += row("GST ${money(b.taxRate)}%", money(b.tax))
        out += row("Grand Total Rs.", money(b.grandTotal))
        out += row("Status", if (b.paid) "Paid (${b.method})" else "Pending")
        if (format == "precision") {
            for ((label, json) in listOf("Readings before" to b.before, "Readings after" to b.after)) {
                val r = json?.let { JsonParser.parseString(it).asJsonObject } ?: continue
                out += rule; out += "$label (camber/caster/toe)"
                for (w in listOf("FL", "FR", "RL", "RR")) {
                    val m = r.opt(w)?.takeIf { it.isJsonObject }?.asJsonObject ?: continue
                    fun n(k: String) = (m.opt(k) ?: m.opt(k.replaceFirstChar { it.uppercase() }))?.asString ?: "-"
                    out += "$w: ${n("camber")} / ${n("caster")} / ${n("toe")}"
                }
            }
        }
        out += rule
        out += center("Thank you!")
        return out
    }

    /** Courier text pages of the given width; a null page height makes one page as long as the text (a receipt roll). */
    private fun renderPdf(title: String, subject: String, lines: List<String>, width: Float, pageHeight: Float?, size: Float, margin: Float): ByteArray {
        val font = PDType1Font(Standard14Fonts.FontName.COURIER)
        val lead = size * 1.3f
        val perPage = if (pageHeight == null) lines.size else ((pageHeight - 2 * margin) / lead).toInt()
        PDDocument().use { doc ->
            doc.documentInformation.title = title
            doc.documentInformation.subject = subject
            for (chunk in lines.chunked(perPage.coerceAtLeast(1))) {
                val h = pageHeight ?: (2 * margin + chunk.size * lead)
                val page = PDPage(PDRectangle(width, h))
                doc.addPage(page)
                PDPageContentStream(doc, page).use { cs ->
                    cs.beginText()
                    cs.setFont(font, size)
                    cs.setLeading(lead)
                    cs.newLineAtOffset(margin, h - margin - size)
                    for (l in chunk) {
                        // The standard fonts carry WinAnsi only; anything else prints as '?'.
                        cs.showText(l.map { if (it.code in 32..126 || it.code in 160..255) it else '?' }.joinToString(""))
                        cs.newLine()
                    }
                    cs.endText()
                }
            }
            return ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
        }
    }

    private fun pdf(bytes: ByteArray) = Reply(200, "application/pdf", bytes)

    private companion object {
        fun round2(v: Double) = Math.round(v * 100) / 100.0
        /** PDFBox warns on every document that no system Courier is installed; the text is written all the same. */
        val quietFonts: Logger = Logger.getLogger("org.apache.pdfbox.pdmodel.font")
            .apply { level = Level.SEVERE }
    }
}
