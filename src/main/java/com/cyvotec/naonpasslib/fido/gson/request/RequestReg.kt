package com.cyvotec.naonpasslib.fido.gson.request

/** Body of IF_HAPP_FIDO_001_reqRegister. */
class RequestReg(
    val reqType: String?,
    val userID: String?,
    val deptId: String?,
    val lang: String?,
    val appCode: String?
)
