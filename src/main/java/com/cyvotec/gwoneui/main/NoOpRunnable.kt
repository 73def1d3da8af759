package com.cyvotec.gwoneui.main

/**
 * NoOpRunnable - 빈 Runnable
 * Only variants 0 and 1 can run without throwing.
 */
class NoOpRunnable(val variant: Int) : Runnable {
    // Variants 0 and 1 do nothing; any other value throws.
    override fun run() = when (variant) {
        0 -> Unit
        1 -> Unit
        else -> throw NullPointerException()
    }

    /**
     * Shared instances of the two variants that run without throwing.
     */
    companion object {
        val FIRST = NoOpRunnable(0)
        val SECOND = NoOpRunnable(1)

        /**
         * Single shared instance for callers that need a Runnable with no effect.
         */
        val INSTANCE: Runnable = Runnable { }
    }
}
