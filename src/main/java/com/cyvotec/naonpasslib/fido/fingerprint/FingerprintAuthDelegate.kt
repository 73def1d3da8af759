package com.cyvotec.naonpasslib.fido.fingerprint

import org.json.JSONObject

/**
 * Outcome of FingerprintAuth.execute. errorCode is a FingerprintManager error code.
 */
interface FingerprintAuthDelegate {
    fun error(errorCode: Int, error: String?)

    fun success(jsuccess: JSONObject)
}
