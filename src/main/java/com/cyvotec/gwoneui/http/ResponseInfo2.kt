package com.cyvotec.gwoneui.http

/**
 * Each task holds one instance and passes that same object to its listener.
 */
open class ResponseInfo2() {
    private var command: String? = null

    /**
     * Code and message start empty, while command and deviceCertYN start null.
     */
    private var resultCode: String? = ""
    private var resultMsg: String? = ""
    private var retXmlData: String = ""

    private var appVer: String? = ""

    private var updateYN: String? = ""

    /**
     * 기기 인증 여부.
     */
    private var deviceCertYN: String? = null


    private var autoLoginYN : String = "Y"    // 기본값은 Y
    protected var empId : String? = null

    /**
     * Stays -1 until setStatusCode is called.
     */
    private var statusCode = -1
    private var naonCallUseYn = false
    /**
     * KISA 보안 이슈 여부.
     */
    var isKisaIssue = false
        /**
         * Outside the class, this can change only through setKisaIssue.
         */
        private set

    fun getAutoLoginYN(): String {
        return autoLoginYN
    }

    fun setAutoLoginYN(autoLoginYN: String) {
        this.autoLoginYN = autoLoginYN
    }

    fun setKisaIssue(kisaIssue: Boolean) {
        isKisaIssue = kisaIssue
    }

    fun getResultCode(): String? {
        return resultCode
    }

    fun setResultCode(resultCode: String?) {
        this.resultCode = resultCode
    }

    fun getResultMsg(): String? {
        return resultMsg
    }

    fun setResultMsg(resultMsg: String?) {
        this.resultMsg = resultMsg
    }

    fun getStatusCode(): Int {
        return statusCode
    }

    fun setStatusCode(statusCode: Int) {
        this.statusCode = statusCode
    }

    fun setUpdateYN(updateYN: String?) {
        this.updateYN = updateYN
    }

    fun setAppVer(newAppVer: String?) {
        this.appVer = newAppVer
    }

    fun setDeviceCertYN(newDeviceCertYN: String?)
    {
        this.deviceCertYN = newDeviceCertYN
    }

    fun setNaonCallUseYn(useYn: Boolean) {
        naonCallUseYn = useYn
    }

    /**
     * Prints every field, including empId and retXmlData, so anything that logs this string logs
     * those values too.
     */
    override fun toString(): String {
        return "ResponseInfo(command=" + command + ", resultCode=" + resultCode + ", resultMsg=" + resultMsg + ", retXmlData=" + retXmlData + ", appVer=" + appVer + ", updateYn=" + updateYN + ", deviceCertYN=" + deviceCertYN + ", autoLoginYN='" + autoLoginYN + '\''.toString() + ", empId=" + empId + ", statusCode=" + statusCode + ", naonCallUseYn=" + naonCallUseYn + ", kisaIssue=" + isKisaIssue + ')'
    }
}
