/*
 * Runnable that reports regRequriedCancelAndKeepLogin through the controller's completion
 * callback, with null as the second argument; nothing happens when completion is null.
 */
package com.cyvotec.gwoneui.main

import com.cyvotec.gwoneui.datastore.FidoCallbackResult

/**
 * CancelRegistrationRunnable - cancelRegistrationAndGotoMain
 */
internal class CancelRegistrationRunnable(
        private val controller: NAMainViewController
) : Runnable {
    override fun run() {
        controller.completion?.invoke(FidoCallbackResult.regRequriedCancelAndKeepLogin, null)
    }
}
