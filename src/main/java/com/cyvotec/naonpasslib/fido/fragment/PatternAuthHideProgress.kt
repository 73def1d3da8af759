/*
 * Wraps a PatternFragment so that invoking it hides the fragment's progress view.
 */
package com.cyvotec.naonpasslib.fido.fragment

internal class PatternAuthHideProgress(
    private val fragment: PatternFragment
): () -> Unit {
    override operator fun invoke()
    {
        fragment.hideProgress()
    }
}
