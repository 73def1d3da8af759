package com.cyvotec.gwoneui.datastore

/**
 * The result a FIDO flow reports to its completion. Callers dispatch on the ordinal
 * (1, 4, 6 go to the main screen, 3 and 9 log in with the token and keyID, 8 keeps the login):
 * keep the order.
 */
enum class FidoCallbackResult {
    error,                              // 0
    notRegPersonalEmailAndGotoMain,     // 1
    regSuccess,                         // 2
    regSuccessAndLogin,                 // 3
    cancelPopupOkBtnAndGotoMain,        // 4
    pcAuthFail,                         // 5
    cancelPopupCancelBtnAndGotoMain,    // 6
    pcAuthCancel,                       // 7
    regRequriedCancelAndKeepLogin,      // 8
    pcAuthSuccessAndLogin               // 9
}
