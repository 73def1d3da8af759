package com.cyvotec.naonpasslib.fido.fragment

import com.cyvotec.naonpasslib.fido.datastore.FIDO_AUTHENTICATOR

/**
 * Runs a second after the new pattern was drawn twice alike: registers it.
 */
internal class PatternRegSuccessDelay(
    private val fragment: PatternFragment,
    private val authenticator: FIDO_AUTHENTICATOR
) : Runnable {
    override fun run() {
        check(fragment, PatternRegShowProgress(fragment), PatternRegHideProgress(fragment), 0, authenticator)
        fragment.waiting = false
    }
}
