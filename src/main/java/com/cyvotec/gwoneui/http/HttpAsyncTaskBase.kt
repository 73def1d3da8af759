/*
 * Base for AsyncTask-based HTTP calls. Subclasses send a blocking OkHttp request with sendForm,
 * postForm, postBody or get, fill basicResponse or detailResponse from the reply, and return one
 * of the tag strings as the task result. onPostExecute then passes that tag on the UI thread to
 * the ResultListener's onSuccess, onFail or onError. Each send records its final address in
 * requestUrl and builds a new client, which logs requests when dev mode is on.
 */
package com.cyvotec.gwoneui.http

import android.os.AsyncTask
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NAProperties
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

/**
 * The listener may be null, and then onPostExecute reports nothing. The task's background result
 * must be a String, since onPostExecute casts it to one before comparing it with the tags below.
 */
open abstract class HttpAsyncTaskBase(private var listener: ResultListener?) : AsyncTask<String?, Any?, Any?>() {
    lateinit var client: OkHttpClient

    protected val basicResponse: ServerResponseInfo = ServerResponseInfo()
    protected var useDetailResult = false
    protected val detailResponse: PushResponseInfo = PushResponseInfo()
    lateinit var requestUrl: String
    var tag: String? = null
    lateinit var request: Request

    protected val successTag = "SUCCESS"
    protected val failTag = "FAIL"
    protected val errorTag = "ERROR"
    /**
     * Stays FAIL until a subclass sets it.
     */
    protected var resultCode = failTag

    fun sendForm(serverUrl: String?, reqUrl: String, queryString: List<NameValuePair>?, readTimeout: Long = -1, cookie: String? = null): Response {
        var sendUrl = reqUrl
        if (!reqUrl.startsWith("http://") && !reqUrl.startsWith("https://") ) {
            val host = ConstDefine.getDomain(serverUrl ?: "")
            sendUrl = host + sendUrl
        }
        requestUrl = sendUrl

        val strUrl: StringBuffer = StringBuffer(sendUrl);
        var client: OkHttpClient

        if (NAProperties.isDevMode) {
            client = HttpClientFactory.createClient()
        } else {
            // Dev mode ignores readTimeout. Below 2000 ms, including the default -1, OkHttp's
            // default timeouts apply; 5000, for example, sets the connect, read and write timeouts
            // to 5 seconds each.
            if (readTimeout < 2000) {
                client = OkHttpClient()
            } else {
                client = OkHttpClient.Builder()
                    .connectTimeout(readTimeout, TimeUnit.MILLISECONDS)
                    .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(readTimeout, TimeUnit.MILLISECONDS)
                    .build()
            }

        }
        lateinit var request: Request
        val bodyBuilder = FormBody.Builder()

        val build : Request.Builder = Request.Builder().url(sendUrl)
        // With a null list no body is set, so the request goes out as a GET; a non-null list, even
        // an empty one, makes it a form POST.
        if (queryString != null) {
            strUrl.append("?")
            for (param in queryString) {
                bodyBuilder.add(param.getName(), param.getValue())
                strUrl.append(param.getName() + "=" + param.getValue() + "&")
            }
            build.post(bodyBuilder.build())
        }

        build.header("User-Agent", ConstDefine.HTTP_USER_AGENT)
        // The Host header is set only for a non-null, non-empty serverUrl.
        if (serverUrl != null) {
            if (serverUrl.isNotEmpty())
                build.header("Host", serverUrl);
        }
        build.header("Connection", "keep-alive")
        build.header("Cache-Control", "no-cache")
        build.header("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
        // The session's cookies, for a request that acts on the session (logout).
        if (!cookie.isNullOrEmpty()) build.header("Cookie", cookie)
        request = build.build()
        // execute blocks until the reply arrives, so this must run on the task's background
        // thread, not the UI thread.
        val call = client.newCall(request)
        return call.execute()

    }

    /**
     * Like sendForm, but always a form POST: a null list posts an empty form.
     */
    fun postForm(serverUrl: String?, reqUrl: String, queryString: List<NameValuePair>?, readTimeout: Long = -1, cookie: String? = null): Response {
        return sendForm(serverUrl, reqUrl, queryString ?: emptyList(), readTimeout, cookie)
    }

    protected fun postBody(serverUrl: String, reqUrl: String, body: String? = null, mediaType: MediaType?, readTimeout : Long = -1, userAgent : String? = null) : Response {

        var sendUrl = reqUrl
        if (!reqUrl.startsWith("http://") && !reqUrl.startsWith("https://") ) {
            val host = ConstDefine.getDomain(serverUrl)
            sendUrl = host + sendUrl
        }
        requestUrl = sendUrl

        val client: OkHttpClient

        if (NAProperties.isDevMode) {
            client = HttpClientFactory.createClient()
        } else {
            if (readTimeout < 2000) {
                client = OkHttpClient()
            } else {
                client = OkHttpClient.Builder()
                    .connectTimeout(readTimeout, TimeUnit.MILLISECONDS)
                    .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(readTimeout, TimeUnit.MILLISECONDS)
                    .build()
            }
        }

        val build : Request.Builder = Request.Builder().url(sendUrl)

        var requestBody : RequestBody

        // A null or empty body still posts, as a zero-length body of mediaType; otherwise the text
        // is sent as UTF-8 bytes. No Content-Type header is added here, so OkHttp takes it from
        // mediaType.
        if (body == null || body.isEmpty() ) {
            requestBody = "".toRequestBody(mediaType)
        } else {
            val bytes = body.toByteArray(Charset.forName("UTF-8"))
            requestBody = bytes.toRequestBody(mediaType, 0, bytes.size)
        }

        build.post(requestBody)

        build.header("User-Agent", ConstDefine.HTTP_USER_AGENT)
        build.header("Connection", "keep-alive")
        build.header("Cache-Control", "no-cache")
        if (serverUrl.isNotEmpty())
            build.header("Host", serverUrl);

        val request = build.build()
        val call = client.newCall(request)
        return call.execute()
    }

    /**
     * Unlike the post methods, this stores its client and request in the fields, uses
     * ConstDefine.UserAgent, takes the url exactly as given, and applies no timeout, Host header
     * or cookie.
     */
    fun get(url: String) : Response? {
        requestUrl = url
        if (NAProperties.isDevMode) {
            client = HttpClientFactory.createClient()
        } else {
            client = OkHttpClient()
        }

        val build : Request.Builder = Request.Builder().url(url)
        build.header("User-Agent", ConstDefine.UserAgent)
        build.header("Connection", "keep-alive")
        build.header("Cache-Control", "no-cache")
        build.header("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
        request = build.build()
        val call = client.newCall(request)
        return call.execute()
    }

    /**
     * Runs on the UI thread. "SUCCESS" calls onSuccess, "FAIL" calls onFail, and any other string
     * calls onError, each with the same response object.
     */
    override fun onPostExecute(state: Any?) {
        val temp = state as String
        // After useDetailResult is set, the callback receives the PushResponseInfo instance
        // instead of the basic one.
        val useResult = (if (useDetailResult) detailResponse else basicResponse)
        if (null != listener) {
            if (temp == successTag) {
                listener!!.onSuccess(useResult)
            } else if (temp == failTag) {
                listener!!.onFail(useResult)
            } else {
                listener!!.onError(useResult)
            }
        }
    }
}
