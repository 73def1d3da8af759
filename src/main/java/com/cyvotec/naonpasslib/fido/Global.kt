package com.cyvotec.naonpasslib.fido

/** Whether NAFidoLog writes; set through NAAppPassManager.log. */
var _globalLog: Boolean = false

/** The groupware project's app code sent with every request; set through NAAppPassManager.appCode. */
var _globalAppCode: String = ""
