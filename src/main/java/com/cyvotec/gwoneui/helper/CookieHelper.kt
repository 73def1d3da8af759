/*
 * Builds the cookie string for a URL. It prefers the stored session id and access token, and
 * otherwise reads WebView's CookieManager; the result is never null.
 */
package com.cyvotec.gwoneui.helper

import android.text.TextUtils
import android.webkit.CookieManager
import com.cyvotec.gwoneui.datastore.NAProperties

object CookieHelper {
    // URL cookie 얻기
    @JvmStatic
    fun getCookies(url: String): String {
        writeLog(31, "AccessTokenManager getCookies()")
        writeLog(31, ">>> url = $url")

        var cookies : String? = ""

        if (NAProperties.useAccesstoken) {
            // When either value is set, both are joined by a semicolon: "a" and "" give "a;".
            // Because that string is never empty, CookieManager is not consulted.
            if (!TextUtils.isEmpty(NAProperties.JSESSOINID) || !TextUtils.isEmpty(NAProperties.accessToken)) {
                // sessionId + accessToken값을 전달한다.
                cookies =
                    NAProperties.JSESSOINID + ";" + NAProperties.accessToken

                writeLog(31, ">>> cookies = ***")

                if (!TextUtils.isEmpty(cookies)) {
                    return cookies
                }
            }
        }

        // The elvis turns CookieManager's null, returned when there are no cookies, into an empty
        // string.
        cookies = CookieManager.getInstance().getCookie(url) ?: ""
        writeLog(31, ">>> CookieManager cookies = ***")

        if (!TextUtils.isEmpty(cookies)) {
            return cookies
        }

        return if (TextUtils.isEmpty(cookies)) "" else cookies
    }

    /**
     * SessionManager.LogoutCallback implements this, and ValueCallbackAdapter calls it once cookie
     * removal reports back.
     */
    interface Callback {
        fun onComplete()
    }
}
