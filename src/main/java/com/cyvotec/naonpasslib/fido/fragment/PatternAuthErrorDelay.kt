package com.cyvotec.naonpasslib.fido.fragment

import com.cyvotec.naonpasslib.fido.pattern.PatternLockView

/**
 * Runs a second after a drawing that needs another one (a pattern that did not match, or the first
 * drawing of a new pattern): clears it, keeping the message shown. PatternRegErrorDelay and
 * PatternRegRetryDelay are this step too.
 */
internal class PatternAuthErrorDelay(
    private val fragment: PatternFragment
) : Runnable {
    override fun run() {
        fragment.mPatternLockView.setViewMode(PatternLockView.CORRECT)
        fragment.mPatternLockView.clearPattern()
        fragment.waiting = false
    }
}
