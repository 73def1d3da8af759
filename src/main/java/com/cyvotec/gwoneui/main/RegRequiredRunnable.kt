/*
 * Runs one of two actions for a RegRequiredHandler owner: variant 0 opens showBioPersonalAuthView
 * when meCertRequiredYN is set and otherwise proceeds to the main screen, while variant 1 reports
 * regRequriedCancelAndKeepLogin through the controller's completion.
 */
package com.cyvotec.gwoneui.main

import com.cyvotec.gwoneui.datastore.FidoCallbackResult
import com.cyvotec.gwoneui.datastore.NAProperties

class RegRequiredRunnable(val variant: Int, val owner: Any) : Runnable {
    override fun run() {
        when (variant) {
            0 -> {
                // owner must be a RegRequiredHandler or the cast throws.
                if (NAProperties.shared.meCertRequiredYN) {
                    (owner as RegRequiredHandler).controller.showBioPersonalAuthView()
                } else {
                    (owner as RegRequiredHandler).controller.proceedToMain()
                }
            }
            1 -> {
                val completion = (owner as RegRequiredHandler).controller.completion
                if (completion != null) {
                    completion.invoke(FidoCallbackResult.regRequriedCancelAndKeepLogin, null)
                }
            }
            else -> throw NullPointerException()
        }
    }
}
