/*
 * Turns an AuthenticatorInfo into Gson JSON request strings, and each of them carries
 * _globalAppCode. The plain builders copy selected fields into a request object. The two response
 * builders do more: they serialize a payload, hex-encode its UTF-8 bytes, and sign a
 * separator-free concatenation of the same fields with the private key looked up by aaidKey.
 * createRegResponseData first overwrites info.keyID with a fresh random value, which changes the
 * caller's object, so a later createAuthResponseData that reuses the same info signs with that new
 * keyID.
 */
package com.cyvotec.naonpasslib.fido.http

import android.util.Base64
import com.cyvotec.naonpasslib.fido.AuthenticatorInfo
import com.cyvotec.naonpasslib.fido.FidoCertificate
import com.cyvotec.naonpasslib.fido.common.DeviceUtil
import com.cyvotec.naonpasslib.fido.common.NAFidoLog
import com.cyvotec.naonpasslib.fido.gson.AuthData
import com.cyvotec.naonpasslib.fido.gson.RegRegResponseData
import com.cyvotec.naonpasslib.fido.gson.request.RequestAuth
import com.cyvotec.naonpasslib.fido.gson.request.RequestAuthResponse
import com.cyvotec.naonpasslib.fido.gson.request.RequestDeReg
import com.cyvotec.naonpasslib.fido.gson.request.RequestFacetID
import com.cyvotec.naonpasslib.fido.gson.request.RequestGetAuthenticators
import com.cyvotec.naonpasslib.fido.gson.request.RequestReg
import com.cyvotec.naonpasslib.fido.gson.request.RequestRegResponse
import com.cyvotec.naonpasslib.fido._globalAppCode
import com.cyvotec.naonpasslib.fido.common.toHexString
import com.google.gson.Gson
import java.security.PublicKey
import java.util.UUID

object RequestCreator {

    /**
     * Builds the keyID from a random UUID string, Base64-encoded with NO_WRAP so no newline ends
     * up in the JSON or the signed text. It replaces any keyID already present.
     */
    private fun createKeyID(info: AuthenticatorInfo) {
        NAFidoLog.logT("AuthenticatorInfo createKeyID()")

        val CUID = UUID.randomUUID().toString()
        info.keyID = String(Base64.encode(CUID.toByteArray(Charsets.UTF_8), Base64.NO_WRAP),
                Charsets.UTF_8)
        NAFidoLog.log(">>> keyID = " + info.keyID)
    }

    fun createAuthData(info: AuthenticatorInfo): String {
        NAFidoLog.logT("AuthenticatorInfo createFacetIDListData()")

        val requestData = RequestAuth(info.reqType, info.userID
                , info.deptId, info.lang, _globalAppCode)
        return Gson().toJson(requestData, RequestAuth::class.java)
    }

    fun createAuthResponseData(info: AuthenticatorInfo, aaidKey: String): String {
        NAFidoLog.logT("AuthenticatorInfo createAuthResponseData()")

        // The payload adds loginIdType, but loginIdType is left out of the signed string built
        // below.
        val authData = AuthData(info.userID, info.aaID, info.appID,
                info.facetID, info.keyID, info.deviceID, info.token, info.loginIdType)

        val gsonAuthData = Gson().toJson(authData, AuthData::class.java)
        NAFidoLog.log(">>> AuthSignData : $gsonAuthData")

        val encryptAuthData = gsonAuthData.toByteArray(Charsets.UTF_8)
        // The request carries this hex text of the JSON bytes as its payload, not the JSON object
        // itself.
        val encryptedData = encryptAuthData.toHexString()

        // The fields are joined with no delimiter, in a fixed order. Any change to that order or
        // to the set of fields changes the bytes that get signed.
        val publicData: String = info.userID +
                info.aaID +
                info.appID +
                info.facetID +
                info.keyID +
                info.deviceID +
                info.token

        // This method has no try/catch, so a failed key lookup or signing throws to the caller.
        // createRegResponseData handles the same failures by returning an empty string instead.
        val privateKey = FidoCertificate.getPrivateKey(aaidKey)
        val signedData = FidoCertificate.sign(privateKey, publicData)
        NAFidoLog.log(">>> signData = $signedData")

        val requestData = RequestAuthResponse(info.reqType, encryptedData,
                _globalAppCode, signedData, info.lang)
        val param: String = Gson().toJson(requestData, RequestAuthResponse::class.java)
        NAFidoLog.log(">>> param = $param")

        return param
    }

    /**
     * The device ID and aaID are nested in an Authenticator object, while the user, app and token
     * fields sit at the top level.
     */
    fun createDeRegData(info: AuthenticatorInfo): String {
        NAFidoLog.logT("AuthenticatorInfo createDeRegData()")

        val requestData = RequestDeReg(info.reqType, info.userID
                , info.appID, info.token, RequestDeReg.Authenticator(info.deviceID, info.aaID),
                _globalAppCode, info.lang)

        return Gson().toJson(requestData, RequestDeReg::class.java)
    }

    fun createFacetIDListData(info: AuthenticatorInfo): String {
        NAFidoLog.logT("AuthenticatorInfo createFacetIDListData()")

        val requestData = RequestFacetID(info.reqType, info.userID
                , info.token, info.lang, _globalAppCode)

        return Gson().toJson(requestData, RequestFacetID::class.java)
    }

    /**
     * This request is keyed by empId and deviceID, where the other requests use userID.
     */
    fun createGetAuthenticatorData(info: AuthenticatorInfo): String {
        NAFidoLog.logT("AuthenticatorInfo createGetAuthenticator()")

        val requestData = RequestGetAuthenticators(info.reqType
                , info.empId, info.deviceID, info.lang, _globalAppCode)

        return Gson().toJson(requestData, RequestGetAuthenticators::class.java)
    }

    fun createRegData(info: AuthenticatorInfo): String {
        NAFidoLog.logT("AuthenticatorInfo createRegData()")

        val requestData = RequestReg(info.reqType
                , info.userID, info.deptId, info.lang, _globalAppCode)

        return Gson().toJson(requestData, RequestReg::class.java)
    }

    fun createRegResponseData(info: AuthenticatorInfo, aaidKey: String): String {
        NAFidoLog.logT("AuthenticatorInfo createRegResponseData()")

        // This must come before the payload and the signed string are built, so that both of them
        // contain the newly generated keyID.
        createKeyID(info)

        // An exception anywhere in key lookup, hex conversion, serialization or signing is only
        // logged, and the method then returns "". Callers therefore have to treat an empty result
        // as failure.
        try {
            val publicKey: PublicKey? = FidoCertificate.getPublicKey(aaidKey)
            val publicKeyString: String = FidoCertificate.getKeyHexString(publicKey)
            val devModel: String = DeviceUtil.getDeviceModel()
            val version: String = DeviceUtil.getReleaseVersion()
            val platformVersion: String = DeviceUtil.getPlatform()

            NAFidoLog.log(">>> publicKeyString : $publicKeyString")

            val regRegResponseData = RegRegResponseData(info.userID, info.aaID,
                    info.appID, info.facetID, info.keyID, publicKeyString, info.deviceID, info.token)

            val gsonRegSignData: String = Gson().toJson(regRegResponseData, RegRegResponseData::class.java)
            NAFidoLog.log(">>> RegSignData : $gsonRegSignData")

            val encryptRegSignData = gsonRegSignData.toByteArray(Charsets.UTF_8)
            val regSignEncryptData: String = encryptRegSignData.toHexString()

            // This string follows the field order of the payload and inserts publicKeyString
            // between keyID and deviceID. A verifier has to rebuild exactly this sequence.
            val publicData: String = info.userID +
                    info.aaID +
                    info.appID +
                    info.facetID +
                    info.keyID +
                    publicKeyString +
                    info.deviceID +
                    info.token

            val privateKey = FidoCertificate.getPrivateKey(aaidKey)
            val signData = FidoCertificate.sign(privateKey, publicData)
            NAFidoLog.log(">>> signData : $signData")

            // The DeviceInfo values are sent next to the signed payload but are not part of the
            // signed string.
            val requestRegResponse = RequestRegResponse(info.reqType, regSignEncryptData, _globalAppCode,
                    signData, RequestRegResponse.DeviceInfo(platformVersion, version, devModel), info.lang)

            val param: String = Gson().toJson(requestRegResponse, RequestRegResponse::class.java)
            NAFidoLog.log(">>> param : $param")

            return param

        } catch (e: Exception) {
            NAFidoLog.log(">>> " + e.message)
        }

        // Reached only when the try block threw.
        return ""
    }

}
