package com.cyvotec.naonpasslib.fido.fragment

/**
 * Wraps showProgress as a () -> Unit; keeps a strong reference to the fragment.
 */
internal class PatternRegShowProgress(
    private val fragment: PatternFragment
): () -> Unit {
    override operator fun invoke()
    {
        fragment.showProgress()
    }
}
