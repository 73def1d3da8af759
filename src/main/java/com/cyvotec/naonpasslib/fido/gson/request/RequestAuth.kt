package com.cyvotec.naonpasslib.fido.gson.request

/** Body of IF_HAPP_FIDO_004_reqAuthentication. */
class RequestAuth(
    val reqType: String?,
    val userID: String?,
    val deptId: String?,
    val lang: String?,
    val appCode: String?
)
