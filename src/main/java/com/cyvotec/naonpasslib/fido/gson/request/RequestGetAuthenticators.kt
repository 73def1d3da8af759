package com.cyvotec.naonpasslib.fido.gson.request

/** Body of IF_HAPP_FIDO_009_getAuthenticators. */
class RequestGetAuthenticators(
    val reqType: String?,
    val empId: String?,
    val deviceID: String?,
    val lang: String?,
    val appCode: String?
)
