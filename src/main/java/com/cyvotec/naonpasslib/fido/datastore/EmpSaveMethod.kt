package com.cyvotec.naonpasslib.fido.datastore

import android.content.Context

import com.cyvotec.naonpasslib.fido.AuthenticatorInfo
import com.cyvotec.naonpasslib.fido.common.NAFidoLog
import com.cyvotec.naonpasslib.fido.common.hexToByteArray
import com.cyvotec.naonpasslib.fido.common.toHexString
import com.cyvotec.naonpasslib.fido.crypto.KISA_SEED_CBC

import java.security.SecureRandom

import org.json.JSONArray

/**
 * @class   EmpSaveMethod
 * @brief   인증 데이터를 사용자(empId)별로 저장: one entry per employee and authenticator, with no
 *          login info and no account list.
 */
class EmpSaveMethod : SaveMethod {
    val KEY_SEED = "_S"
    val KEY_DELIMITER = ";"

    override fun loadSEEDData(context: Context, domain: String, aaidKey: String, info: AuthenticatorInfo): Boolean {
        NAFidoLog.logT("EmpSaveMethod loadSEEDData()")
        try {
            val userAAID = if (aaidKey.isEmpty()) getUserAAIDKey(info) else aaidKey
            val splits = NAAppPassLibProperty.getStringPreference(context, domain, userAAID + KEY_SEED)
                ?.split(KEY_DELIMITER) ?: return false
            val encHexData = NAAppPassLibProperty.getStringPreference(context, domain, userAAID)
            if (splits.size < 2 || encHexData.isNullOrEmpty()) return false

            val enc = encHexData.hexToByteArray()
            val plain = KISA_SEED_CBC.SEED_CBC_Decrypt(splits[0].hexToByteArray(), splits[1].hexToByteArray(), enc, 0, enc.size)
            val jsonArray = JSONArray(String(plain))
            info.userID = jsonArray.getString(0)
            info.aaID = jsonArray.getString(1)
            info.appID = jsonArray.getString(2)
            info.keyID = jsonArray.getString(3)
            info.confirmData = jsonArray.getString(4)
            info.loginIdType = jsonArray.getString(5)
            return true
        } catch (e: Exception) {
            NAFidoLog.log(">>>loadSEEDData $e")
        }
        return false
    }

    override fun getUserAAIDKey(info: AuthenticatorInfo): String {
        return info.empId + info.aaID
    }

    override fun saveSEEDData(context: Context, domain: String, info: AuthenticatorInfo): Boolean {
        NAFidoLog.logT("EmpSaveMethod saveSEEDData()")
        try {
            val userAAIDKey = getUserAAIDKey(info)
            val seedKey = SecureRandom.getSeed(16)
            val seedInitVec = SecureRandom.getSeed(16)
            val plain = JSONArray().put(info.userID).put(info.aaID).put(info.appID).put(info.keyID)
                .put(info.confirmData).put(info.loginIdType).toString().toByteArray()
            val enc = KISA_SEED_CBC.SEED_CBC_Encrypt(seedKey, seedInitVec, plain, 0, plain.size)

            NAAppPassLibProperty.setStringPreference(context, domain, userAAIDKey, enc.toHexString())
            NAAppPassLibProperty.setStringPreference(context, domain, userAAIDKey + KEY_SEED,
                seedKey.toHexString() + KEY_DELIMITER + seedInitVec.toHexString())
            return true
        } catch (e: Exception) {
            NAFidoLog.log("Exception\n$e")
        }
        return false
    }

    override fun deleteSEEDData(context: Context, domain: String, info: AuthenticatorInfo): Boolean {
        NAFidoLog.logT("EmpSaveMethod deleteSEEDData()")
        val userAAIDKey = getUserAAIDKey(info)
        NAAppPassLibProperty.deleteStringPreference(context, domain, userAAIDKey + KEY_SEED)
        return NAAppPassLibProperty.deleteStringPreference(context, domain, userAAIDKey)
    }
}
