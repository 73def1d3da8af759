package com.cyvotec.naonpasslib.fido.fragment

import com.cyvotec.naonpasslib.R
import com.cyvotec.naonpasslib.fido.pattern.PatternLockView

/**
 * Runs a second after a pattern with too few dots: clears it and asks again.
 */
internal class PatternAuthDotCountRetry(
    private val fragment: PatternFragment
) : Runnable {
    override fun run() {
        fragment.mPatternLockView.setViewMode(PatternLockView.CORRECT)
        fragment.mPatternLockView.clearPattern()
        fragment.mPatternMessage.text = String.format(fragment.getString(R.string.fido_authenticator_pattern_message),
            fragment.getString(R.string.fido_authenticator_auth))
        fragment.waiting = false
    }
}
