/*
 * Runnable that reports one of two FIDO cancel-popup outcomes to the completion callback of the
 * NAMainViewController given as target. The kind set at construction picks the branch: 0 resets
 * the FIDO selection to ID/password mode before reporting, and 1 only reports.
 */
package com.cyvotec.gwoneui.main;

import com.cyvotec.gwoneui.datastore.ConstDefine;
import com.cyvotec.gwoneui.datastore.FidoCallbackResult;
import com.cyvotec.gwoneui.datastore.NAProperties;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class FidoCancelTask implements Runnable {
    public final Object target;
    public final int kind;

    public FidoCancelTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                NAProperties.getShared();
                NAProperties.setFidoSelectInit(ConstDefine.FidoMode.ID_PW);
                Function2<FidoCallbackResult, Map<String, String>, Unit> completion = ((NAMainViewController) this.target).getCompletion();
                // With no completion set, the outcome is dropped silently; the second argument is
                // always null.
                if (completion != null)
                    completion.invoke(FidoCallbackResult.cancelPopupOkBtnAndGotoMain, null);
                break;
            }
            case 1: {
                Function2<FidoCallbackResult, Map<String, String>, Unit> completion = ((NAMainViewController) this.target).getCompletion();
                if (completion != null)
                    completion.invoke(FidoCallbackResult.cancelPopupCancelBtnAndGotoMain, null);
                break;
            }
            default:
                // Any kind other than 0 or 1 throws a NullPointerException, since that is what
                // throw null raises.
                throw null;
        }
    }
}
