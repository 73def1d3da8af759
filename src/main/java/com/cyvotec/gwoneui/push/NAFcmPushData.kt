/*
 * Carries one received FCM message: its ids, send time, title, body, badge, sound, the parsed
 * custom data, and whether the user opened the app from the notification. It is Parcelable so it
 * can be passed between components, and the nested NACustomDataInfo is written through its own
 * writeToParcel.
 */
package com.cyvotec.gwoneui.push

import android.os.Parcel
import android.os.Parcelable

class NAFcmPushData(
    var gcmSenderId: String = "",
    var gcmMessageId: String = "",
    var sendTime: Long = 0,
    var title: String = "",
    var body: String = "",
    var badge: Int = 0,
    var sound: String = "",
    var customData: NACustomDataInfo = NACustomDataInfo(),
    // 노티를 클릭해서 앱을 실행한 경우
    var isNotiClicked: Boolean = false
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(gcmSenderId)
        parcel.writeString(gcmMessageId)
        parcel.writeLong(sendTime)
        parcel.writeString(title)
        parcel.writeString(body)
        parcel.writeInt(badge)
        parcel.writeString(sound)
        // writeParcelable stores the class name before the content, which is why the reader needs
        // NACustomDataInfo's class loader.
        parcel.writeParcelable(customData, flags)
        parcel.writeByte((if (isNotiClicked) 1 else 0).toByte())
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "NAPushData(gcmSenderId='$gcmSenderId', gcmMessageId='$gcmMessageId', sendTime=$sendTime, title='$title', body='$body', badge=$badge, sound='$sound', customData=$customData, isNotiClicked=$isNotiClicked)"
    }

    /**
     * Reads in the same order as writeToParcel. sendTime is a long and badge an int, so swapping
     * their order would misread every field that follows.
     */
    constructor(parcel: Parcel) : this() {
        gcmSenderId = parcel.readString() ?: ""
        gcmMessageId = parcel.readString() ?: ""
        sendTime = parcel.readLong()
        title = parcel.readString() ?: ""
        body = parcel.readString() ?: ""
        badge = parcel.readInt()
        sound = parcel.readString() ?: ""
        customData = parcel.readParcelable(NACustomDataInfo::class.java.classLoader) ?: NACustomDataInfo()
        isNotiClicked = parcel.readByte() != 0.toByte()
    }

    companion object {
        @JvmField
        val CREATOR = FcmPushDataCreator()
    }

    class FcmPushDataCreator : Parcelable.Creator<NAFcmPushData> {
        override fun createFromParcel(parcel: Parcel): NAFcmPushData {
            return NAFcmPushData(parcel)
        }

        override fun newArray(size: Int): Array<NAFcmPushData?> {
            return arrayOfNulls(size)
        }
    }


}
