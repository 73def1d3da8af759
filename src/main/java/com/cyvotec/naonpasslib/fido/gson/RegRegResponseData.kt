package com.cyvotec.naonpasslib.fido.gson

/**
 * The signed part of a registration response; publicKey is "modulus;exponent" in decimal. Sent
 * hex-encoded as RequestRegResponse.regData.
 */
class RegRegResponseData(
    val userID: String?,
    val aaID: String?,
    val appID: String?,
    val facetID: String?,
    val keyID: String?,
    val publicKey: String?,
    val deviceID: String?,
    val token: String?
)
