/*
 * Receives FCM messages and token refreshes. For each message it logs the metadata, then hands the
 * customData entry to PushNotifier. On the first message of a day, it first records today's date
 * and asks DoNotDisturbScheduler to refresh holiday info. In that case the message is processed,
 * and do-not-disturb is rescheduled, only inside the refresh callback.
 */
package com.cyvotec.gwoneui.push

import android.text.TextUtils
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.helper.writeLog

class NAFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        writeLog(Log.INFO, "NAFirebaseMessagingServiceon onMessageReceived()")
        val dataMap = remoteMessage.data
        val customData = dataMap["customData"]

        writeLog(Log.INFO, ">>> MessageId : " + remoteMessage.messageId)
        writeLog(Log.INFO, ">>> SentTime : " + remoteMessage.sentTime)
        writeLog(Log.INFO, ">>> From: " + remoteMessage.from)
        writeLog(Log.INFO, ">>> data : $dataMap")
        writeLog(Log.INFO, ">>> customData : $customData")

        val holidayDate = NAProperties.shared.holidayDate
        val today = DoNotDisturbScheduler.getTodayDate()
        // holidayDate is compared with today's date string. When they match, today's refresh has
        // already run, so the message is processed right away.
        if (!TextUtils.isEmpty(holidayDate) && holidayDate == today) {
            // 이미 오늘자 휴일체크 완료
            if (customData != null) {
                // Exceptions from parsing or notifying are caught and printed, so one bad message
                // does not escape the service callback.
                try {
                    PushNotifier.getInstance(this).processFcmPushMessage(customData, remoteMessage)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else {
            // 오늘의 휴일체크 설정
            NAProperties.shared.holidayDate = today
            // The date is stored before the refresh finishes, so later messages on the same day
            // take the direct path without waiting for it.
            DoNotDisturbScheduler.refreshHoliday {
                // 푸시 처리
                saveCustomData(this@NAFirebaseMessagingService, remoteMessage, customData)
                DoNotDisturbScheduler.rescheduleAll(applicationContext)
            }
        }
    }

    companion object {

        /**
         * Does nothing when customData is null, the same as the direct path.
         */
        fun saveCustomData(mFirebaseMessagingService: NAFirebaseMessagingService, remoteMessage: RemoteMessage, customData: String?) {
            if (customData != null) {
                try {
                    PushNotifier.getInstance(mFirebaseMessagingService).processFcmPushMessage(customData, remoteMessage)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

    }

    override fun onNewToken(refreshedToken: String) {
        writeLog(31, """
            %%%%%%%%%%%%%%%%%%%%%%% onNewToken %%%%%%%%%%%%%%%%%%%%%%%%
            $refreshedToken
            %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
        """.trimIndent()
        )

        // 쉐어드에 푸시 정보가 있다면
        writeLog(31, "isRegisteredFcmToken = " + NAProperties.shared.isRegisteredFcmToken)
        writeLog(31, "deviceStatus = " + NAProperties.shared.deviceStatus)
        // A new token is registered again only if one was registered before; otherwise it is only
        // logged.
        if (NAProperties.shared.isRegisteredFcmToken) {
            // 새로운 token 값으로 등록
            writeLog(31, "신규 토큰 등록")
            PushManager.getInstance().register()
        }
    }
}
