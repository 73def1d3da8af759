package com.cyvotec.gwoneui.http

/**
 * onPostExecute calls exactly one of these per task, chosen by the result tag.
 */
interface ResultListener {
    /**
     * http 결과가 성공적일때
     */
    fun onSuccess(response: ServerResponseInfo)

    /**
     * http 결과가 에러일때
     */
    fun onError(response: ServerResponseInfo)

    /**
     * 응답이 실패했을 때
     */
    fun onFail(response: ServerResponseInfo)

}
