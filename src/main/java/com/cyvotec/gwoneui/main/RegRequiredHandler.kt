package com.cyvotec.gwoneui.main

/**
 * The company requires a registered authenticator: OK goes on to the registration (through the
 * personal authentication when that is required too), cancel keeps the login screen.
 */
class RegRequiredHandler(val controller: NAMainViewController) {
    fun show() {
        controller.showRegRequiredPopup(RegRequiredRunnable(0, this), RegRequiredRunnable(1, this))
    }
}
