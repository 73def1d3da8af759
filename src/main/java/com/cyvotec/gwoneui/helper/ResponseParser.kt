/*
 * Parses the server's JSON responses into the caller's ServerResponseInfo or PushResponseInfo and
 * into the shared NADataStore and NAProperties singletons. parseLogin chooses the active
 * department from NADataStore.departmentList, which parseDepartments fills, so the departments
 * must be parsed first for that choice to work. None of these functions throws: each exception is
 * logged with writeLog(31, …). Any fields that were set before the failure keep their values, and
 * only parseServerInfo and parseSecuCertConfig reset values on failure.
 */
package com.cyvotec.gwoneui.helper

import android.text.TextUtils
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.DeviceStatusType
import com.cyvotec.gwoneui.datastore.NADataStore
import com.cyvotec.gwoneui.datastore.NADepartment
import com.cyvotec.gwoneui.datastore.NAGwMenu
import com.cyvotec.gwoneui.datastore.NALanguage
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.http.PushResponseInfo
import com.cyvotec.gwoneui.http.ServerResponseInfo
import kr.co.cyvotec.util.Util
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

fun parseDepartments(jsonStr: String?, resInfo: ServerResponseInfo) {
    try {
        val ds = NADataStore.shared
        // The list is cleared before parsing. A failure partway through leaves only the
        // departments added so far.
        ds.departmentList.clear()

        val jobj = JSONObject(jsonStr)
        resInfo.resultCode = Util.getJsonStringData(jobj, "result")
        resInfo.resultMsg = Util.getJsonStringData(jobj, "resultMsg")
        resInfo.deviceCertYN = Util.getJsonStringData(jobj, "deviceCertYN")
        resInfo.autoLoginYN = Util.getJsonStringData(jobj, "autoLoginYN")

        val naonCallUseYn = Util.getJsonStringData(jobj, "naonCallUseYn")
        // The "Y"/"N" flags become booleans. Anything other than an exact "Y", including missing
        // or lower-case values, becomes false.
        resInfo.naonCallUseYn = "Y" == naonCallUseYn

        val kisaIssue = Util.getJsonStringData(jobj, "kisaIssue")
        resInfo.setKisaIssue("Y" == kisaIssue)

        // A missing or empty autoLoginYN defaults to "Y", so auto-login is on unless the server
        // says otherwise.
        if (resInfo.autoLoginYN == null || resInfo.autoLoginYN!!.isEmpty()) {
            resInfo.autoLoginYN = "Y"
        }

        val jarrDept = Util.getJsonArrayData(jobj, "dept")
        var i = 0
        val n = jarrDept.length()
        while (i < n) {
            val jobjDept = jarrDept.getJSONObject(i)
            val cmpId        = Util.getJsonStringData(jobjDept, "cmpId")
            val cmpName      = Util.getJsonStringData(jobjDept, "cmpName")
            val deptId       = Util.getJsonStringData(jobjDept, "deptId")
            val deptName     = Util.getJsonStringData(jobjDept, "deptName")
            val userId       = Util.getJsonStringData(jobjDept, "userId")
            val empId        = Util.getJsonStringData(jobjDept, "empId")
            val empName      = Util.getJsonStringData(jobjDept, "empName")
            val addition     = Util.getJsonStringData(jobjDept, "additionValue")
            val additionText = Util.getJsonStringData(jobjDept, "additionText")
            val fidoAuthYN   = Util.getJsonStringData(jobjDept, "fidoAuthYN")
            val userAuthYN   = Util.getJsonStringData(jobjDept, "userAuthYN")
            val bioCertRegRequiredYN = Util.getJsonStringData(jobjDept, "bioCertRegRequiredYN")
            val meCertRequiredYN     = Util.getJsonStringData(jobjDept, "meCertRequiredYN")
            val psnEmailCertUseYN    = Util.getJsonStringData(jobjDept, "psnEmailCertUseYN")
            val bassDeptYn   = Util.getJsonStringData(jobjDept, "bassDeptYn")
            val bassAfftlsYn = Util.getJsonStringData(jobjDept, "bassAfftlsYn")

            val dept = NADepartment().apply {
                this.cmpId = cmpId
                this.cmpName = cmpName
                this.deptId = deptId
                this.deptName = deptName
                this.userId = userId
                this.empId = empId
                this.empName = empName
                this.fidoAuthYN = "Y" == fidoAuthYN
                this.fidoUserAuthYN = "Y" == userAuthYN
                this.bioCertRegRequiredYN = "Y" == bioCertRegRequiredYN
                // Unlike the other flags, this one defaults to true. An empty value or "Y" gives
                // true, and only a non-empty value other than "Y" gives false.
                this.meCertRequiredYN = TextUtils.isEmpty(meCertRequiredYN) || "Y" == meCertRequiredYN
                this.psnEmailCertUseYN = "Y" == psnEmailCertUseYN
                // additionValue is '|'-separated; the third part is the domain
                val add = addition.split(Regex("[|]"))
                // Example: "a|b|c" splits into three parts, so the domain is "c". "a|b" has only
                // two parts, so the domain is "". Any parts after the third are ignored.
                if (add.size < 3) {
                    this.additionlDomain = ""
                } else {
                    this.additionlDomain = add[2]
                }
                this.additionValue = addition
                this.additionText = additionText
                this.bassDeptYn = bassDeptYn
                this.bassAfftlsYn = bassAfftlsYn
            }
            ds.addDepartment(dept)
            i++
        }
    } catch (e: Exception) {
        writeLog(31, e.toString())
    }
}

fun parseGwMenu(jsonStr: String): Boolean {
    writeLog(31, "parserGwMenu()")

    // An empty string returns false without touching gwMenuList.
    if (jsonStr.isEmpty()) return false

    try {
        // Menus are collected in a local list and assigned only after every entry has parsed, so a
        // failure keeps the previous gwMenuList intact.
        val list = mutableListOf<NAGwMenu>()
        val jarrMenu = JSONArray(jsonStr)
        var i = 0
        val n = jarrMenu.length()
        while (i < n) {
            val menu = NAGwMenu()
            val jobjMenu = jarrMenu.getJSONObject(i)
            menu.parseJson(jobjMenu)
            // relative menu URLs get the mobile domain prepended
            try {
                URL(menu.menuUrl)
            } catch (e: Exception) {
                writeLog(31, e.toString())
                menu.menuUrl = ConstDefine.mobileDomain + menu.menuUrl
            }
            list.add(menu)
            i++
        }
        NADataStore.shared.gwMenuList = list
        return true
    } catch (e: Exception) {
        writeLog(31, e.toString())
    }

    return false
}

/**
 * Languages are appended to outList, which is not cleared first. The caller must pass an empty
 * list to avoid duplicates.
 */
fun parseLanguages(json: String?, resInfo: ServerResponseInfo, outList: MutableList<NALanguage>) {
    try {
        val jobj = JSONObject(json)
        resInfo.resultCode = Util.getJsonStringData(jobj, "result")
        resInfo.resultMsg = Util.getJsonStringData(jobj, "resultMsg")

        val jarr = Util.getJsonArrayData(jobj, "lang")
        var i = 0
        val n = jarr.length()
        while (i < n) {
            val jobjL = jarr.getJSONObject(i)
            val name = Util.getJsonStringData(jobjL, "name")
            val code = Util.getJsonStringData(jobjL, "code")
            val lang = NALanguage().apply {
                this.name = name
                this.code = code
            }
            outList.add(lang)
            i++
        }
        // The raw "lang" array is saved as a string only after every entry has parsed, so a failed
        // parse leaves the earlier saved value unchanged.
        NAProperties.shared.languageListInfo = jarr.toString()
    } catch (e: Exception) {
        writeLog(31, e.toString())
    }
}

fun parseLogin(json: String?, resInfo: ServerResponseInfo) {
    try {
        val jobj = JSONObject(json)
        resInfo.resultCode = Util.getJsonStringData(jobj, "result")
        resInfo.resultMsg = Util.getJsonStringData(jobj, "resultMsg")

        val jobjData = Util.getJsonObjectData(jobj, "data")
        val mobileDomain = Util.getJsonStringData(jobjData, "mobileDomain")
        val mobileMailDomain = Util.getJsonStringData(jobjData, "mobileMailDomain")
        val empId = Util.getJsonStringData(jobjData, "empId")
        val empName = Util.getJsonStringData(jobjData, "empName")
        val msgUseYN = Util.getJsonStringData(jobjData, "msgUseYN")

        // The version is cut to its first two numbers. Example: "7.2.1" gives "7.2" and then 7.2f.
        // A single number such as "8", or a missing value, reaches `version!!`, throws, and falls
        // back to 7.0f.
        var gwVer = 7.0f
        try {
            var version = Util.getJsonStringData(jobjData, "gwVer")
            if (version != null) {
                val versionToken = version.split(Regex("[.]"))
                version = if (versionToken.size > 2) {
                    versionToken[0] + "." + versionToken[1]
                } else if (versionToken.size == 2) {
                    versionToken[0] + "." + versionToken[1]
                } else {
                    null
                }
            }
            gwVer = version!!.toFloat()
        } catch (e: Exception) {
            writeLog(31, e.toString())
            gwVer = 7.0f
        }

        val pushMode = Util.getJsonStringData(jobjData, "pushMode")

        val jobjGwUrl = Util.getJsonObjectData(jobjData, "gwUrl")
        val gwHomeUrl = Util.getJsonStringData(jobjGwUrl, "home")
        val shortCutMainUrl = Util.getJsonStringData(jobjGwUrl, "post")
        val shareUrl = Util.getJsonStringData(jobjGwUrl, "share")

        val jobjInCoomingCall = Util.getJsonObjectData(jobjData, "incommingCall")
        val callerVersion = Util.getJsonStringData(jobjInCoomingCall, "incommingCallListVersion")
        val callerDisplayYN = Util.getJsonStringData(jobjInCoomingCall, "incommingCallDisplayYN")

        val jobjSecuCert = Util.getJsonObjectData(jobjData, "secuCert")
        val isSecuCertUseYn = Util.getJsonStringData(jobjSecuCert, "isSecuCertUseYn")
        val secuCertURL = Util.getJsonStringData(jobjSecuCert, "secuCertURL")

        val certifyToken = Util.getJsonStringData(jobjData, "certifyToken")
        // Only whether the token is present is logged, never its value.
        writeLog(31, "certifyToken = " + if (certifyToken.isNullOrEmpty()) "(empty)" else "(set)")

        val props = NAProperties.shared
        props.gwHomeUrl = gwHomeUrl
        props.shortcutMainUrl = shortCutMainUrl
        props.shareUrl = shareUrl
        props.empId = empId
        props.gwMobileDomain = mobileDomain
        // The float is stored through toString, so 7.2f is saved as "7.2" and 7.0f as "7.0".
        props.gwVer = gwVer.toString()
        props.msgUseYN = "Y" == msgUseYN

        NADataStore.certifyToken = certifyToken

        writeLog(31, "shareUrl = $shareUrl")

        val ds = NADataStore.shared
        val depList = ds.departmentList

        // The saved props.deptId is looked up in the department list. The first matching
        // department supplies deptId, cmpId, deptName and empId, and those replace the empId set
        // from the login data above.
        var deptId = props.deptId
        var flag = false
        val size = depList.size
        if (size > 0) {
            var i = 0
            while (i < size) {
                val dept = depList[i]
                if (dept.deptId == deptId) {
                    props.deptId = dept.deptId
                    props.cmpId = dept.cmpId
                    props.deptName = dept.deptName
                    props.empId = dept.empId
                    flag = true
                    break
                }
                i++
            }
        }
        // fall back to the first department when the saved one is not in the list
        if (!flag) {
            if (depList.size > 0) {
                val dept = depList[0]
                props.deptId = dept.deptId
                props.cmpId = dept.cmpId
                props.deptName = dept.deptName
                props.empId = dept.empId
            }
        }
    } catch (e: Exception) {
        writeLog(31, e.toString())
    }

    // This runs whether or not parsing failed.
    writeLog(31, "parserLogin end....")
}

fun parseServerInfo(json: String?, resultInfo: PushResponseInfo) {
    try {
        val jobjRet = org.json.JSONObject(json)
        resultInfo.resultCode = Util.getJsonStringData(jobjRet, "resultCode")
        resultInfo.resultMsg = Util.getJsonStringData(jobjRet, "resultMsg")
        resultInfo.serverErrMsg = Util.getJsonStringData(jobjRet, "serverErrMsg")
        resultInfo.noticeKind = Util.getJsonIntData(jobjRet, "noticeKind")
        resultInfo.gwVer = Util.getJsonStringData(jobjRet, "gwVer")
        resultInfo.pushVer = Util.getJsonStringData(jobjRet, "mPushVer")
        resultInfo.deviceStatus = Util.getJsonStringData(jobjRet, "deviceStatus")
        resultInfo.moduleKind = Util.getJsonIntData(jobjRet, "moduleKind")

        // A missing or empty deviceStatus is treated as DeviceStatusType.stop.
        if (resultInfo.deviceStatus == null || resultInfo.deviceStatus!!.isEmpty()) {
            resultInfo.deviceStatus = DeviceStatusType.stop.value
        }
    } catch (e: Exception) {
        writeLog(31, e.toString())
        // An empty resultCode tells callers the response could not be parsed, even if some fields
        // were already filled.
        resultInfo.resultCode = ""
    }
}

fun parseSecuCertConfig(json: String?, resultInfo: ServerResponseInfo) {
    writeLog(31, "parserSecucertConfig()")

    var isResult = false
    try {
        val jobjRet = JSONObject(json)
        resultInfo.resultCode = Util.getJsonStringData(jobjRet, "resultCode")
        resultInfo.resultMsg = Util.getJsonStringData(jobjRet, "resultMsg")
        val isGwIpBlocking = "Y" == Util.getJsonStringData(jobjRet, "isGwIpBlocking")
        val isSecuCertUseYn = "Y" == Util.getJsonStringData(jobjRet, "isSecuCertUseYn")
        val secuCertURL = Util.getJsonStringData(jobjRet, "secuCertURL")
        // Only resultCode "00" applies the server's settings. Any other code, or a parse failure,
        // leaves isResult false, and the block below then resets all three settings to off or
        // empty.
        if ("00" == resultInfo.resultCode) {
            isResult = true

            val props = NAProperties.shared
            props.gwIpBlocking = isGwIpBlocking
            props.secuCertUseYn = isSecuCertUseYn
            props.secuCertURL = secuCertURL
        }
        writeLog(31, "resInfo = $resultInfo")
    } catch (e: Exception) {
        writeLog(31, e.toString())
    }

    if (!isResult) {
        val props = NAProperties.shared
        props.gwIpBlocking = false
        props.secuCertUseYn = false
        props.secuCertURL = ""
    }
}
