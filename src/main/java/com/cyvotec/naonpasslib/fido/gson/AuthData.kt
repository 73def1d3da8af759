package com.cyvotec.naonpasslib.fido.gson

/**
 * The signed part of an authentication response; sent hex-encoded as RequestAuthResponse.authData.
 */
class AuthData(
    val userID: String?,
    val aaID: String?,
    val appID: String?,
    val facetID: String?,
    val keyID: String?,
    val deviceID: String?,
    val token: String?,
    val loginIdType: String?
)
