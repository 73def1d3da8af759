package com.cyvotec.gwoneui.main

/**
 * NoOpRunnable - 빈 Runnable
 */
internal object NoOpRunnable : Runnable {
    /**
     * Single shared instance for callers that need a Runnable with no effect.
     */
    override fun run() {}
}
