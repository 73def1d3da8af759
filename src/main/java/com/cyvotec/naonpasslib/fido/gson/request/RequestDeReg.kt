/*
 * Plain data for a deregistration request; the device id and AAID travel together in the nested
 * Authenticator.
 */
package com.cyvotec.naonpasslib.fido.gson.request

/** Body of IF_HAPP_FIDO_006_reqDeregister. */
class RequestDeReg(
    val reqType: String?,
    val userID: String?,
    val appID: String?,
    val token: String?,
    val authenticator: Authenticator,
    val appCode: String?,
    val lang: String?
) {
    class Authenticator(
        val deviceID: String?,
        val aaID: String?
    )
}
