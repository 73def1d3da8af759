/*
 * Forwards onFail to onError, so subclasses need to implement only onSuccess and onError.
 */
package com.cyvotec.gwoneui.http

abstract class ResultListenerAdapter : ResultListener {

    override fun onFail(responseInfo: ServerResponseInfo) {
        onError(responseInfo)
    }
}
