package com.cyvotec.gwoneui.http

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

internal object HttpClientFactory {

    @JvmStatic
    fun createClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
        val logger = HttpLogger()
        val logging = HttpLoggingInterceptor(logger)
        // BASIC logs only request and response lines for every call on this client.
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC)
        builder.addInterceptor(logging)
        return builder.build()
    }
}
