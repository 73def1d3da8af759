/*
 * Runs one of the two buttons of the popup that FidoLoginResultHandler shows when authentication
 * fails after registration; it reaches the main controller through the handler's
 * FidoRegistrationResult and reports a cancel result through its completion.
 */
package com.cyvotec.gwoneui.main

import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.FidoCallbackResult
import com.cyvotec.gwoneui.datastore.NAProperties

// Variant 0 is the popup's OK button, variant 1 its cancel button.
class FidoNestedCancelPopupRunnable(val variant: Int, val owner: Any) : Runnable {
    override fun run() {
        when (variant) {
            0 -> {
                // Only OK resets the stored FIDO selection to ID_PW before reporting.
                NAProperties.shared.fidoSelectInit = ConstDefine.FidoMode.ID_PW
                // owner must be a FidoLoginResultHandler or this cast throws.
                val completion = (owner as FidoLoginResultHandler).registrationResult.controller.completion
                if (completion != null) {
                    completion.invoke(FidoCallbackResult.cancelPopupOkBtnAndGotoMain, null)
                }
                return
            }
            1 -> {
                val completion = (owner as FidoLoginResultHandler).registrationResult.controller.completion
                if (completion != null) {
                    completion.invoke(FidoCallbackResult.cancelPopupCancelBtnAndGotoMain, null)
                }
                return
            }
            else -> throw NullPointerException()
        }
    }
}
