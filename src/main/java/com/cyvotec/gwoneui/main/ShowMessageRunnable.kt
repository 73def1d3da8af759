package com.cyvotec.gwoneui.main

/**
 * Passes the stored message to showMessage each time it is run.
 */
internal class ShowMessageRunnable(private val message: String) : Runnable {
    override fun run() {
        showMessage(message)
    }
}
