/*
 * Forwards focus changes of the login edit texts to LoginFragment: index 0 to the ID handler, 1 to
 * the password handler; other indexes throw.
 */
package com.cyvotec.gwoneui.main

import com.cyvotec.gwoneui.components.CEditText

class EditTextListener(private val index: Int, private val parent: LoginFragment): CEditText.FocusListener {
    override fun onFocusChanged(editText: CEditText, isFocus: Boolean) {
        when (index) {
            0 -> parent.onLoginIdFocusChange(editText, isFocus)
            1 -> parent.onLoginPwFocusChange(editText, isFocus)
            else -> throw NullPointerException()
        }
    }
}
