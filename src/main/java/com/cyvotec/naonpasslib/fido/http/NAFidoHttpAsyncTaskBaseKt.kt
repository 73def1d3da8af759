@file:JvmName("NAFidoHttpAsyncTaskBaseKt")

package com.cyvotec.naonpasslib.fido.http

import com.cyvotec.naonpasslib.fido.common.NAFidoLog
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Level.BASIC passes only the request and response lines to NAFidoLog, each line prefixed with
 * "#http".
 */
private fun httpLoggingInterceptor(): HttpLoggingInterceptor {
    val interceptor = HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
        override fun log(message: String) {
            NAFidoLog.log("#http\t$message")
        }
    })
    interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC)
    return interceptor
}

/**
 * Builds a new client on each call, adding only the logging interceptor.
 */
fun logHttpClient(): OkHttpClient {
    val builder = OkHttpClient.Builder()
    builder.addInterceptor(httpLoggingInterceptor())
    return builder.build()
}
