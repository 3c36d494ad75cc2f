package com.renbelio.ottpro.data.remote

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object StudioTonnyRetrofitClientLiveCode {
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** A service on the list server [dns], which may be given with or without its final slash. */
    fun <T> createService(service: Class<T>, dns: String): T =
        Retrofit.Builder()
            .baseUrl(dns.trimEnd('/') + "/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(service)
}
