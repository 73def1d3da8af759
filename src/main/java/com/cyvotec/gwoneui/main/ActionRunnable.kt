/*
 * Runnable that, when run, asks the owning LoginFragment to show its login settings.
 */
package com.cyvotec.gwoneui.main

internal class ActionRunnable(
        private val owner: LoginFragment
) : Runnable {
    override fun run() {
        owner.showLoginSettings()
    }
}
