/*
 * Removes every fragment in the browser's webViewList from its child fragment manager in one
 * committed transaction; the list itself keeps its entries.
 */
package com.cyvotec.gwoneui.browser

import com.cyvotec.gwoneui.helper.logDebug
import com.cyvotec.gwoneui.helper.writeLog

internal class RemoveAllViewsRunnable(val fragment: NAWebBrowserView) : Runnable {

    override fun run() {
        writeLog(31, "removeAllView() ")

        val fm = fragment.childFragmentManager
        logDebug("webViewList count = ${fragment.webViewList.size}")
        // 열린 WebView 닫기
        val ft = fm.beginTransaction()
        for (f in fragment.webViewList) {
            logDebug("remove ${f.viewTag}")
            ft.remove(f)
        }
        ft.commit()
    }
}
