package com.cyvotec.naonpasslib.fido.fragment

import com.cyvotec.naonpasslib.fido.datastore.FIDO_AUTHENTICATOR

/**
 * Runs a second after the pattern matched: authenticates or deregisters with it.
 */
internal class PatternAuthSuccessDelay(
    private val fragment: PatternFragment
) : Runnable {
    override fun run() {
        check(fragment, PatternAuthShowProgress(fragment), PatternAuthHideProgress(fragment),
            fragment.viewModel.type.value ?: 1, FIDO_AUTHENTICATOR.PATTERN)
        fragment.waiting = false
    }
}
