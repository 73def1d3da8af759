/*
 * Shows the controller's FIDO cancel popup, wiring its two buttons to FidoResultCallback indexes 0
 * and 1.
 */
package com.cyvotec.gwoneui.main

internal class FidoAuthRunnable(val controller: NAMainViewController) : Runnable {
    override fun run() {
        controller.showFidoCancelPopup(
            FidoResultCallback(0, this),
            FidoResultCallback(1, this)
        )
    }
}
