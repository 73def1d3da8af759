package com.cyvotec.naonpasslib.fido

/**
 * The groupware login settings saved beside a registered authenticator, offered again in the
 * account picker. aaID is filled in from the storage key when the list is read.
 */
data class FidoLoginInfo(
    var gwDomain: String = "",
    var sslSupport: Boolean = false,
    var sslPort: String = "",
    var language: String = "",
    var gwMobilePushDomain: String = "",
    var gwMobileDomain: String = "",
    var userId: String = "",
    var password: String = "",
    var empId: String = "",
    var cmpId: String = "",
    var deptId: String = "",
    var skinColorIndex: Int = 0,
    var autoLogin: Boolean = false,
    var startScreenIndex: Int = 0,
    var shortcutScreenIndex: Int = 0,
    var gwLoginMethod: String = "",
    var deptName: String = "",
    var cmpName: String = "",
    var aaID: String = ""
)
