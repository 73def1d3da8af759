/*
 * Lets a WebView ValueCallback trigger CookieHelper.Callback, ignoring the value received.
 */
package com.cyvotec.gwoneui.helper

import android.webkit.ValueCallback

internal class ValueCallbackAdapter<T>(private val callback: CookieHelper.Callback?): ValueCallback<T> {
    override fun onReceiveValue(value: T) {
        callback?.onComplete()
    }
}
