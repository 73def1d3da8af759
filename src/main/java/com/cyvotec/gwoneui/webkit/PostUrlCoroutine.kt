/*
 * Runs the POST on the IO dispatcher and stores the results in the loader's fields, which run()
 * reads only after load() returns. It then shows the body in the WebView, using the request URL as
 * the base. The body is sent as form-urlencoded unless the caller's Content-Type header mentions
 * application/json.
 */
package com.cyvotec.gwoneui.webkit

import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.helper.CookieHelper
import com.cyvotec.gwoneui.helper.writeLog
import com.cyvotec.gwoneui.http.HttpClientFactory
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.net.SocketTimeoutException
import java.nio.charset.Charset

/**
 * Sends the POST through OkHttp with app cookies and shows the response in the WebView. If that
 * fails other than by cancellation or a timeout, it falls back to WebView.postUrl.
 */
internal class PostUrlCoroutine(
    private val webView: NAWebView,
    private val headers: HashMap<String, String>,
    private val postData: String,
    private val url: String
) {
    /**
     * The fields keep their defaults until load() completes. load() throws on network failure, and
     * the caller handles that.
     */
    class PostUrlResponseLoader(
        private val client: OkHttpClient,
        private val requestBuilder: Request.Builder
    ) {
        var responseText: String = ""
        var contentType: String = "text/html"
        var charsetName: String = "UTF-8"
        fun load() {
            // execute() blocks until the response arrives, which is why run() calls load() inside
            // the IO dispatcher.
            val response = client.newCall(requestBuilder.build()).execute()
            val type = response.body?.contentType()
            responseText = response.body?.string().orEmpty()
            // For "text/html; charset=EUC-KR" this gives contentType "text/html" and a charset of
            // EUC-KR. When the charset parameter is missing, it falls back to UTF-8.
            contentType = type?.toString()?.split(";")?.get(0) ?: "text/html"
            charsetName = type?.charset(Charset.forName("UTF-8"))?.toString() ?: "UTF-8"
        }
    }
    suspend fun run() {
        var contentType = "application/x-www-form-urlencoded".toMediaType()
        // Any Content-Type value other than JSON keeps the body as form-urlencoded.
        headers["Content-Type"]?.let{ contentHeader ->
            if (contentHeader.contains("application/json")) {
                contentType = "application/json".toMediaType()
            }
        }
        val cookie = CookieHelper.getCookies(ConstDefine.mobileDomain)
        val postDataBody = if (postData.isEmpty()) {
            "".toRequestBody(contentType)
        } else {
            val linebreak = Charset.forName("UTF-8")
            val params = postData.toByteArray(charset = linebreak)
            params.toRequestBody(contentType, 0, params.size)
        }

        writeLog( type = 31, value = "type = $contentType")
        writeLog(type = 31, value ="cookie = ***")

        val client = HttpClientFactory.createClient()

        val requestBuilder = Request.Builder()
        requestBuilder.url(url.trim())
        requestBuilder.post(postDataBody)
        // header() replaces earlier values, while addHeader() below appends. A caller-supplied
        // Cookie or User-Agent is therefore sent in addition to these values.
        requestBuilder.header("Cookie", cookie)
        requestBuilder.header("User-Agent", ConstDefine.webviewUserAgent)

        for ((key, value) in headers) {
            writeLog(type = 31,value = "add key = $key, value = ***")
            requestBuilder.addHeader(key, value)
        }

        val loader = PostUrlResponseLoader(client, requestBuilder)
        try {
            // Only the blocking load moves to IO. loadDataWithBaseURL then runs back in the
            // caller's context.
            withContext(Dispatchers.IO) {
                loader.load()
            }
            webView.loadDataWithBaseURL(
                url,
                loader.responseText,
                loader.contentType,
                loader.charsetName,
                null
            )
        } catch (e: Exception) {
            // Cancellation is rethrown so that coroutine cancellation propagates instead of
            // triggering the postUrl fallback. A timeout is logged with no fallback.
            if (e is CancellationException) throw e
            writeLog(type = 31, value = e.toString())
            // 실패 시 fallback: 기존 WebView.postUrl
            if (e !is SocketTimeoutException) webView.postUrl(url, postData.toByteArray())
        }
    }
}
