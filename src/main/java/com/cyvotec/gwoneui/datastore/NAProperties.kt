/*
 * Keeps the app's settings and login data in the default SharedPreferences. Most properties map to
 * one key, with a getter that reads it and a setter that writes it, and a few properties live only
 * in memory. The mutable prefix is prepended to the keys of the user-specific properties, so the
 * same property can address either the unprefixed current slot or a saved slot named after a
 * domain and user ID. saveLoginInfo copies the current values into such a slot and records the
 * user ID in a per-domain set. findLoginInfo reads a slot back into a LoginInfo, and
 * updateLoginInfo or updateFidoLoginInfo write given values into the unprefixed slot.
 */
package com.cyvotec.gwoneui.datastore

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.cyvotec.gwoneui.helper.writeLog
import com.cyvotec.naonpasslib.fido.FidoLoginInfo
import kr.co.cyvotec.util.Util
import org.json.JSONObject

@SuppressLint("StaticFieldLeak")
object NAProperties {

    /**
     * Must be assigned before any stored property is read or written, because every
     * SharedPreferences call goes through it; touching a stored property first throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: Context

    /**
     * Returns the object itself, so Java callers can reach the instance through a static getter.
     */
    @JvmStatic
    val shared: NAProperties
        get() = this

    /**
     * Empty means the unprefixed current slot; a value such as "d1.u1." makes every key built with
     * it point at that user's saved slot, e.g. "d1.u1.empId". Only properties whose key
     * interpolates prefix are affected, so gwDomain, accessToken and the other plain keys ignore
     * it.
     */
    var prefix: String = ""

    @JvmStatic
    var lastLoginUserId: String
        get() = findProperty("lastLoginUserd")
        set(value) {
            addProperty("lastLoginUserd", value)
        }

    @JvmStatic
    var gwDomain: String
        get() = findProperty("gwDomain")
        set(value) {
            addProperty("gwDomain", value)
        }
    @JvmStatic
    var gwHomeUrl: String
        get() = findProperty("gwHomeUrl")
        set(value) {
            addProperty("gwHomeUrl", value)
        }
    @JvmStatic
    var gwMobilePushDomain: String
        get() = findProperty("${prefix}gwMobilePushDomain")
        set(value) {
            addProperty("${prefix}gwMobilePushDomain", value)
        }
    @JvmStatic
    var gwMobileDomain: String
        get() = findProperty("${prefix}gwMobileDomain")
        set(value) {
            addProperty("${prefix}gwMobileDomain", value)
        }

    @JvmStatic
    var isDevMode: Boolean
        get() = findBooleanProperty("isDevMode", false)
        set(value) {
            addBooleanProperty("isDevMode", value)
        }

    @JvmStatic
    var isFirstAppExe: Boolean
        get() = findBooleanProperty("isFirstAppExe", false)
        set(value) {
            addBooleanProperty("isFirstAppExe", value)
        }


    @JvmStatic
    var sslSupport: Boolean
        get() = findBooleanProperty("sslSupport", false)
        set(value) {
            addBooleanProperty("sslSupport", value)
        }

    /**
     * A missing key and an empty stored string both read back as "443", so callers never see an
     * empty port.
     */
    @JvmStatic
    var sslPort: String
        get() {
            val sslPortInfo = findProperty("sslPort")
            return if (sslPortInfo.isNullOrEmpty()) "443"
            else sslPortInfo
        }
        set(value) {
            addProperty("sslPort", value)
        }

    /**
     * Stored as a JSON string; when the key is missing, the default is a freshly serialized
     * NALanguage, which parses back into an equal default object. A stored string that is not
     * valid JSON makes JSONObject throw.
     */
    @JvmStatic
    var currLanguage: NALanguage
        get() {
            val jsonString =
                findProperty("currLanguage", NALanguage().toJSONObjectString())

            val jsonObject = JSONObject(jsonString)
            return NALanguage().apply { parseJson(jsonObject) }
        }
        set(value) {
            val jsonObjectString = value.toJSONObjectString()
            addProperty("currLanguage", jsonObjectString)
        }

    @JvmStatic
    var accessToken: String
        get() = findProperty("accessToken")
        set(value) {
            addProperty("accessToken", value)
        }


    /**
     * Derived, not stored: true as soon as any non-empty access token has been saved.
     */
    @JvmStatic
    val useAccesstoken: Boolean
        get() = accessToken.isNotEmpty()


    // Stored SEED-encrypted
    @JvmStatic
    var userId: String
        get() = Util.GetSeedDecPass(findProperty("${prefix}userId"))
        set(value) {
            // An empty value is written as-is rather than encrypted, so clearing the user ID
            // leaves an empty string under the key; the getter still passes whatever is stored
            // through Util.GetSeedDecPass.
            if (value.isEmpty()){
                addProperty("${prefix}userId", value)
            }else{
                addProperty("${prefix}userId", String(Util.GetSeedEncPass(value)))
            }
        }
    // Stored SEED-encrypted
    @JvmStatic
    var password: String
        get() = Util.GetSeedDecPass(findProperty("${prefix}password"))
        set(value) {
            // Same rule as userId: empty is stored plain, anything else goes through
            // Util.GetSeedEncPass and is wrapped in a String before storing.
            if (value.isEmpty()){
                addProperty("${prefix}password", value)
            }else{
                addProperty("${prefix}password", String(Util.GetSeedEncPass(value)))
            }

        }
    @JvmStatic
    var empId: String
        get() = findProperty("${prefix}empId")
        set(value) {
            addProperty("${prefix}empId", value)
        }
    @JvmStatic
    var cmpId: String
        get() = findProperty("${prefix}cmpId")
        set(value) {
            addProperty("${prefix}cmpId", value)
        }
    @JvmStatic
    var deptId: String
        get() = findProperty("${prefix}deptId")
        set(value) {
            addProperty("${prefix}deptId", value)
        }
    @JvmStatic
    var deptName: String
        get() = findProperty("${prefix}deptName")
        set(value) {
            addProperty("${prefix}deptName", value)
        }
    @JvmStatic
    var gwLoginMethod: String
        get() = findProperty("${prefix}gwLoginMethod")
        set(value) {
            addProperty("${prefix}gwLoginMethod", value)
        }
    @JvmStatic
    var skinColorIndex: Int
        get() = findIntProperty("${prefix}skinColorIndex", 0)
        set(value) {
            addIntProperty("${prefix}skinColorIndex", value)
        }

    @JvmStatic
    var isRegisteredFcmToken: Boolean
        get() = findBooleanProperty("isRegisteredFcmToken", false)
        set(value) {
            addBooleanProperty("isRegisteredFcmToken", value)
        }
    @JvmStatic
    var regFcmToken: String
        get() = findProperty("regFcmToken")
        set(value) {
            addProperty("regFcmToken", value)
        }
    @JvmStatic
    var moduleKind: Int
        get() = findIntProperty("moduleKind", 0)
        set(value) {
            addIntProperty("moduleKind", value)
        }

    @JvmStatic
    var autoLogin: Boolean
        get() = findBooleanProperty("${prefix}autoLogin", false)
        set(value) {
            addBooleanProperty("${prefix}autoLogin", value)
        }

    @JvmStatic
    var autoLoginFido: Boolean
        get() = findBooleanProperty("${prefix}autoLoginFido", false)
        set(value) {
            addBooleanProperty("${prefix}autoLoginFido", value)
        }

    @JvmStatic
    var startScreenIndex: Int
        get() = findIntProperty("${prefix}startScreenIndex", 0)
        set(value) {
            addIntProperty("${prefix}startScreenIndex", value)
        }

    /**
     * Only runs when both gwDomain and userId are non-empty; otherwise it just logs. The step
     * order matters: the values are read under the prefix in force on entry, then the prefix is
     * switched and each value is written again, so they land under "domain.userId." keys. The
     * prefix is then cleared.
     */
    @JvmStatic
    fun saveLoginInfo() {
        if (gwDomain.isNotEmpty() && userId.isNotEmpty()) {

            // Copied into a new set because the set returned by getStringSet must not be modified
            // in place; the user ID is added and the whole set is written back under the domain
            // key, and a repeated login adds no duplicate.
            val loginUserIds: MutableSet<String> = LinkedHashSet(findPropertyStringSet(gwDomain))
            loginUserIds.add(userId)
            addPropertyStringSet(gwDomain, loginUserIds)

            // 최종 로그인 사용자ID 저장
            lastLoginUserId = userId

            //prefix 저장
            val tmpGwMobilePushDomain = gwMobilePushDomain
            // Every prefixed property must be captured here before prefix changes; a property read
            // after the switch would return the saved slot's old value instead of the current one.
            val tmpGwMobileDomain = gwMobileDomain
            val tmpUserId = userId
            val tmpPasswd = password
            val tmpEmpId = empId
            val tmpCmpId = cmpId
            val tmpDeptId = deptId
            val tmpSkinColorIndex = skinColorIndex
            val tmpAutoLogin = autoLogin
            val tmpStartScreenIndex = startScreenIndex
            val tmpShortcutScreenIndex = shortcutScreenIndex
            val tmpGwLoginMethod = gwLoginMethod
            val tmpDeptName = deptName
            val tmpCmpName = cmpName
            val tmpAutoLoginFido = autoLoginFido

            // Built from gwDomain and userId as they read before the switch, e.g. domain "d1" and
            // user "u1" give "d1.u1.". The userId getter returns the decrypted ID, so the prefix
            // holds the plain ID.
            prefix = "$gwDomain.$userId."

            //prefix 사용하는 변수 적용
            gwMobilePushDomain = tmpGwMobilePushDomain
            gwMobileDomain = tmpGwMobileDomain
            // Re-setting userId and password under the new prefix encrypts them again through
            // their setters, so the saved slot stores them in the same encoded form as the current
            // slot.
            userId = tmpUserId
            password = tmpPasswd
            empId = tmpEmpId
            cmpId = tmpCmpId
            deptId = tmpDeptId
            skinColorIndex = tmpSkinColorIndex
            autoLogin = tmpAutoLogin
            startScreenIndex = tmpStartScreenIndex
            shortcutScreenIndex = tmpShortcutScreenIndex
            gwLoginMethod = tmpGwLoginMethod
            deptName = tmpDeptName
            cmpName = tmpCmpName
            autoLoginFido = tmpAutoLoginFido

            // Reset so later reads and writes return to the unprefixed current slot.
            prefix = ""
        } else {
            writeLog(31, "saveLoginInfo fail")
        }
    }

    /**
     * Returns null for an empty domain or ID, or when the ID was never recorded in that domain's
     * set by saveLoginInfo. Otherwise it reads the saved slot under "domain.id." and returns it as
     * a LoginInfo.
     */
    fun findLoginInfo(domain: String, id: String): LoginInfo? {
        return if (domain.isNotEmpty() && id.isNotEmpty()) {
            val loginUserIds: Set<String> = findPropertyStringSet(domain)
            if (loginUserIds.contains(id)) {
                // The constructor arguments below are all read while this prefix is active, so
                // each one comes from the saved slot rather than the current values.
                prefix = "$domain.$id."

                val loginInfo = LoginInfo(
                    gwMobilePushDomain,
                    gwMobileDomain,
                    this.userId,
                    password,
                    empId,
                    cmpId,
                    deptId,
                    skinColorIndex,
                    autoLogin,
                    startScreenIndex,
                    shortcutScreenIndex,
                    gwLoginMethod,
                    deptName,
                    cmpName,
                    autoLoginFido
                )

                // Cleared immediately after building the object, so the caller's later property
                // access hits the unprefixed keys again.
                prefix = ""
                writeLog(31, loginInfo.toString())
                loginInfo
            } else {
                writeLog(31, "저장된 사용자 정보 없음 ---------------")
                null
            }
        } else {
            writeLog(31, "LoginInfo = null")
            null
        }
    }

    @JvmStatic
    var shortcutMainUrl: String
        get() = findProperty("shortcutMainUrl")
        set(value) {
            addProperty("shortcutMainUrl", value)
        }


    @JvmStatic
    var pushServerVersion: String
        get() = findProperty("pushServerVersion")
        set(value) {
            addProperty("pushServerVersion", value)
        }

    @JvmStatic
    var logfilePrefixName: String
        get() = findProperty("logfilePrefixName")
        set(value) {
            addProperty("logfilePrefixName", value)
        }

    @JvmStatic
    var logWriteMode: Boolean
        get() = findBooleanProperty("logWriteMode", false)
        set(value) {
            addBooleanProperty("logWriteMode", value)
        }
    @JvmStatic
    var logWriteKind: Int
        get() = findIntProperty("logWriteKind", 0)
        set(value) {
            addIntProperty("logWriteKind", value)
        }

    @JvmStatic
    var logPathIndex: Int
        get() = findIntProperty("logPathIndex", 0)
        set(value) {
            addIntProperty("logPathIndex", value)
        }

    @JvmStatic
    var gwVer: String
        get() = findProperty("gwVer")
        set(value) {
            addProperty("gwVer", value)
        }
    @JvmStatic
    var userAgentString: String
        get() = findProperty("userAgentString")
        set(value) {
            addProperty("userAgentString", value)
        }
    @JvmStatic
    var prevLoginDomain: String
        get() = findProperty("prevLoginDomain")
        set(value) {
            addProperty("prevLoginDomain", value)
        }

    @JvmStatic
    var prevLoginEmpId: String
        get() = findProperty("prevLoginEmpId")
        set(value) {
            addProperty("prevLoginEmpId", value)
        }
    @JvmStatic
    var JSESSOINID: String
        get() = findProperty("JSESSOINID")
        set(value) {
            addProperty("JSESSOINID", value)
        }
    @JvmStatic
    var shareUrl: String
        get() = findProperty("shareUrl")
        set(value) {
            addProperty("shareUrl", value)
        }

    @JvmStatic
    var userAuthYN: Boolean
        get() = findBooleanProperty("userAuthYN", false)
        set(value) {
            addBooleanProperty("userAuthYN", value)
        }

    @JvmStatic
    var mobileImageInfo: String
        get() = findProperty("mobileImageInfo")
        set(value) {
            addProperty("mobileImageInfo", value)
        }

    @JvmStatic
    var meCertRequiredYN: Boolean
        get() = findBooleanProperty("meCertRequiredYN", false)
        set(value) {
            addBooleanProperty("meCertRequiredYN", value)
        }

    @JvmStatic
    var bioCertRegRequiredYN: Boolean
        get() = findBooleanProperty("bioCertRegRequiredYN", false)
        set(value) {
            addBooleanProperty("bioCertRegRequiredYN", value)
        }

    @JvmStatic
    var holidaySetting: Boolean
        get() = findBooleanProperty("holidaySetting", false)
        set(value) {
            addBooleanProperty("holidaySetting", value)
        }

    @JvmStatic
    var startDate: String
        get() = findProperty("startDate", "0000")
        set(value) {
            addProperty("startDate", value)
        }
    @JvmStatic
    var endDate: String
        get() = findProperty("endDate", "0600")
        set(value) {
            addProperty("endDate", value)
        }
    @JvmStatic
    var weekDaySettingData: Int
        get() = findIntProperty("weekDaySettingData", 0)
        set(value) {
            addIntProperty("weekDaySettingData", value)
        }

    @JvmStatic
    fun setWeekDaySettingData(weekDaySettingNumber: Int, isCheck: Boolean) {
        // Checking ORs the given bits in. Unchecking XORs them, which flips those bits rather than
        // clearing them. For example, data 5 with number 4 unchecked gives 1, but data 1 with
        // number 4 unchecked gives 5.
        val numCode =
            if (isCheck) weekDaySettingData or weekDaySettingNumber else weekDaySettingData xor weekDaySettingNumber
        weekDaySettingData = numCode

    }

    /**
     * Plain fields with no SharedPreferences key; they start empty on each process start and are
     * never persisted. The same holds for isLogin, gwIpBlocking, autoLoginYN, secuCertUseYn,
     * secuCertURL and logoutStatus.
     */
    @JvmStatic
    var uploadFileModuleName: String = ""
    @JvmStatic
    var uploadFolderID: String = ""


    @JvmStatic
    var psnEmailCertUseYN: Boolean
        get() = findBooleanProperty("psnEmailCertUseYN", false)
        set(value) {
            addBooleanProperty("psnEmailCertUseYN", value)
        }
    @JvmStatic
    var isLogin: Boolean = false
    @JvmStatic
    var fidoAuthYN: Boolean
        get() = findBooleanProperty("fidoAuthYN", false)
        set(value) {
            addBooleanProperty("fidoAuthYN", value)
        }

    @JvmStatic
    var fidoSelectInit: Int
        get() = findIntProperty("fidoSelectInit", ConstDefine.FidoMode.INIT)
        set(value) {
            addIntProperty("fidoSelectInit", value)
        }

    @JvmStatic
    var personalInfoConsent: Boolean
        get() = findBooleanProperty("personalInfoConsent", false)
        set(value) {
            addBooleanProperty("personalInfoConsent", value)
        }

    @JvmStatic
    var languageListInfo: String
        get() = findProperty("LanguageListInfo")
        set(value) {
            addProperty("LanguageListInfo", value)
        }

    @JvmStatic
    var msgUseYN: Boolean
        get() = findBooleanProperty("msgUseYN", false)
        set(value) {
            addBooleanProperty("msgUseYN", value)
        }

    @JvmStatic
    var deviceStatus: String
        get() = findProperty("deviceStatus")
        set(value) {
            addProperty("deviceStatus", value)
        }

    @JvmStatic
    var holidayDate: String
        get() = findProperty("holidayDate")
        set(value) {
            addProperty("holidayDate", value)
        }

    @JvmStatic
    var gwIpBlocking: Boolean = false
    /**
     * Unlike the other boolean flags, this one defaults to true when the key has never been
     * written.
     */
    @JvmStatic
    var pushEnable: Boolean
        get() = findBooleanProperty("pushEnable", true)
        set(value) {
            addBooleanProperty("pushEnable", value)
        }

    @JvmStatic
    var pushMsgReceived: Boolean
        get() = findBooleanProperty("pushMsgReceived", false)
        set(value) {
            addBooleanProperty("pushMsgReceived", value)
        }

    @JvmStatic
    var sessionExfired: Boolean
        get() = findBooleanProperty("sessionExfired", false)
        set(value) {
            addBooleanProperty("sessionExfired", value)
        }

    @JvmStatic
    var holidayResultData: String
        get() = findProperty("holidayResultData")
        set(value) {
            addProperty("holidayResultData", value)
        }



    @JvmStatic
    var autoLoginYN: Boolean = false
    @JvmStatic
    var cmpName: String
        get() = findProperty("${prefix}cmpName")
        set(value) {
            addProperty("${prefix}cmpName", value)
        }
    @JvmStatic
    var shortcutScreenIndex: Int
        get() = findIntProperty("${prefix}shortcutScreenIndex", 0)
        set(value) {
            addIntProperty("${prefix}shortcutScreenIndex", value)
        }

    @JvmStatic
    var secuCertUseYn: Boolean = false
    @JvmStatic
    var secuCertURL: String = ""
    @JvmStatic
    var doNotDisturbMode: Boolean
        get() = findBooleanProperty("doNotDisturbMode", false)
        set(value) {
            addBooleanProperty("doNotDisturbMode", value)
        }

    @JvmStatic
    var noticeKind: Int
        get() = findIntProperty("noticeKind", 0)
        set(value) {
            addIntProperty("noticeKind", value)
        }

    @JvmStatic
    var logoutStatus: Boolean = false


    /* SharedPreference Methods */
    fun createSharedPreferences(): SharedPreferences {
        // Fetched anew on each call; every add and find method goes through this, so they all
        // share the one default preferences file tied to context.
        return PreferenceManager.getDefaultSharedPreferences(context)
    }

    /**
     * commit() writes synchronously before returning, so a value set here is visible to the next
     * getter; its boolean result is ignored.
     */
    fun addProperty(key: String, value: String) {
        val pref = createSharedPreferences()
        val editor = pref.edit()
        editor.putString(key, value)
        editor.commit()
    }

    /**
     * The default is returned when the key is missing, and the elvis fallback turns a null result
     * into "". A key holding a non-String value makes getString throw.
     */
    fun findProperty(key: String, defaultValue: String = ""): String {
        val pref = createSharedPreferences()
        val value = pref.getString(key, defaultValue)
        return value ?: ""
    }

    fun removeProperty(key: String) {
        val pref = createSharedPreferences()
        val editor = pref.edit()
        editor.remove(key).commit()
    }

    fun addLongProperty(key: String, value: Long) {
        val pref = createSharedPreferences()
        val editor = pref.edit()
        editor.putLong(key, value)
        editor.commit()
    }

    fun findLongProperty(key: String, defaultValue: Long): Long {
        val pref = createSharedPreferences()
        return pref.getLong(key, defaultValue)
    }

    fun addBooleanProperty(key: String, value: Boolean) {
        val pref = createSharedPreferences()
        val editor = pref.edit()
        editor.putBoolean(key, value)
        editor.commit()
    }

    fun findBooleanProperty(key: String, defaultValue: Boolean): Boolean {
        val pref = createSharedPreferences()
        return pref.getBoolean(key, defaultValue)
    }

    fun addIntProperty(key: String, value: Int) {
        val pref = createSharedPreferences()
        val editor = pref.edit()
        editor.putInt(key, value)
        editor.commit()
    }

    fun findIntProperty(key: String, defaultValue: Int): Int {
        val pref = createSharedPreferences()
        return pref.getInt(key, defaultValue)
    }


    fun addPropertyStringSet(key: String, value: Set<String>) {
        val pref = createSharedPreferences()
        val editor = pref.edit()
        editor.putStringSet(key, value)
        editor.commit()
    }

    fun findPropertyStringSet(key: String): Set<String> {
        val pref = createSharedPreferences()
        // Missing keys yield an empty set. The returned set is exposed directly, so callers copy
        // it before changing it, as saveLoginInfo does.
        val value = pref.getStringSet(key, LinkedHashSet())
        return value ?: LinkedHashSet()
    }


    /**
     * Clears prefix first so that every assignment below writes the unprefixed current slot.
     * userId and password are encrypted again by their setters. gwDomain, lastLoginUserId and the
     * user-ID sets are not touched.
     */
    fun updateLoginInfo(loginInfo: LoginInfo) {

        //prefix 를 제거하고 최근 로그인 정보를 사용한다.
        prefix = ""

        gwMobilePushDomain = loginInfo.gwMobilePushDomain
        gwMobileDomain = loginInfo.gwMobileDomain
        userId = loginInfo.userId
        password = loginInfo.password
        empId = loginInfo.empId
        cmpId = loginInfo.cmpId
        deptId = loginInfo.deptId
        skinColorIndex = loginInfo.skinColorIndex
        autoLogin = loginInfo.autoLogin
        startScreenIndex = loginInfo.startScreenIndex
        shortcutScreenIndex = loginInfo.shortcutScreenIndex
        gwLoginMethod = loginInfo.gwLoginMethod
        deptName = loginInfo.deptName
        cmpName = loginInfo.cmpName
        autoLoginFido = loginInfo.autoLoginFido
    }

    /**
     * Reads the domain, SSL and language settings from their plain keys and the user fields under
     * the prefix in force when called. Setting prefix before calling therefore exports a saved
     * slot.
     */
    fun toFidoLoginInfo(): FidoLoginInfo {
        writeLog(31, "toFidoLoginInfo()")
        writeLog(31, "prefix = $prefix")

        val fidoLoginInfo = FidoLoginInfo(
            gwDomain,
            sslSupport,
            sslPort,
            currLanguage.code,
            gwMobilePushDomain,
            gwMobileDomain,
            userId,
            password,
            empId,
            cmpId,
            deptId,
            skinColorIndex,
            autoLogin,
            startScreenIndex,
            shortcutScreenIndex,
            gwLoginMethod,
            deptName,
            cmpName
        )

        // Reset only after all constructor arguments have been evaluated; whatever prefix the
        // caller set is cleared here, even if it was already empty.
        prefix = ""

        writeLog(31, fidoLoginInfo.toString())
        return fidoLoginInfo
    }

    /**
     * Writes into the unprefixed slot, including sslSupport and sslPort. gwLoginMethod,
     * autoLoginFido, gwDomain and currLanguage are left as they were, even though toFidoLoginInfo
     * reads the last two.
     */
    fun updateFidoLoginInfo(fidoLoginInfo: FidoLoginInfo) {
        //prefix 를 제거하고 최근 로그인 정보를 사용한다.
        writeLog(31, "updateFidoLoginInfo()\nfidoLoginInfo = $fidoLoginInfo")

        prefix = ""
        writeLog(31, "prefix = $prefix")

        // The prefix must already be empty at this point, or these writes would land in a saved
        // slot instead of the current one.
        sslSupport = fidoLoginInfo.sslSupport
        sslPort = fidoLoginInfo.sslPort
        gwMobilePushDomain = fidoLoginInfo.gwMobilePushDomain
        gwMobileDomain = fidoLoginInfo.gwMobileDomain
        userId = fidoLoginInfo.userId
        password = fidoLoginInfo.password
        empId = fidoLoginInfo.empId
        cmpId = fidoLoginInfo.cmpId
        deptId = fidoLoginInfo.deptId
        skinColorIndex = fidoLoginInfo.skinColorIndex
        autoLogin = fidoLoginInfo.autoLogin
        startScreenIndex = fidoLoginInfo.startScreenIndex
        shortcutScreenIndex = fidoLoginInfo.shortcutScreenIndex
        deptName = fidoLoginInfo.deptName
        cmpName = fidoLoginInfo.cmpName
    }

}
