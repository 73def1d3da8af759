/*
 * Takes the result of a JavaScript evaluation, which may be null, and passes it to the given
 * view's updateLoadingState.
 */
package com.cyvotec.gwoneui.browser

import android.webkit.ValueCallback
import com.cyvotec.gwoneui.webkit.NAWebKitView

class JavascriptVersionCallback(private val webKitView:NAWebKitView) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        webKitView.updateLoadingState(value)
    }
}
