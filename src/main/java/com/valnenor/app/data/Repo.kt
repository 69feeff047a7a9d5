/*
 * Wraps each backend endpoint so that callers always get an ApiResult back instead of an
 * exception. The wrapper, safe, turns HTTP failures, empty bodies and thrown errors into failed
 * results. A 402 response sets Session.subscriptionExpired. Read endpoints go through cachedGet,
 * which stores each successful payload as JSON in the SQLite cache under a key prefixed with
 * Prefs.subdomain. When a later fetch fails, cachedGet serves that stored copy if it is younger
 * than its TTL and sets Session.offline, unless the subscription has expired.
 */
package com.valnenor.app.data

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valnenor.app.core.Prefs
import com.valnenor.app.core.Session
import com.valnenor.app.data.cache.AppDb
import com.valnenor.app.data.cache.CacheEntry
import java.lang.reflect.Type
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

/** Thin, typed API layer. Calls catch failures instead of throwing into the UI. */
object Repo {

    // ── Resilience constants ─────────────────────────────────────────────────
    private const val NATIVE_TURNSTILE = "android-native"
    /**
     * 86,400,000 ms. Used for bill lists, MIS, dashboard, bill index and pending bills.
     */
    const val TTL_SHORT = 24 * 60 * 60 * 1000L   // 24h  — dynamic/daily data
    /**
     * 604,800,000 ms. Used for bill detail, categories, customers and masters; it is also the
     * default TTL of cached and the purge horizon.
     */
    const val TTL_LONG = 7 * 24 * 60 * 60 * 1000L  // 7d   — stable reference data
    /**
     * Cached JSON is written and read with the same Gson instance Network uses, so restored
     * objects go through the same configuration as live responses.
     */
    private val gson = Network.gson

    /** Maximum age of cache entries kept by [purgeStaleCache]. */
    val TTL_MAX: Long get() = TTL_LONG

    suspend fun getUsers() = safe { Network.api.getUsers() }
    /**
     * The request carries the fixed NATIVE_TURNSTILE value as its third field; setupMpin below
     * sends the same value.
     */
    suspend fun login(userId: Int, pin: String) =
        safe { Network.api.login(LoginRequest(userId, pin, NATIVE_TURNSTILE)) }
    suspend fun setupMpin(userId: Int, pin: String) =
        safe { Network.api.setupMpin(SetupMpinRequest(userId, pin, NATIVE_TURNSTILE)) }

    /** Self-serve shop signup. */
    suspend fun register(
        shopName: String, subdomain: String, ownerName: String,
        mobile: String, email: String,
    ) = safe { Network.api.register(
        RegisterShopRequest(shopName, subdomain, ownerName, mobile, email)) }

    // ── Cache-wrapped reads (Stale-While-Error) ──────────────────────────────
    suspend fun billList(period: String? = null, year: Int? = null, month: Int? = null) =
        cachedGet("bills:list:$period:$year:$month", object : TypeToken<List<BillSummary>>() {}.type, TTL_SHORT) {
            // Every filter is interpolated into the key, and null becomes the text "null", so
            // billList() is stored as "bills:list:null:null:null" and each filter combination gets
            // its own cache entry.
            Network.api.billList(period, year, month)
        }
    /**
     * Keyed the same way as billList, so each period/date combination is cached separately.
     */
    suspend fun mis(period: String? = null, fromDate: String? = null, toDate: String? = null) =
        cachedGet("mis:$period:$fromDate:$toDate", object : TypeToken<MisReport>() {}.type, TTL_SHORT) {
            Network.api.mis(period, fromDate, toDate)
        }

    /**
     * Writes go straight through safe and do not touch the cache; a cached categories list is only
     * replaced by the next successful categories() call.
     */
    suspend fun createCategory(name: String, rate: Double) =
        safe { Network.api.createCategory(VehicleCategoryRequest(name, rate)) }
    suspend fun updateCategory(id: Int, name: String, rate: Double) =
        safe { Network.api.updateCategory(id, VehicleCategoryRequest(name, rate)) }
    suspend fun deleteCategory(id: Int) = safe { Network.api.deleteCategory(id) }
    suspend fun addCharge(catId: Int, name: String, amount: Double) =
        safe { Network.api.addCharge(catId, CategoryChargeRequest(name, amount)) }
    suspend fun updateCategoryCharge(catId: Int, chargeId: Int, name: String, amount: Double) =
        safe { Network.api.updateCategoryCharge(catId, chargeId, CategoryChargeRequest(name, amount)) }
    suspend fun removeCategoryCharge(catId: Int, chargeId: Int) =
        safe { Network.api.removeCategoryCharge(catId, chargeId) }
    suspend fun vehicleHistory(plate: String) = safe { Network.api.vehicleHistory(plate) }
    suspend fun registerVehicle(req: RegisterVehicleRequest) =
        safe { Network.api.registerVehicle(req) }
    suspend fun defaultCharges(vehicleId: Int) = safe { Network.api.defaultCharges(vehicleId) }
    suspend fun createService(req: CreateServiceRequest) = safe { Network.api.createService(req) }
    suspend fun registerDevice(token: String) =
        safe { Network.api.registerDevice(RegisterDeviceRequest(token)) }

    suspend fun vehicleRegistry(plate: String) = safe { Network.api.vehicleRegistry(plate) }
    suspend fun searchVehicles(q: String) = safe { Network.api.searchVehicles(q) }
    suspend fun updateCustomer(id: Int, name: String, mobile: String, email: String?, gstin: String?) =
        safe { Network.api.updateCustomer(id, UpdateCustomerRequest(name, mobile, email, gstin)) }
    suspend fun updateMaster(id: Int, amount: Double, isActive: Boolean) =
        safe { Network.api.updateMaster(id, UpdateMasterChargeRequest(amount, isActive)) }
    suspend fun seedMasters() = safe { Network.api.seedMasters() }
    suspend fun alignmentModels() = safe { Network.api.alignmentModels() }
    suspend fun addAlignmentModel(make: String, model: String, rate: Double) =
        safe { Network.api.addAlignmentModel(AddAlignmentModelRequest(make, model, rate)) }
    /**
     * Overload of the addCharge above, told apart by its String first parameter; this one creates
     * a master charge rather than a category charge.
     */
    suspend fun addCharge(serviceType: String, group: String, name: String, amount: Double) =
        safe { Network.api.addCharge(CreateMasterChargeRequest(serviceType, group, name, amount)) }

    suspend fun billFormat() = safe { Network.api.billFormat() }
    suspend fun setBillFormat(print: String, whatsapp: String) =
        safe { Network.api.setBillFormat(SetBillFormatRequest(print, whatsapp)) }

    suspend fun getProfile() = safe { Network.api.getProfile() }
    suspend fun updateProfile(p: ShopProfile) = safe { Network.api.updateProfile(p) }
    suspend fun getGst() = safe { Network.api.getGst() }
    suspend fun setGst(gstin: String?, type: String, rate: Double) =
        safe { Network.api.setGst(GstSettings(gstin, type, rate)) }

    suspend fun logoUrl() = safe { Network.api.logoUrl() }
    suspend fun deleteLogo() = safe { Network.api.deleteLogo() }
    /**
     * The bytes are sent as the multipart form field "logo"; a mime string that cannot be parsed
     * gives a body with no media type.
     */
    suspend fun uploadLogo(bytes: ByteArray, fileName: String, mime: String): ApiResult<LogoUrlResponse> {
        val req = bytes.toRequestBody(mime.toMediaTypeOrNull())
        val part = MultipartBody.Part.createFormData("logo", fileName, req)
        return safe { Network.api.uploadLogo(part) }
    }
    /**
     * Bill detail is cached per id with the long TTL, under the key "bill:<id>".
     */
    suspend fun billDetail(id: Int) =
        cachedGet("bill:$id", object : TypeToken<BillDetail>() {}.type, TTL_LONG) {
            Network.api.billDetail(id)
        }
    /** Loads the bill PDF bytes; null on failure. The streamed body is read on the IO dispatcher. */
    suspend fun billPdfBytes(id: Int, intent: String = "whatsapp"): ByteArray? = withContext(Dispatchers.IO) { try {
        // A non-2xx status, a missing body or any exception all give null, so callers cannot tell
        // these cases apart; bytes() reads the whole PDF into memory.
        val resp = Network.api.billPdf(id, intent)
        if (resp.isSuccessful) resp.body()?.bytes() else null
    } catch (_: Exception) { null } }

    /** Thermal receipt PDF bytes at the given width; null on failure. */
    suspend fun receiptPdfBytes(id: Int, widthMm: Int): ByteArray? = withContext(Dispatchers.IO) { try {
        // The width is passed through unchanged to the server, with the same null-on-failure
        // handling as billPdfBytes.
        val resp = Network.api.receiptPdf(id, widthMm)
        if (resp.isSuccessful) resp.body()?.bytes() else null
    } catch (_: Exception) { null } }

    suspend fun getUpi() = safe { Network.api.getUpi() }
    suspend fun scanStatus() = safe { Network.api.scanStatus() }
    suspend fun scanEnable(enabled: Boolean) =
        safe { Network.api.scanEnable(ScanEnableRequest(enabled)) }
    suspend fun scanConsume() = safe { Network.api.scanConsume() }

    /**
     * Both settle and changePayment send the same SettleRequest body, differing only in endpoint.
     */
    suspend fun settle(id: Int, method: String) =
        safe { Network.api.settle(id, SettleRequest(method)) }
    suspend fun changePayment(id: Int, method: String) =
        safe { Network.api.changePayment(id, SettleRequest(method)) }
    suspend fun cancel(id: Int, reason: String) =
        safe { Network.api.cancel(id, CancelRequest(reason)) }

    // ── Resilience helpers ───────────────────────────────────────────────────

    /** Subdomain-scoped cache key so data never leaks between tenants. */
    private fun scopedKey(key: String) = "${Prefs.subdomain}:$key"

    /** Stale-While-Error: try live API first, fall back to the SQLite cache on fetch error. */
    private suspend fun <T> cachedGet(
        key: String,
        type: Type,
        ttlMillis: Long,
        call: suspend () -> Response<ApiResult<T>>
    ): ApiResult<T> {
        // Always hits the network first; the cache is consulted only when this result is unusable.
        val result = safe(call)
        // A success with null data counts as a failure and falls through to the cache path.
        if (result.success && result.data != null) {
            // Any successful live fetch clears the offline flag.
            Session.offline = false
            // A failed cache write is ignored, so the live result is still returned.
            try {
                AppDb.cache().put(
                    CacheEntry(scopedKey(key), gson.toJson(result.data), System.currentTimeMillis())
                )
            } catch (_: Exception) {}
            return result
        }
        // Expired subscription — don't paper over it with cached data, surface the error.
        if (Session.subscriptionExpired) return result
        // Fetch failed — attempt cache rescue
        val entry = try { AppDb.cache().get(scopedKey(key)) } catch (_: Exception) { null }
            ?: return result
        // Age is measured from the last successful store. Example: an entry saved 25 h ago under
        // TTL_SHORT has age 90,000,000 ms, which is over 86,400,000, so it is deleted and the
        // original failure is returned.
        val age = System.currentTimeMillis() - entry.updatedAt
        if (age > ttlMillis) {
            try { AppDb.cache().delete(scopedKey(key)) } catch (_: Exception) {}
            return result
        }
        // If the stored JSON no longer matches the type, the original failure is returned instead.
        // On success, the cached data is returned as a fresh-looking ApiResult with no error, and
        // Session.cacheAgeMillis records how old it is.
        return try {
            @Suppress("UNCHECKED_CAST")
            val restored = gson.fromJson<T>(entry.json, type)
            Session.offline = true
            Session.cacheAgeMillis = age
            ApiResult(true, restored, null)
        } catch (_: Exception) { result }
    }

    /** Convenience overload inferring T from reified type. */
    private suspend inline fun <reified T> cached(
        key: String,
        ttlMillis: Long = TTL_LONG,
        noinline call: suspend () -> Response<ApiResult<T>>
    ): ApiResult<T> = cachedGet(key, object : TypeToken<T>() {}.type, ttlMillis, call)

    /** Clear entries older than [TTL_MAX]. */
    suspend fun purgeStaleCache() {
        // Deletes every entry whose updatedAt is more than 7 days old, whatever its key's TTL.
        // Short-TTL entries between 24 h and 7 d stay until they are read and rejected, or purged
        // here.
        try { AppDb.cache().purgeOlderThan(System.currentTimeMillis() - TTL_MAX) }
        catch (_: Exception) {}
    }

    // ── Internal ─────────────────────────────────────────────────────────────
    private suspend fun <T> safe(
        call: suspend () -> Response<ApiResult<T>>
    ): ApiResult<T> {
        // 2xx with a body returns the server's ApiResult as is. 2xx with no body gives "Empty
        // response". 402 marks the subscription expired. Any other status takes its message from
        // Network.errMsg.
        return try {
            val resp = call()
            if (resp.isSuccessful) resp.body() ?: ApiResult(false, null, "Empty response")
            else if (resp.code() == 402) {
                // Subscription expired — no offline fallback
                Session.subscriptionExpired = true
                // Repo never clears this flag, and while it is set cachedGet returns failures
                // without checking the cache.
                ApiResult(false, null, "Your subscription has expired.")
            } else ApiResult(false, null, Network.errMsg(resp))
        } catch (e: Exception) {
            // Thrown errors become a failed result, using the exception's message or "Network
            // error" when it has none.
            ApiResult(false, null, e.message ?: "Network error")
        }
    }

    // ── Cached reads (dashboard / bill-index / customers / categories / masters) ──

    suspend fun dashboard() =
        cached<DashboardData>("dashboard", TTL_SHORT) { Network.api.dashboard() }

    /**
     * The index is refreshed daily, so a cached copy older than 24 h is not served.
     */
    suspend fun billIndex() =
        cached<BillIndex>("bills:index", TTL_SHORT) { Network.api.billIndex() }

    suspend fun pendingBills() =
        cached<List<BillSummary>>("bills:pending", TTL_SHORT) { Network.api.pendingBills() }

    /**
     * cached builds the Gson Type from the reified T, so List<VehicleCategory> keeps its element
     * type when restored from JSON.
     */
    suspend fun categories() =
        cached<List<VehicleCategory>>("categories", TTL_LONG) { Network.api.categories() }

    suspend fun customers() =
        cached<List<CustomerWithVehicles>>("customers", TTL_LONG) { Network.api.customers() }

    /**
     * Master charges use the long TTL like categories, and the master-charge writes above likewise
     * do not refresh this entry.
     */
    suspend fun masters() =
        cached<List<MasterChargesGrouped>>("masters", TTL_LONG) { Network.api.masters() }
}
