/*
 * Handles the two FIDO cancel popup buttons by passing a result that names the pressed button to
 * the controller's completion, if one is set. Index 0 first sets the stored FIDO selection to
 * ID/password mode, index 1 only reports, and other indexes throw.
 */
package com.cyvotec.gwoneui.main

import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.FidoCallbackResult
import com.cyvotec.gwoneui.datastore.NAProperties

internal class FidoResultCallback(private val index: Int, private val parent: FidoAuthRunnable): Runnable {
    override fun run() {
        when (index) {
            0 -> {
                NAProperties.shared.fidoSelectInit = ConstDefine.FidoMode.ID_PW
                parent.controller.completion?.invoke(FidoCallbackResult.cancelPopupOkBtnAndGotoMain, null)
            }
            1 -> {
                parent.controller.completion?.invoke(FidoCallbackResult.cancelPopupCancelBtnAndGotoMain, null)
            }
            else -> throw NullPointerException()
        }
    }
}
