package com.valnenor.app.data

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.valnenor.app.core.Prefs
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The shop server's Retrofit client. The server is `https://{Prefs.subdomain}.{DOMAIN}/`, or
 * `http://{DOMAIN}/` when DOMAIN carries a port; DOMAIN is "northwind.example" unless the system
 * property `valnenor.domain` says otherwise.
 */
object Network {
    /** DTO properties are camelCase; the wire (and the cache) uses their PascalCase keys. */
    val gson: Gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create()

    /**
     * A single OkHttp client is shared by every Retrofit instance built below.
     */
    private val client = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val token = Prefs.token
            // The token is read on each request, so a login or logout takes effect without a
            // rebuild. A null or blank token sends no Authorization header.
            val req = chain.request()
            chain.proceed(
                if (token.isNullOrBlank()) req
                else req.newBuilder().header("Authorization", "Bearer $token").build()
            )
        }
        .build()

    private var builtFor: String? = null
    private var built: ApiService? = null

    fun baseUrl(): String {
        val domain = System.getProperty("valnenor.domain") ?: "northwind.example"
        return if (domain.contains(":")) "http://$domain/" else "https://${Prefs.subdomain}.$domain/"
    }

    /** Rebuilt whenever the base URL changes (another tenant or domain). */
    val api: ApiService
        @Synchronized get() {
            val url = baseUrl()
            // The cached instance is reused only while the URL is unchanged; a new subdomain
            // builds a new one.
            built?.let { if (url == builtFor) return it }
            return Retrofit.Builder()
                .baseUrl(url)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(ApiService::class.java)
                .also { built = it; builtFor = url }
        }

    /** The error envelope's Error text of a non-2xx reply, else a message with the HTTP code. */
    fun errMsg(resp: Response<*>): String {
        val msg = try {
            // A body that is empty or not the envelope falls through to the HTTP-code message.
            resp.errorBody()?.string()?.let { gson.fromJson(it, ApiResult::class.java)?.error }
        } catch (_: Exception) { null }
        return if (msg.isNullOrBlank()) "Server error (HTTP ${resp.code()})" else msg
    }
}
