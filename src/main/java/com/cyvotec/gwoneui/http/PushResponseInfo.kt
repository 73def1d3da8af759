package com.cyvotec.gwoneui.http

/**
 * Returned to the listener instead of ServerResponseInfo when the task sets useDetailResult.
 */
class PushResponseInfo : ServerResponseInfo() {

    var serverErrMsg: String? = null
    /**
     * Int fields default to 0 and String fields to null until they are set.
     */
    var noticeKind = 0
    var gwVer: String? = null
    var pushVer: String? = null
    var moduleKind = 0
    var deviceStatus: String? = null

    /**
     * Leaves out command, appVer, updateYN, deviceCertYN and retXmlData.
     */
    override fun toString(): String {
        return ("ResponsePushInfo{" +
                "serverErrMsg='" + serverErrMsg + '\''.toString() +
                ", noticeKind=" + noticeKind +
                ", gwVer='" + gwVer + '\''.toString() +
                ", mPushVer='" + pushVer + '\''.toString() +
                ", moduleKind='" + moduleKind + '\''.toString() +
                ", resultCode='" + resultCode + '\''.toString() +
                ", resultMsg='" + resultMsg + '\''.toString() +
                ", empId='" + empId + '\''.toString() +
                ", statusCode=" + statusCode +
                ", deviceStatus=" + deviceStatus +
                '}'.toString())
    }
}
