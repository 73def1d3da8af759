package com.cyvotec.naonpasslib.fido.http

import com.cyvotec.naonpasslib.fido.NAAppPassManager
import com.cyvotec.naonpasslib.fido.gson.response.BaseResponse

/**
 * Receives the replies NAFidoHttpOpenAPIManager gets, on the main thread. command is the
 * Operation code of the request; result is the caller's listener handed through.
 */
interface HttpConnectionListener {
    fun onHttpRequestSuccess(responseInfo: ResponseInfo, command: Int, baseResponse: BaseResponse, result: NAAppPassManager.NAAppPassResult?)

    fun onHttpRequestSuccess(responseInfo: ResponseInfo, result: NAAppPassManager.NAAppPassAuthenticatorResult?)

    fun onHttpRequestError(responseInfo: ResponseInfo, command: Int, baseResponse: BaseResponse, result: NAAppPassManager.NAAppPassResult?)

    fun onHttpRequestError(responseInfo: ResponseInfo, result: NAAppPassManager.NAAppPassAuthenticatorResult?)
}
