/*
 * Holds fields from a server reply and is handed to the ResultListener callbacks. Most strings
 * start empty, deviceCertYN and empId start null, autoLoginYN starts as "Y", and statusCode starts
 * at -1. command and retXmlData are private, and empId can be changed only here or in subclasses.
 * isKisaIssue can be changed only through setKisaIssue, and toString prints every field.
 */
package com.cyvotec.gwoneui.http

open class ServerResponseInfo() {
    private var command: String? = null

    var resultCode: String? = ""
    var resultMsg: String? = ""
    private var retXmlData: String = ""

    var appVer: String? = ""

    var updateYN: String? = ""

    /**
     * 기기 인증 여부.
     */
    var deviceCertYN: String? = null


    var autoLoginYN : String? = "Y"    // 기본값은 Y
    protected var empId : String? = null

    /**
     * Stays -1 until statusCode is set.
     */
    var statusCode = -1
    var naonCallUseYn = false
    /**
     * KISA 보안 이슈 여부.
     */
    var isKisaIssue = false
        private set

    fun setKisaIssue(kisaIssue: Boolean) {
        isKisaIssue = kisaIssue
    }

    override fun toString(): String {
        return "ResponseInfo(command=" + command + ", resultCode=" + resultCode + ", resultMsg=" + resultMsg + ", retXmlData=" + retXmlData + ", appVer=" + appVer + ", updateYn=" + updateYN + ", deviceCertYN=" + deviceCertYN + ", autoLoginYN='" + autoLoginYN + '\''.toString() + ", empId=" + empId + ", statusCode=" + statusCode + ", naonCallUseYn=" + naonCallUseYn + ", kisaIssue=" + isKisaIssue + ')'
    }
}
