/*
 * Logs out from the server for the stored gwDomain and clears the local session, but only when the
 * code is "1" or "2"; any other code does nothing.
 */
package com.cyvotec.gwoneui.main

import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.helper.SessionManager
import com.cyvotec.gwoneui.http.ServerApi

internal class LogoutOnCodeRunnable(private val code: String, private val controller: NAMainViewController, params: Map<String, String>?)
    : Runnable {
    override fun run() {
        if (code == "1" || code == "2") {
            ServerApi.logout(NAProperties.gwDomain, null)
            SessionManager.clearSession(controller, true)
        }
    }
}
