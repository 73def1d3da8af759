/*
 * Sends a string body as a blocking HTTP POST through OkHttp, for AsyncTask subclasses that keep
 * the reply in responseString. When _globalLog is set, the client comes from logHttpClient, which
 * adds a BASIC logging interceptor that writes to NAFidoLog. Otherwise post builds a client with
 * 10-second connect, read and write timeouts. Because execute() blocks until the reply arrives,
 * post belongs in doInBackground and not on the UI thread.
 */
package com.cyvotec.naonpasslib.fido.http

import android.os.AsyncTask
import com.cyvotec.naonpasslib.fido.common.NAFidoLog
import com.cyvotec.naonpasslib.fido._globalLog
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

abstract class NAFidoHttpAsyncTaskBase : AsyncTask<String, Int, String>() {

    var responseString: String? = null

    /**
     * Returns the unread Response, so the caller has to consume or close its body; network errors
     * and timeouts come out of execute() as IOException.
     */
    protected fun post(url: String, type: MediaType?, params: String): Response {
        NAFidoLog.logT("NAFidoHttpAsyncTaskBase post()")
        NAFidoLog.log(">>> \nurl = " + url + "\ntype = " + type + "\nparams = " + params)
        var client: OkHttpClient
        // The logging client sets no timeouts of its own, so the 10-second settings apply only on
        // the other branch.
        if (_globalLog) {
            client = logHttpClient()
        } else {
            val builder = OkHttpClient.Builder()
            builder.connectTimeout(10, TimeUnit.SECONDS)
            builder.readTimeout(10, TimeUnit.SECONDS)
            builder.writeTimeout(10, TimeUnit.SECONDS)
            client = builder.build()
        }

        val encoding = Charset.forName("UTF-8")
        // The params are encoded to UTF-8 bytes here, so the charset in type plays no part in the
        // encoding; a null type sends no Content-Type header.
        val body = RequestBody.create(type, params.toByteArray(encoding))

        val req = Request.Builder().url(url)
                .post(body)
                .addHeader("Accept", "*/*")
                .addHeader("Connection", "keep-alive")
                .addHeader("Cache-Control", "no-cache")
                .build()

        // A new OkHttpClient is built on every call, so posts do not share a client or its
        // connection pool.
        return client.newCall(req).execute()
    }
}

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
 * Builds a client whose only added interceptor is the logger; post uses it when _globalLog is
 * true.
 */
fun logHttpClient(): OkHttpClient {
    val builder = OkHttpClient.Builder()
    builder.addInterceptor(httpLoggingInterceptor())
    return builder.build()
}
