/*
 * Runs one of the two buttons of the popup that FidoRegistrationResult shows when registration
 * fails during login, and reports the matching cancel result through the main controller's
 * completion callback.
 */
package com.cyvotec.gwoneui.main

import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.FidoCallbackResult
import com.cyvotec.gwoneui.datastore.NAProperties

// Variant 0 is the popup's OK button, variant 1 its cancel button.
class FidoCancelPopupRunnable(val variant: Int, val owner: Any) : Runnable {
    override fun run() {
        when (variant) {
            0 -> {
                // Only the OK button resets the stored FIDO selection, to ID_PW, before reporting.
                NAProperties.shared.fidoSelectInit = ConstDefine.FidoMode.ID_PW
                // owner must be a FidoRegistrationResult; any other type fails this cast.
                val completion = (owner as FidoRegistrationResult).controller.completion
                if (completion != null) {
                    completion.invoke(FidoCallbackResult.cancelPopupOkBtnAndGotoMain, null)
                }
                return
            }
            1 -> {
                val completion = (owner as FidoRegistrationResult).controller.completion
                if (completion != null) {
                    completion.invoke(FidoCallbackResult.cancelPopupCancelBtnAndGotoMain, null)
                }
                return
            }
            else -> throw NullPointerException()
        }
    }
}
