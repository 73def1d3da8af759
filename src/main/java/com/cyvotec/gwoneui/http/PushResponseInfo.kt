package com.cyvotec.gwoneui.http

/**
 * Returned to the listener instead of ResponseInfo2 when the task calls setUseDetailResult(true).
 */
class PushResponseInfo : ResponseInfo2() {

    private var serverErrMsg: String? = null
    /**
     * Int fields default to 0 and String fields to null until a setter runs.
     */
    private var noticeKind = 0
    private var gwVer: String? = null
    private var pushVer: String? = null
    private var moduleKind = 0
    private var deviceStatus: String? = null

    fun getServerErrMsg(): String? {
        return serverErrMsg
    }

    fun getNoticeKind(): Int {
        return noticeKind
    }

    fun getModuleKind(): Int {
        return moduleKind
    }

    fun getDeviceStatus(): String? {
        return deviceStatus
    }

    fun setGwVer(newGwVer: String?) {
        this.gwVer = newGwVer
    }
    fun setPushVer(newPushVer: String?) {
        this.pushVer = newPushVer
    }

    fun setModuleKind(newModuleKind: Int) {
        this.moduleKind = newModuleKind
    }

    fun setNoticeKind(newNoticeKind: Int) {
        this.noticeKind = newNoticeKind
    }

    fun setServerErrMsg(newServerErrMsg: String?) {
        this.serverErrMsg = newServerErrMsg
    }

    fun setDeviceStatus(newDeviceStatus: String?) {
        deviceStatus = newDeviceStatus
    }

    /**
     * Leaves out command, appVer, updateYN, deviceCertYN and retXmlData. Private base fields are
     * read through getters, while protected empId is read directly.
     */
    override fun toString(): String {
        return ("ResponsePushInfo{" +
                "serverErrMsg='" + serverErrMsg + '\''.toString() +
                ", noticeKind=" + noticeKind +
                ", gwVer='" + gwVer + '\''.toString() +
                ", mPushVer='" + pushVer + '\''.toString() +
                ", moduleKind='" + moduleKind + '\''.toString() +
                ", resultCode='" + getResultCode() + '\''.toString() +
                ", resultMsg='" + getResultMsg() + '\''.toString() +
                ", empId='" + empId + '\''.toString() +
                ", statusCode=" + getStatusCode() +
                ", deviceStatus=" + deviceStatus +
                '}'.toString())
    }
}
