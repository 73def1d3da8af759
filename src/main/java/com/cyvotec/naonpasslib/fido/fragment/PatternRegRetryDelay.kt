package com.cyvotec.naonpasslib.fido.fragment

/**
 * Runs a second after the first drawing of a new pattern: clears it for the repeat drawing, keeping
 * the message that asks for it.
 */
internal class PatternRegRetryDelay(
    private val fragment: PatternFragment
) : Runnable {
    override fun run() {
        fragment.mPatternLockView.setViewMode(0)
        fragment.mPatternLockView.clearPattern()
        fragment.waiting = false
    }
}
