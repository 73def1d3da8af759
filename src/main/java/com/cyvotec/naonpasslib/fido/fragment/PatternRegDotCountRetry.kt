package com.cyvotec.naonpasslib.fido.fragment

import com.cyvotec.naonpasslib.R
import com.cyvotec.naonpasslib.fido.pattern.PatternLockView

/**
 * Runs a second after a pattern with too few dots: clears it and asks again.
 */
internal class PatternRegDotCountRetry(
    private val fragment: PatternFragment
) : Runnable {
    override fun run() {
        fragment.mPatternLockView.setViewMode(PatternLockView.CORRECT)
        fragment.mPatternLockView.clearPattern()
        // After the first drawing was taken, the repeat drawing is asked for again.
        fragment.mPatternMessage.text = if (fragment.patternCheck > 0) fragment.getText(R.string.fido_authenticator_pattern_message1)
            else String.format(fragment.getString(R.string.fido_authenticator_pattern_message), fragment.getString(R.string.fido_authenticator_reg))
        fragment.waiting = false
    }
}
