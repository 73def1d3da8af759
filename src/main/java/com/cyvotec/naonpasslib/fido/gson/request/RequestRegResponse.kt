package com.cyvotec.naonpasslib.fido.gson.request

/**
 * Body of IF_HAPP_FIDO_002_reqRegisterResponse: regData is the hex of the RegRegResponseData JSON,
 * signData the hex SHA256withRSA signature.
 */
class RequestRegResponse(
    val reqType: String?,
    val regData: String?,
    val appCode: String?,
    val signData: String?,
    val deviceInfo: DeviceInfo,
    val lang: String?
) {
    class DeviceInfo(
        val platform: String?,
        val version: String?,
        val model: String?
    )
}
