/*
 * Holds the custom fields of one push message and makes them Parcelable so they can cross process
 * or component boundaries. The parcel constructor reads the fields back in exactly the order
 * writeToParcel writes them, ending with the nested NAFidoAuthBody. CREATOR is the entry point
 * Android uses to rebuild instances.
 */
package com.cyvotec.gwoneui.push

import android.os.Parcel
import android.os.Parcelable

class NACustomDataInfo : Parcelable {
    // 푸시 메세지 제목
    var title = ""

    // 푸시 메세지 본문
    var body = ""

    // 푸시 알림음 파일명
    private var sound = ""

    // 푸시 뱃지 카운트
    var badgeCount: Int = 0

    // 푸시 모드
    var pushMode = ""

    // 푸시 타입 (FAU:FidoAuth)
    var pushType = ""

    // 보내는 사용자 명
    var senderName = ""

    // 보내는 사용자 담당업무
    var senderPosition = ""

    // 보내는 사용자 명 + 담당업무
    var senderNameAndPosition = ""

    // 보내는 사용자 메일
    private var senderEmail = ""

    // 보내는 사용자 사번
    var senderEmpId = ""

    // 푸시 URL
    var url = ""

    // 사일런트 푸시 여부
    var silentmsgYn = false

    // 커스텀별 추가정보 (FAU)
    var fidoAuthBody = NAFidoAuthBody()

    /**
     * Only toString reads this map. It is not part of the parcel, so an instance rebuilt from a
     * parcel has it empty.
     */
    private var messengerBody: Map<String, Any> = LinkedHashMap()

    /**
     * This is an exact, case-sensitive match on pushType, so values such as "fau" or " FAU" give
     * false.
     */
    val isFidoAuth: Boolean
        get() = pushType == "FAU"

    override fun toString(): String {
        return "NACustomDataInfo(title='$title', body='$body', sound='$sound', badgeCount=$badgeCount, pushMode='$pushMode', pushType='$pushType', senderName='$senderName', senderPosition='$senderPosition', senderNameAndPosition='$senderNameAndPosition', senderEmail='$senderEmail', senderEmpId='$senderEmpId', url='$url', silentmsgYn=$silentmsgYn, fidoAuthBody=$fidoAuthBody, messengerBody=$messengerBody)"
    }

    constructor()

    /**
     * The field order here is the wire format. Any field that is added or moved must change at the
     * same place in the parcel constructor, or every later read shifts.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(body)
        parcel.writeString(sound)
        parcel.writeInt(badgeCount)
        parcel.writeString(pushMode)
        parcel.writeString(pushType)
        parcel.writeString(senderName)
        parcel.writeString(senderPosition)
        parcel.writeString(senderNameAndPosition)
        parcel.writeString(senderEmail)
        parcel.writeString(senderEmpId)
        parcel.writeString(url)
        // The boolean is stored as one byte: 1 for true and 0 for false.
        parcel.writeByte((if (silentmsgYn) 1 else 0).toByte())
        parcel.writeParcelable(fidoAuthBody, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Calls the empty constructor for defaults, then overwrites each field. A null string read
     * falls back to an empty string, and a missing nested body falls back to a fresh
     * NAFidoAuthBody.
     */
    constructor(parcel: Parcel) : this() {
        title = parcel.readString() ?: ""
        body = parcel.readString() ?: ""
        sound = parcel.readString() ?: ""
        badgeCount = parcel.readInt()
        pushMode = parcel.readString() ?: ""
        pushType = parcel.readString() ?: ""
        senderName = parcel.readString() ?: ""
        senderPosition = parcel.readString() ?: ""
        senderNameAndPosition = parcel.readString() ?: ""
        senderEmail = parcel.readString() ?: ""
        senderEmpId = parcel.readString() ?: ""
        url = parcel.readString() ?: ""
        silentmsgYn = parcel.readByte() != 0.toByte()
        fidoAuthBody = parcel.readParcelable(NAFidoAuthBody::class.java.classLoader) ?: NAFidoAuthBody()
    }

    companion object {
        @JvmField
        val CREATOR = CustomDataInfoCreator()
    }

    class CustomDataInfoCreator : Parcelable.Creator<NACustomDataInfo> {
        override fun createFromParcel(parcel: Parcel): NACustomDataInfo {
            return NACustomDataInfo(parcel)
        }

        override fun newArray(size: Int): Array<NACustomDataInfo?> {
            return arrayOfNulls(size)
        }
    }

}
