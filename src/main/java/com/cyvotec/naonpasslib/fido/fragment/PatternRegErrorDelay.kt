package com.cyvotec.naonpasslib.fido.fragment

/**
 * Runs a second after a pattern that did not match: clears it for another try, keeping the message
 * with the count of failures.
 */
internal class PatternRegErrorDelay(
    private val fragment: PatternFragment
) : Runnable {
    override fun run() {
        fragment.mPatternLockView.setViewMode(0)
        fragment.mPatternLockView.clearPattern()
        fragment.waiting = false
    }
}
