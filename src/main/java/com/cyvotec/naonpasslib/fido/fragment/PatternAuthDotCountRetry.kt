package com.cyvotec.naonpasslib.fido.fragment

import com.cyvotec.naonpasslib.R

/**
 * Runs a second after a pattern with too few dots: clears it and asks again.
 */
internal class PatternAuthDotCountRetry(
    private val fragment: PatternFragment
) : Runnable {
    override fun run() {
        fragment.mPatternLockView.setViewMode(0)
        fragment.mPatternLockView.clearPattern()
        fragment.mPatternMessage.text = String.format(fragment.getString(R.string.fido_authenticator_pattern_message),
            fragment.getString(R.string.fido_authenticator_auth))
        fragment.waiting = false
    }
}
