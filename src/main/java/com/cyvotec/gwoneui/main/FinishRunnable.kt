/*
 * Closes the login screen's activity: index 0 first opens the app settings screen, index 1 only
 * finishes, and any other index throws.
 */
package com.cyvotec.gwoneui.main

import com.cyvotec.gwoneui.helper.openAppSettings

class FinishRunnable(private val index: Int, private val parent: LoginFragment): Runnable {
    override fun run() {
        when (index) {
            0 -> {
                openAppSettings(parent.viewController)
                parent.viewController.finish()
            }
            1 -> {
                parent.viewController.finish()
            }
            else -> throw NullPointerException()
        }
    }
}
