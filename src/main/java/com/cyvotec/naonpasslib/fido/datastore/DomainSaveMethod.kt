/*
 * Stores, reloads and removes one user's authenticator record per domain, encrypted with SEED in
 * CBC mode. saveSEEDData turns the AuthenticatorInfo fields and its loginInfo into two positional
 * JSON arrays. It encrypts both under one fresh random key and IV, then writes three hex string
 * preferences keyed by getUserAAIDKey and adds that key to a per-domain string set. loadSEEDData
 * reads the same three entries back, decrypts them and refills the caller's objects by array
 * position, so the write order in the create methods and the read indexes in the load methods must
 * stay in step. deleteSEEDData removes the set entry and the three preferences.
 */
package com.cyvotec.naonpasslib.fido.datastore

import android.content.Context

import com.cyvotec.naonpasslib.fido.AuthenticatorInfo
import com.cyvotec.naonpasslib.fido.FidoLoginInfo
import com.cyvotec.naonpasslib.fido.common.NAFidoLog
import com.cyvotec.naonpasslib.fido.common.hexToByteArray
import com.cyvotec.naonpasslib.fido.common.toHexString
import com.cyvotec.naonpasslib.fido.crypto.KISA_SEED_CBC
import com.cyvotec.naonpasslib.fido.datastore.NAAppPassLibProperty.deleteStringPreference
import com.cyvotec.naonpasslib.fido.datastore.NAAppPassLibProperty.getPropertyStringSet
import com.cyvotec.naonpasslib.fido.datastore.NAAppPassLibProperty.getStringPreference
import com.cyvotec.naonpasslib.fido.datastore.NAAppPassLibProperty.setPropertyStringSet
import com.cyvotec.naonpasslib.fido.datastore.NAAppPassLibProperty.setStringPreference

import java.security.SecureRandom

import org.json.JSONArray

/**
 * @class   DomainSaveMethod
 * @brief   인증 데이터를 도메인별로 사용자가 분리하여 저장
 *          한 도메인에서 여러명의 사용자 관리 가능
 *
 */
open class DomainSaveMethod : SaveMethod{
    /**
     * Suffix for the preference that holds the hex key and IV, joined by KEY_DELIMITER; the
     * encrypted user data sits under the bare user key.
     */
    val KEY_SEED = "_S"
    /**
     * Separates key hex from IV hex; hex digits never contain it, so splitting data written by
     * saveSEEDData at it gives exactly two parts.
     */
    val KEY_DELIMITER = ";"
    /**
     * Suffix for the preference that holds the encrypted FidoLoginInfo array.
     */
    val KEY_LoginInfo = "_LoginInfo"

    /*
     * @fn      fun createUserInfoJson(userInfo: AuthenticatorInfo): String
     * @brief   AuthenticatorInfo 데이터 JSONArray 형태로 변환
     * @param   userInfo : 데이터를 생성할 AuthenticatorInfo 객체
     * @return  Save Data(String)
     */
    private fun createUserInfoJson(userInfo: AuthenticatorInfo): String {
        // Six values at fixed positions 0 to 5, and loadUserInfo reads them back by these indexes,
        // so adding or reordering a field needs the same change there. On any exception an empty
        // string is returned instead of throwing.
        NAFidoLog.logT("DomainSaveMethod createUserInfoJson()")
        return try {
            val jsonArray = JSONArray()
            jsonArray.put(userInfo.userID)
            jsonArray.put(userInfo.aaID)
            jsonArray.put(userInfo.appID)
            jsonArray.put(userInfo.keyID)
            jsonArray.put(userInfo.confirmData)
            jsonArray.put(userInfo.loginIdType)
            NAFidoLog.log(">>> MetaData json : ${jsonArray.length()} items")
            jsonArray.toString()
        } catch (e: Exception) {
            NAFidoLog.log("Exception\n$e")
            ""
        }
    }

    /*
     * @fn      fun getUserInfoJson(userInfo: AuthenticatorInfo): String
     * @brief   AuthenticatorInfo 데이터 JSONArray 형태로 변환
     * @param   userInfo : 데이터를 생성할 AuthenticatorInfo 객체
     * @return  Save Data(String)
     */
    private fun getUserInfoJson(userInfo: AuthenticatorInfo): String {
        // Builds the same six-element array as createUserInfoJson, in the same order.
        NAFidoLog.logT("DomainSaveMethod getUserInfoJson()")
        return try {
            val jsonArray = JSONArray()
            jsonArray.put(userInfo.userID)
            jsonArray.put(userInfo.aaID)
            jsonArray.put(userInfo.appID)
            jsonArray.put(userInfo.keyID)
            jsonArray.put(userInfo.confirmData)
            jsonArray.put(userInfo.loginIdType)
            NAFidoLog.log(">>> MetaData json : ${jsonArray.length()} items")
            jsonArray.toString()
        } catch (e: Exception) {
            NAFidoLog.log("Exception\n$e")
            ""
        }
    }

    /*
     * @fn      fun createLoginInfoJson(userInfo: FidoLoginInfo): String
     * @brief   FidoLoginInfo 데이터 JSONArray 형태로 변환
     * @param   userInfo : 데이터를 생성할 FidoLoginInfo 객체
     * @return  Save Data(String)
     */
    private fun createLoginInfoJson(userInfo: FidoLoginInfo): String {
        // Seventeen values at fixed positions 0 to 16. loadLoginInfo reads positions 1 and 13 as
        // booleans and 12, 14 and 15 as ints, so those fields must keep their types and places
        // here. The password goes into this array and reaches storage only after saveSEEDData
        // encrypts it.
        NAFidoLog.logT("DomainSaveMethod createLoginInfoJson()")
        return try {
            val jsonArray = JSONArray()
            jsonArray.put(userInfo.gwDomain)
            jsonArray.put(userInfo.sslSupport)
            jsonArray.put(userInfo.sslPort)
            jsonArray.put(userInfo.language)
            jsonArray.put(userInfo.gwMobilePushDomain)
            jsonArray.put(userInfo.gwMobileDomain)
            jsonArray.put(userInfo.userId)
            jsonArray.put(userInfo.password)
            jsonArray.put(userInfo.empId)
            jsonArray.put(userInfo.cmpId)
            jsonArray.put(userInfo.deptId)
            jsonArray.put(userInfo.cmpName)
            jsonArray.put(userInfo.skinColorIndex)
            jsonArray.put(userInfo.autoLogin)
            jsonArray.put(userInfo.startScreenIndex)
            jsonArray.put(userInfo.shortcutScreenIndex)
            jsonArray.put(userInfo.gwLoginMethod)
            NAFidoLog.log(">>> MetaData json : ${jsonArray.length()} items")
            jsonArray.toString()
        } catch (e: Exception) {
            NAFidoLog.log("Exception\n$e")
            ""
        }
    }

    /*
     * @fn      fun loadUserInfo(jsonData: String, userInfo: AuthenticatorInfo): Boolean
     * @brief   AuthenticatorInfo 데이터 JSONArray 형태의 데이터에서
     *          데이터를 가져와 객체에 세팅
     * @param   jsonData : 데이터를 세팅할 JSONArray String 객체
     * @param   userInfo : 데이터를 세팅할 AuthenticatorInfo 객체
     * @return  success : true, fail : false
     */
    private fun loadUserInfo(jsonData: String, userInfo: AuthenticatorInfo): Boolean {
        // Fields are assigned one by one, so a short or malformed array, for example one with only
        // four items, throws part way. That returns false but leaves userInfo with its first
        // fields already overwritten.
        NAFidoLog.logT("DomainSaveMethod loadUserInfo()")
        NAFidoLog.log(">>> jsonData : ${jsonData.length} chars")
        return try {
            val jsonArray = JSONArray(jsonData)
            userInfo.userID = jsonArray.getString(0)
            userInfo.aaID = jsonArray.getString(1)
            userInfo.appID = jsonArray.getString(2)
            userInfo.keyID = jsonArray.getString(3)
            userInfo.confirmData = jsonArray.getString(4)
            userInfo.loginIdType = jsonArray.getString(5)
            true
        } catch (e: Exception) {
            NAFidoLog.log("Exception\n$e")
            false
        }
    }

    /*
     * @fn      fun loadLoginInfo(jsonData: String, userInfo: FidoLoginInfo): Boolean
     * @brief   FidoLoginInfo 데이터 JSONArray 형태의 데이터에서
     *          데이터를 가져와 객체에 세팅
     * @param   jsonData : 데이터를 세팅할 JSONArray String 객체
     * @param   userInfo : 데이터를 세팅할 FidoLoginInfo 객체
     * @return  success : true, fail : false
     */
    private fun loadLoginInfo(jsonData: String, userInfo: FidoLoginInfo): Boolean {
        // The org.json getBoolean and getInt calls also accept convertible strings such as "true"
        // or "8". A value that cannot be converted, or fewer than 17 items, throws and returns
        // false after the earlier fields were already set.
        NAFidoLog.logT("DomainSaveMethod loadLoginInfo()")
        NAFidoLog.log(">>> jsonData : ${jsonData.length} chars")
        return try {
            val jsonArray = JSONArray(jsonData)
            userInfo.gwDomain = jsonArray.getString(0)
            userInfo.sslSupport = jsonArray.getBoolean(1)
            userInfo.sslPort = jsonArray.getString(2)
            userInfo.language = jsonArray.getString(3)
            userInfo.gwMobilePushDomain = jsonArray.getString(4)
            userInfo.gwMobileDomain = jsonArray.getString(5)
            userInfo.userId = jsonArray.getString(6)
            userInfo.password = jsonArray.getString(7)
            userInfo.empId = jsonArray.getString(8)
            userInfo.cmpId = jsonArray.getString(9)
            userInfo.deptId = jsonArray.getString(10)
            userInfo.cmpName = jsonArray.getString(11)
            userInfo.skinColorIndex = jsonArray.getInt(12)
            userInfo.autoLogin = jsonArray.getBoolean(13)
            userInfo.startScreenIndex = jsonArray.getInt(14)
            userInfo.shortcutScreenIndex = jsonArray.getInt(15)
            userInfo.gwLoginMethod = jsonArray.getString(16)
            true
        } catch (e: Exception) {
            NAFidoLog.log("Exception\n$e")
            false
        }
    }

    /*
     * @fn      fun loadSEEDData(context: Context, domain: String, aaidKey: String, info: AuthenticatorInfo): Boolean
     * @brief   저장된 SEED 암호화 데이터를 복호화하여 AuthenticatorInfo 객체에 세팅
     * @param   context : context, domain : app pass lib domain URL,
     *          aaidKey : 저장 키 (비어 있으면 info로 생성), info : AuthenticatorInfo 객체
     * @return  success : true, fail : false
     */
    override fun loadSEEDData(context: Context, domain: String, aaidKey: String, info: AuthenticatorInfo): Boolean {
        // Reads the key/IV entry first, then the two ciphertexts, and returns false at the first
        // missing or empty piece. Any exception, such as a non-hex character in stored data, also
        // ends in false.
        NAFidoLog.logT("DomainSaveMethod loadSEEDData()")

        try {
            var userAAID = aaidKey
            // An empty aaidKey means the key is rebuilt from info, so info must already carry the
            // loginInfo.gwDomain, empId and aaID used at save time.
            if(userAAID.isEmpty())
                userAAID = getUserAAIDKey(info)

            NAFidoLog.log(">>> userAAID = $userAAID")
            val userProp = getStringPreference(context, domain, (userAAID + KEY_SEED))   // {"_S}로 저장해야함
            if (userProp == null || userProp.isEmpty()) {
                NAFidoLog.log(">>> userProp == null")
                return false
            }

            // For stored text "ab12;cd34" this gives ["ab12", "cd34"]; any parts after the second
            // are ignored.
            val splits = userProp.split(KEY_DELIMITER)
            if (splits.size < 2) {
                NAFidoLog.log(">>> splits error")
                return false
            }

            val decUserKey = splits[0]
            val decIV = splits[1]
            if (decUserKey.isNullOrEmpty() || decIV.isNullOrEmpty()) {
                NAFidoLog.log(">>> decUserKey or decIV == null")
                return false
            }

            // hexToByteArray reads two characters per byte and drops a trailing odd character, so
            // the 32 hex characters written by saveSEEDData give back 16 bytes.
            val seedKey = decUserKey.hexToByteArray()
            val seedInitVec = decIV.hexToByteArray()

            val encHexData = getStringPreference(context, domain, userAAID)
            if (encHexData == null) return false
            else if(encHexData.isEmpty())
            {
                NAFidoLog.log(">>> encHexData isEmpty")
                return false
            }

            val encLoginHexData = getStringPreference(context, domain, (userAAID + KEY_LoginInfo))
            val seedAppConfirmEnc = encHexData.hexToByteArray()
            // A missing login entry fails the whole load. An empty one decodes to zero bytes and
            // is passed on to decryption.
            val seedAppLoginInfoEnc = encLoginHexData?.hexToByteArray() ?: return false

            // Both ciphertexts were produced with the same key and IV, so both are decrypted with
            // them.
            val seedPlain = KISA_SEED_CBC.SEED_CBC_Decrypt(seedKey, seedInitVec, seedAppConfirmEnc, 0, seedAppConfirmEnc.size)
            val seedLoginPlain = KISA_SEED_CBC.SEED_CBC_Decrypt(seedKey, seedInitVec, seedAppLoginInfoEnc, 0, seedAppLoginInfoEnc.size)
            NAFidoLog.log(">>> seedPlain : ${seedPlain.size} bytes")
            NAFidoLog.log(">>> seedLoginPlain : ${seedLoginPlain.size} bytes")

            // The bytes are read as UTF-8, which matches the toByteArray encoding used in
            // saveSEEDData.
            val isLoadUserInfo = loadUserInfo(String(seedPlain), info)
            val isLoadLoginInfo = loadLoginInfo(String(seedLoginPlain), info.loginInfo)
            NAFidoLog.log(">>> isLoadUserInfo = $isLoadUserInfo, isLoadLoginInfo = $isLoadLoginInfo")
            // Only the user-info result decides success. A failed loginInfo parse is logged, but
            // the method still returns true when the user info loaded.
            return isLoadUserInfo

        } catch (e: Exception) {
            NAFidoLog.log(">>>loadSEEDData $e")
        }
        return false
    }

    override fun getUserAAIDKey(info: AuthenticatorInfo): String {
        // Plain concatenation with no separator: gwDomain "gw.a", empId "7" and aaID "X1" give
        // "gw.a7X1". Saving again for the same three values therefore overwrites the earlier
        // entries.
        return info.loginInfo.gwDomain + info.empId + info.aaID
    }

    override fun saveSEEDData(context: Context, domain: String, info: AuthenticatorInfo): Boolean {
        NAFidoLog.logT("DomainSaveMethod saveSEEDData()")

        try {
            val userAAIDKey = getUserAAIDKey(info)
            // A new 16-byte key and IV are drawn on every save, so each save re-encrypts both
            // records and replaces the stored key pair.
            val seedKey = SecureRandom.getSeed(16)
            val seedInitVec = SecureRandom.getSeed(16)
            val seedPlain = createUserInfoJson(info)
            val seedLoginPlain = createLoginInfoJson(info.loginInfo)
            NAFidoLog.log(">>> seedPlain : ${seedPlain.length} chars")
            // Both arrays are encrypted under the same key and IV, which loadSEEDData relies on.
            val seedAppConfirmEnc = KISA_SEED_CBC.SEED_CBC_Encrypt(
                seedKey, seedInitVec, seedPlain.toByteArray(), 0, seedPlain.toByteArray().size)
            val seedAppLoginInfoEnc = KISA_SEED_CBC.SEED_CBC_Encrypt(
                seedKey, seedInitVec, seedLoginPlain.toByteArray(), 0, seedLoginPlain.toByteArray().size)

            val seedAppConfirmHex = seedAppConfirmEnc.toHexString()
            val seedAppLoginInfoHex = seedAppLoginInfoEnc.toHexString()
            val seedKeyHex = seedKey.toHexString()
            val seedInitVecHex = seedInitVec.toHexString()

            // This check runs before any write, so returning false here leaves the stored entries
            // unchanged.
            if (seedAppConfirmEnc.isEmpty() || seedKeyHex.isEmpty() || seedInitVecHex.isEmpty()) {
                NAFidoLog.log(">>> saveSEED 실패")
                return false
            }

            // The user key is added to a string set stored under the domain name itself, which
            // lists the users saved for this domain. Adding a key that is already present leaves
            // the set as it was.
            val propertyData = getPropertyStringSet(context, domain, domain)
            propertyData.add(userAAIDKey)
            setPropertyStringSet(context, domain, domain, propertyData)
            // The entries are written one after another with no rollback. An exception between
            // these writes returns false with part of the record already stored.
            setStringPreference(context, domain, userAAIDKey, seedAppConfirmHex)
            setStringPreference(context, domain, (userAAIDKey + KEY_LoginInfo), seedAppLoginInfoHex)
            // 키와 초기벡터를 구분자로 이어 "{userAAIDKey}_S"에 저장
            setStringPreference(context, domain, (userAAIDKey + KEY_SEED), "$seedKeyHex$KEY_DELIMITER$seedInitVecHex")
            return true
        } catch (e: Exception) {
            NAFidoLog.log("Exception\n$e")
        }

        return false
    }

    override fun deleteSEEDData(context: Context, domain: String, info: AuthenticatorInfo): Boolean {
        NAFidoLog.logT("DomainSaveMethod deleteSEEDData() --------------")
        // Deletion uses the same derived key as saving, so info must hold the same gwDomain, empId
        // and aaID. There is no exception handling here, so a failure from the preference helpers
        // reaches the caller.
        val userAAIDKey = getUserAAIDKey(info)
        val propertyData = getPropertyStringSet(context, domain, domain)
        propertyData.remove(userAAIDKey)
        setPropertyStringSet(context, domain, domain, propertyData)
        val deleteUserInfo = deleteStringPreference(context, domain, userAAIDKey)
        val deleteseedInfo = deleteStringPreference(context, domain, (userAAIDKey + KEY_SEED))
        val deleteLoginInfo = deleteStringPreference(context, domain, (userAAIDKey + KEY_LoginInfo))
        NAFidoLog.log(">>> deleteUserInfo = $deleteUserInfo, deleteLoginInfo = $deleteLoginInfo, " +
                "deleteseedInfo = $deleteseedInfo")
        // Only removal of the encrypted user-info entry decides the result; the key and login
        // results are only logged.
        return deleteUserInfo
    }

}
