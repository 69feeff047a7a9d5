/*
 * Declares the app's server endpoints as a Retrofit interface, one suspend method per HTTP call on
 * a path relative to the configured base URL. Nearly every method returns a Retrofit Response
 * wrapping the ApiResult envelope, so a caller can check the HTTP status before reading success,
 * data or error. The two PDF endpoints instead return a raw ResponseBody. Several methods type
 * their data as Any or Unit, so callers of those rely only on the success and error fields. Groups
 * cover auth and devices, masters and vehicle categories, bills, customers and vehicles, MIS
 * reports, scan quota and shop settings.
 */
package com.valnenor.app.data

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

import okhttp3.MultipartBody
import okhttp3.ResponseBody

interface ApiService {

    @POST("api/register")
    suspend fun register(@Body req: RegisterShopRequest): Response<ApiResult<RegisterShopResponse>>

    @POST("api/auth/mpin-login")
    suspend fun login(@Body req: LoginRequest): Response<ApiResult<LoginResponse>>

    @GET("api/auth/users")
    suspend fun getUsers(): Response<ApiResult<List<UserItem>>>

    /**
     * Data is typed as Unit, so only success and error carry meaning to the caller.
     */
    @POST("api/auth/setup-mpin")
    suspend fun setupMpin(@Body req: SetupMpinRequest): Response<ApiResult<Unit>>

    @POST("api/devices/register")
    suspend fun registerDevice(@Body req: RegisterDeviceRequest): Response<ApiResult<Any>>

    // ── Alignment models by make ────────────────────────────────────────────────
    @GET("api/masters/alignment-models")
    suspend fun alignmentModels(): Response<ApiResult<List<AlignmentMake>>>

    /**
     * Posts to the same path as the GET above, but answers with the single stored AlignmentModel
     * rather than the full list of makes.
     */
    @POST("api/masters/alignment-models")
    suspend fun addAlignmentModel(@Body req: AddAlignmentModelRequest): Response<ApiResult<AlignmentModel>>

    @GET("api/dashboard")
    suspend fun dashboard(): Response<ApiResult<DashboardData>>

    @GET("api/masters")
    suspend fun masters(): Response<ApiResult<List<MasterChargesGrouped>>>

    @GET("api/vehicle-categories")
    suspend fun categories(): Response<ApiResult<List<VehicleCategory>>>

    @POST("api/vehicle-categories")
    suspend fun createCategory(@Body req: VehicleCategoryRequest): Response<ApiResult<VehicleCategory>>

    @PUT("api/vehicle-categories/{id}")
    suspend fun updateCategory(@Path("id") id: Int, @Body req: VehicleCategoryRequest): Response<ApiResult<Any>>

    @DELETE("api/vehicle-categories/{id}")
    suspend fun deleteCategory(@Path("id") id: Int): Response<ApiResult<Any>>

    /**
     * Shares the name addCharge with the masters overload further down, and Kotlin picks between
     * them by argument list. An Int id plus a CategoryChargeRequest reaches this category route,
     * while a lone CreateMasterChargeRequest reaches api/masters.
     */
    @POST("api/vehicle-categories/{id}/charges")
    suspend fun addCharge(@Path("id") id: Int, @Body req: CategoryChargeRequest): Response<ApiResult<Any>>

    @PUT("api/vehicle-categories/{id}/charges/{chargeId}")
    suspend fun updateCategoryCharge(@Path("id") id: Int, @Path("chargeId") chargeId: Int, @Body req: CategoryChargeRequest): Response<ApiResult<Any>>

    @DELETE("api/vehicle-categories/{id}/charges/{chargeId}")
    suspend fun removeCategoryCharge(@Path("id") id: Int, @Path("chargeId") chargeId: Int): Response<ApiResult<Any>>

    @POST("api/masters")
    suspend fun addCharge(@Body req: CreateMasterChargeRequest): Response<ApiResult<Any>>

    @PUT("api/masters/{id}")
    suspend fun updateMaster(@Path("id") id: Int, @Body req: UpdateMasterChargeRequest): Response<ApiResult<Any>>

    /**
     * Sends no body; the server decides what to seed, and the untyped result is only useful for
     * its success flag.
     */
    @POST("api/masters/seed")
    suspend fun seedMasters(): Response<ApiResult<Any>>

    @GET("api/bills/pending")
    suspend fun pendingBills(): Response<ApiResult<List<BillSummary>>>

    /**
     * Retrofit leaves out any query parameter whose value is null. A call with no arguments
     * therefore sends no query string, and passing only month = 3 sends just month=3.
     */
    @GET("api/bills/list")
    suspend fun billList(
        @Query("period") period: String? = null,
        @Query("year") year: Int? = null,
        @Query("month") month: Int? = null
    ): Response<ApiResult<List<BillSummary>>>

    @GET("api/bills/index")
    suspend fun billIndex(): Response<ApiResult<BillIndex>>

    @GET("api/bills/{id}")
    suspend fun billDetail(@Path("id") id: Int): Response<ApiResult<BillDetail>>

    @GET("api/bills/{id}/pdf")
    @Streaming
    suspend fun billPdf(@Path("id") id: Int, @Query("channel") channel: String): Response<ResponseBody>

    /**
     * Width is a required Int query value, and the body is streamed raw like billPdf, so the same
     * read-and-close duty applies.
     */
    @GET("api/bills/{id}/receipt")
    @Streaming
    suspend fun receiptPdf(@Path("id") id: Int, @Query("width") width: Int): Response<ResponseBody>

    @POST("api/bills/{id}/settle")
    suspend fun settle(@Path("id") id: Int, @Body req: SettleRequest): Response<ApiResult<Any>>

    /**
     * Reuses SettleRequest from settle, but sends it by PUT to a separate route on the same bill
     * id.
     */
    @PUT("api/bills/{id}/payment-method")
    suspend fun changePayment(@Path("id") id: Int, @Body req: SettleRequest): Response<ApiResult<Any>>

    @POST("api/bills/{id}/cancel")
    suspend fun cancel(@Path("id") id: Int, @Body req: CancelRequest): Response<ApiResult<Any>>

    @GET("api/customers")
    suspend fun customers(): Response<ApiResult<List<CustomerWithVehicles>>>

    @PUT("api/customers/{id}")
    suspend fun updateCustomer(@Path("id") id: Int, @Body req: UpdateCustomerRequest): Response<ApiResult<Any>>

    /**
     * Retrofit URL-encodes the plate as one path segment, so spaces or slashes in it are escaped
     * instead of changing the route.
     */
    @GET("api/vehicles/history/{plate}")
    suspend fun vehicleHistory(@Path("plate") plate: String): Response<ApiResult<VehicleHistory>>

    @GET("api/vehicles/search")
    suspend fun searchVehicles(@Query("q") q: String): Response<ApiResult<List<VehicleSearchItem>>>

    @GET("api/vehicles/{vehicleId}/default-charges")
    suspend fun defaultCharges(@Path("vehicleId") vehicleId: Int): Response<ApiResult<DefaultChargesResponse>>

    @GET("api/vehicles/registry/{plate}")
    suspend fun vehicleRegistry(@Path("plate") plate: String): Response<ApiResult<VehicleRegistry>>

    @POST("api/services/create")
    suspend fun createService(@Body req: CreateServiceRequest): Response<ApiResult<CreateServiceResponse>>

    @POST("api/vehicles/register")
    suspend fun registerVehicle(@Body req: RegisterVehicleRequest): Response<ApiResult<RegisterVehicleResponse>>

    /**
     * The date strings are sent exactly as given, and any null argument is dropped from the query
     * like in billList.
     */
    @GET("api/mis")
    suspend fun mis(
        @Query("period") period: String? = null,
        @Query("fromDate") fromDate: String? = null,
        @Query("toDate") toDate: String? = null
    ): Response<ApiResult<MisReport>>

    // ── Scan ────────────────────────────────────────────────────────────────────
    @GET("api/scan/status")
    suspend fun scanStatus(): Response<ApiResult<ScanStatus>>

    /**
     * Both scan calls answer with the updated ScanStatus, so a caller can refresh its state
     * without another scanStatus request.
     */
    @PUT("api/scan/enable")
    suspend fun scanEnable(@Body req: ScanEnableRequest): Response<ApiResult<ScanStatus>>

    @POST("api/scan/consume")
    suspend fun scanConsume(): Response<ApiResult<ScanStatus>>

    // ── Shop settings: profile, bill format, UPI, GST, logo ─────────────────────
    @GET("api/settings/profile")
    suspend fun getProfile(): Response<ApiResult<ShopProfile>>

    /**
     * Sends back the same ShopProfile type that getProfile returns, so an edited copy of the
     * fetched object can be posted as it is.
     */
    @PUT("api/settings/profile")
    suspend fun updateProfile(@Body req: ShopProfile): Response<ApiResult<Any>>

    @GET("api/settings/bill-format")
    suspend fun billFormat(): Response<ApiResult<BillFormatResponse>>

    @PUT("api/settings/bill-format")
    suspend fun setBillFormat(@Body req: SetBillFormatRequest): Response<ApiResult<BillFormatResponse>>

    @GET("api/settings/upi")
    suspend fun getUpi(): Response<ApiResult<UpiConfig>>

    @GET("api/settings/gst")
    suspend fun getGst(): Response<ApiResult<GstSettings>>

    @PUT("api/settings/gst")
    suspend fun setGst(@Body req: GstSettings): Response<ApiResult<Any>>

    @GET("api/settings/logo-url")
    suspend fun logoUrl(): Response<ApiResult<LogoUrlResponse>>

    @Multipart
    @POST("api/settings/logo")
    suspend fun uploadLogo(@Part file: MultipartBody.Part): Response<ApiResult<LogoUrlResponse>>

    /**
     * Deleting returns untyped data; callers wanting the current URL afterwards would call logoUrl
     * again.
     */
    @DELETE("api/settings/logo")
    suspend fun deleteLogo(): Response<ApiResult<Any>>
}
