/*
 * Callback that takes an ID list, ignores it, and triggers the owner's auto-login.
 */
package com.cyvotec.gwoneui.main

internal class RefreshLambda(
        private val owner: LoginFragment
) : (ArrayList<String>) -> Unit {

    override fun invoke(ids: ArrayList<String>) {
        owner.processAutoLogin()
    }
}
