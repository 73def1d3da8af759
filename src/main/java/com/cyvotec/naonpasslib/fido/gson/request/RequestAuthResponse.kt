package com.cyvotec.naonpasslib.fido.gson.request

/**
 * Body of IF_HAPP_FIDO_005_reqAuthenticationResponse: authData is the hex of the AuthData JSON,
 * signData the hex SHA256withRSA signature.
 */
class RequestAuthResponse(
    val reqType: String?,
    val authData: String?,
    val appCode: String?,
    val signData: String?,
    val lang: String?
)
