/*
 * Holds the FIDO authentication details attached to a push of type FAU and makes them Parcelable
 * so they travel inside NACustomDataInfo. The values arrive as strings plus a policy map and a
 * list of accepted AAIDs, and every string defaults to empty rather than null.
 */
package com.cyvotec.gwoneui.push

import android.os.Parcel
import android.os.Parcelable
import java.util.Arrays

class NAFidoAuthBody : Parcelable {
    var result = ""
    var resultMsg = ""
    var loginIdType = ""
    var empId = ""
    var appID = ""
    var cmpId = ""
    var deptId = ""
    var userId = ""
    var token = ""

    // 보내는 사용자 메일
    private var senderEmail = ""

    // 보내는 사용자 사번
    var senderEmpId = ""

    var url = ""

    // 조건 정보
    var policy: Map<String, Any> = emptyMap()
    /**
     * Read back with createStringArray, which matches the length-prefixed layout of
     * writeStringArray. A null array from the parcel becomes an empty array.
     */
    var acceptedAAIDs: Array<String> = arrayOf()

    constructor()

    /**
     * Arrays.toString prints the array's elements; interpolating the array directly would print
     * only its type and identity hash.
     */
    override fun toString(): String {
        return "NAFidoAuthBody(result='$result', resultMsg='$resultMsg', loginIdType='$loginIdType', empId='$empId', appID='$appID', cmpId='$cmpId', deptId='$deptId', userId='$userId', token='$token', senderEmail='$senderEmail', senderEmpId='$senderEmpId', url='$url', policy=$policy, getAcceptedAAIDs=${Arrays.toString(acceptedAAIDs)})"
    }

    /**
     * policy is left out of the parcel, so a copy rebuilt from it has an empty policy map.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(result)
        parcel.writeString(resultMsg)
        parcel.writeString(loginIdType)
        parcel.writeString(empId)
        parcel.writeString(appID)
        parcel.writeString(cmpId)
        parcel.writeString(deptId)
        parcel.writeString(userId)
        parcel.writeString(token)
        parcel.writeString(senderEmail)
        parcel.writeString(senderEmpId)
        parcel.writeString(url)
        parcel.writeStringArray(acceptedAAIDs)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Mirrors writeToParcel field for field, so the string array must stay last to match the write
     * side.
     */
    constructor(parcel: Parcel) : this() {
        result = parcel.readString() ?: ""
        resultMsg = parcel.readString() ?: ""
        loginIdType = parcel.readString() ?: ""
        empId = parcel.readString() ?: ""
        appID = parcel.readString() ?: ""
        cmpId = parcel.readString() ?: ""
        deptId = parcel.readString() ?: ""
        userId = parcel.readString() ?: ""
        token = parcel.readString() ?: ""
        senderEmail = parcel.readString() ?: ""
        senderEmpId = parcel.readString() ?: ""
        url = parcel.readString() ?: ""
        acceptedAAIDs = parcel.createStringArray() ?: emptyArray()
    }

    companion object {
        @JvmField
        val CREATOR = FidoAuthBodyCreator()
    }

    class FidoAuthBodyCreator : Parcelable.Creator<NAFidoAuthBody> {
        override fun createFromParcel(parcel: Parcel): NAFidoAuthBody {
            return NAFidoAuthBody(parcel)
        }

        override fun newArray(size: Int): Array<NAFidoAuthBody?> {
            return arrayOfNulls(size)
        }
    }

}
