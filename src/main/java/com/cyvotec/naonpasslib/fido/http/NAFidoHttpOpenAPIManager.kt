/*
 * Posts each FIDO request as JSON on a background task, then in onPostExecute turns the reply into
 * a ResponseInfo and a parsed response object for the HttpConnectionListener. The public methods
 * differ only in the response class Gson fills and the caller result they carry. Each request gets
 * its own Task and ResponseInfo, so requests share no state. Transport failures, unreadable bodies
 * and non-success codes all reach onHttpRequestError.
 */
package com.cyvotec.naonpasslib.fido.http

import com.cyvotec.naonpasslib.fido.NAAppPassManager
import com.cyvotec.naonpasslib.fido.common.NAFidoLog
import com.cyvotec.naonpasslib.fido.datastore.FidoError
import com.cyvotec.naonpasslib.fido.gson.response.BaseResponse
import com.cyvotec.naonpasslib.fido.gson.response.ResponseAuthResp
import com.cyvotec.naonpasslib.fido.gson.response.ResponseAuthenticators
import com.cyvotec.naonpasslib.fido.gson.response.ResponseFacetIDs
import com.cyvotec.naonpasslib.fido.gson.response.ResponseRegAndAuth
import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaTypeOrNull

/**
 * Posts the FIDO requests (JSON) to the groupware OpenAPI and hands each reply, parsed into its
 * response class, to the listener. A reply counts as success with HTTP 200 and resultCode
 * "0x0000"; otherwise its resultCode becomes the FidoError.
 */
class NAFidoHttpOpenAPIManager {

    /**
     * Parsed as ResponseRegAndAuth so the reply's token is copied into ResponseInfo; no caller
     * result is carried.
     */
    fun requtestReg(command: Int, url: String, body: String, listener: HttpConnectionListener) {
        request(command, url, body, ResponseRegAndAuth::class.java, listener, null, null, false)
    }

    /**
     * Only the resultCode is needed here, so the plain BaseResponse is parsed; the caller's result
     * passes through to the listener.
     */
    fun requtestRegResponse(command: Int, url: String, body: String, listener: HttpConnectionListener, result: NAAppPassManager.NAAppPassResult?) {
        request(command, url, body, BaseResponse::class.java, listener, result, null, false)
    }

    fun requtestAuth(command: Int, url: String, body: String, listener: HttpConnectionListener) {
        request(command, url, body, ResponseRegAndAuth::class.java, listener, null, null, false)
    }

    fun requtestAuthResponse(command: Int, url: String, body: String, listener: HttpConnectionListener, result: NAAppPassManager.NAAppPassResult?) {
        request(command, url, body, ResponseAuthResp::class.java, listener, result, null, false)
    }

    fun requtestDeReg(command: Int, url: String, body: String, listener: HttpConnectionListener, result: NAAppPassManager.NAAppPassResult?) {
        request(command, url, body, BaseResponse::class.java, listener, result, null, false)
    }

    fun requtestFacetIDLists(command: Int, url: String, body: String, listener: HttpConnectionListener) {
        request(command, url, body, ResponseFacetIDs::class.java, listener, null, null, false)
    }

    /**
     * The only call with authenticatorList true, so its outcome goes to the listener overloads
     * without a command.
     */
    fun getAuthenticators(command: Int, url: String, body: String, listener: HttpConnectionListener, directResult: NAAppPassManager.NAAppPassAuthenticatorResult?) {
        request(command, url, body, ResponseAuthenticators::class.java, listener, null, directResult, true)
    }

    private fun request(command: Int, url: String, body: String, type: Class<out BaseResponse>, listener: HttpConnectionListener,
                        result: NAAppPassManager.NAAppPassResult?, directResult: NAAppPassManager.NAAppPassAuthenticatorResult?,
                        authenticatorList: Boolean) {
        // execute hands url to doInBackground as params[0] and body as params[1].
        Task(command, type, listener, result, directResult, authenticatorList).execute(url, body)
    }

    @Suppress("DEPRECATION")
    private class Task(
        val command: Int,
        val type: Class<out BaseResponse>,
        val listener: HttpConnectionListener,
        val result: NAAppPassManager.NAAppPassResult?,
        val directResult: NAAppPassManager.NAAppPassAuthenticatorResult?,
        val authenticatorList: Boolean
    ) : NAFidoHttpAsyncTaskBase() {

        private val responseInfo = ResponseInfo()

        override fun doInBackground(vararg params: String): String? {
            try {
                // use closes the response even when reading the body throws, and any exception
                // ends in the catch below.
                post(params[0], "application/json; charset=utf-8".toMediaTypeOrNull(), params[1]).use { response ->
                    responseInfo.statusCode = response.code
                    responseString = response.body?.string()
                }
            } catch (e: Exception) {
                NAFidoLog.log(">>> $e")
                // Marks a transport failure before any reply exists; onPostExecute keeps it
                // because it only sets fidoError when none is set yet.
                responseInfo.fidoError = FidoError.OX9998
            }
            return responseString
        }

        override fun onPostExecute(responseString: String?) {
            NAFidoLog.log(">>> command = $command, status = ${responseInfo.statusCode}, response = $responseString")

            // Gson yields null for a null or empty body and throws on malformed JSON; both fall
            // back to a blank instance of the expected class, whose resultCode is null.
            val response: BaseResponse = try {
                Gson().fromJson(responseString, type) ?: type.newInstance()
            } catch (e: Exception) {
                NAFidoLog.log(">>> $e")
                type.newInstance()
            }
            // Null fields from the server become empty strings or lists, so these ResponseInfo
            // fields stay non-null.
            responseInfo.resultMsg = response.resultMsg ?: ""
            when (response) {
                is ResponseAuthResp -> responseInfo.token = response.token ?: ""
                is ResponseRegAndAuth -> responseInfo.token = response.token ?: ""
                is ResponseAuthenticators -> {
                    responseInfo.authenticators = response.authenticators ?: ArrayList()
                    responseInfo.fidoAAIDs = response.fidoAAIDs ?: ArrayList()
                }
            }

            // Both checks must hold: HTTP 200 with resultCode 0x0000 succeeds, while HTTP 200 with
            // another code, or any other status, fails.
            val success = responseInfo.statusCode == 200 && response.resultCode == FidoError.OX0000.codeText
            if (!success && responseInfo.fidoError == null) {
                // A missing resultCode, as on the blank fallback object, becomes OX9998; otherwise
                // the server's code is looked up with FidoError.parse.
                responseInfo.fidoError = if (response.resultCode == null) FidoError.OX9998 else FidoError.parse(response.resultCode)
            }

            if (authenticatorList) {
                if (success) listener.onHttpRequestSuccess(responseInfo, directResult)
                else listener.onHttpRequestError(responseInfo, directResult)
            } else {
                if (success) listener.onHttpRequestSuccess(responseInfo, command, response, result)
                else listener.onHttpRequestError(responseInfo, command, response, result)
            }
        }
    }
}
