/*
 * Builds and posts the app's status-bar notifications for FCM pushes, for the do-not-disturb
 * schedule and for server sync errors, and plays in-app alerts. processFcmPushMessage parses the
 * push JSON into NACustomDataInfo and NAFcmPushData, then routes it. Silent pushes only update the
 * badge. Foreground bio pushes and logged-in foreground pushes go to the main activity. Bio, SIG
 * and background pushes become notifications on the groupware or silent channel, and on Android N
 * and later a per-group summary follows. Before each post trimOldNotifications may cancel the
 * oldest mail or note entry; channels are made in init and ensured again before each post, and the
 * doNotDisturb field carries schedule state from processFcmPushMessage to handlePushInActivity.
 */
package com.cyvotec.gwoneui.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.media.AudioManager
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Vibrator
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.StyleSpan
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import com.cyvotec.framework.c.WakeLockHelper
import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.helper.AppLauncher.isAppInBackground
import com.cyvotec.gwoneui.helper.writeLog
import com.cyvotec.gwoneui.main.NAMainViewController
import com.cyvotec.naonpasslib.fido.NAAppPassManager
import kr.co.cyvotec.util.CommonUtil
import lib.badge.util.BadgeUtils
import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections

/**
 * Wraps the given context so getString, getSystemService and applicationContext work on it.
 * getInstance returns one cached instance, which keeps doNotDisturb shared between
 * processFcmPushMessage and handlePushInActivity when both are reached through it.
 */
class PushNotifier(context: Context) :
    ContextWrapper(context) {
    /**
     * Set only in processFcmPushMessage and read by handlePushInActivity, so it holds the
     * do-not-disturb state of the last processed push. Before any push it is false.
     */
    private var doNotDisturb = false
    /**
     * Lazily filled cache for getNotificationManager; it stays null until the first call.
     */
    private var notificationManager: NotificationManager? = null

    /**
     * Returns the cached NotificationManager, looking it up on the first call. The notify and
     * cancel paths share it, while init, trimOldNotifications and the summary step each do their
     * own lookup.
     */
    private fun getNotificationManager(): NotificationManager {
        if (notificationManager == null) {
            notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        }
        return notificationManager!!
    }

    /**
     * Channels exist only on Android O and later, so earlier versions skip this and rely on the
     * priority, sound and vibration set on each builder. The group is created first because the
     * silent-setting channel names SETTING_GROUP_ID as its group.
     */
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannelGroup(
                NotificationChannelGroup(
                    SETTING_GROUP_ID,
                    getString(R.string.notification_setting_group_name)
                )
            )

            // 기본 그룹웨어 알림 채널
            createGroupwareChannel()

            // 방해금지시간 알림 채널
            createSilentChannel()

            // 방해금지 설정 알림 채널
            createSilentSettingChannel()

            // 요약 알림 채널
            createSummaryChannel()
        }
    }

    /**
     * Debug helper for trimOldNotifications that logs each entry's Notification.when with its
     * index in list order, so after sorting index 0 is the earliest post. Like its caller, it does
     * nothing below Android M.
     */
    private fun logNotificationTimes(list: List<StatusBarNotification>) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return

        val size = list.size
        for (i in 0 until size) {
            val n = list[i].notification
            val `when` = n.`when`
            writeLog(31, String.format("[%d] when = %d", i, `when`))
        }
    }

    /**
     * Sorts by postTime ascending, so after sorting index 0 is the notification posted earliest;
     * trimOldNotifications cancels that entry.
     */
    var postTimeComparator: Comparator<StatusBarNotification> =
        Comparator { n1, n2 -> java.lang.Long.compare(n1.postTime, n2.postTime) }

    /**
     * Cancels at most one existing notification and is called just before a new one is posted, so
     * the new post is not counted or cancelled. Nothing happens below Android M, where
     * activeNotifications is unavailable, or below 10 active notifications. pushType picks the
     * group to trim: EML trims mail, NOT and SIG trim notes, and any other value such as SETTING
     * or SYNC only reaches the 24-notification fallback.
     */
    fun trimOldNotifications(pushType: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }

        writeLog(31, "checkNotificationCount")
        writeLog(31, "pushType = $pushType")
        val mailList: MutableList<StatusBarNotification> = ArrayList()
        val noteList: MutableList<StatusBarNotification> = ArrayList()
        val notificationManager: NotificationManager?
        notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager?
        if (notificationManager == null) return
        // Holds every notification this app currently shows, including summaries and the
        // persistent setting notification, which the loop below filters out.
        val notifications = notificationManager.activeNotifications
        val count = notifications.size
        writeLog(31, "count = $count")
        if (count >= 10) {
            var deleteID = 0
            for (notification in notifications) {
                // 10000 and 20000 are the mail and note summary ids posted in
                // processFcmPushMessage. Summaries and the setting notification are never
                // cancelled here, though they still count toward count.
                if (notification.id == 20000) continue
                if (notification.id == 10000) continue
                if (notification.id == NOTIFY_ID_SILENTMODE_SETTING) continue
                // A FAU call returns as soon as the bio id 4000 is found active, so no
                // notification is cancelled for it at all.
                if (notification.id == NOTIFY_ID_NAONPASS && "FAU" == pushType) {
                    writeLog(31, "기존 생체인증 알림이 있는 경우는 기존 알림을 업데이트한다")
                    return
                }
                // Mail and note entries are picked by contains on the system group key, which
                // embeds the group given to setGroup. Entries in other groups, bio among them,
                // land in neither list and are never cancelled here.
                if (notification.groupKey.contains(KEY_EMAIL)) {
                    mailList.add(notification)
                } else if (notification.groupKey.contains(KEY_NOTE)) {
                    noteList.add(notification)
                }
            }
            Collections.sort(mailList, postTimeComparator)
            Collections.sort(noteList, postTimeComparator)
            writeLog(31, "mailList\n")
            logNotificationTimes(mailList)
            writeLog(31, "noteList\n")
            logNotificationTimes(noteList)
            // Example: 15 active, pushType EML, 11 mail and 2 note entries. Mail has at least 10,
            // so the oldest mail entry is cancelled. With pushType NOT and only 6 notes, this
            // branch fails and the count rule below decides.
            if (pushType == "EML" && mailList.size >= 10) {
                deleteID = mailList[0].id
            } else if ((pushType == "NOT" || pushType == "SIG") && noteList.size >= 10) {
                deleteID = noteList[0].id
            } else if (count >= 24) {
                deleteID = if (mailList.size >= noteList.size) {
                    mailList[0].id
                } else {
                    noteList[0].id
                }
            }
            // 0 means no rule matched, so nothing is cancelled.
            if (deleteID != 0) {
                notificationManager.cancel(deleteID)
            }
        }
    } //  ------------------------------------------------------------------------------------------+ 요약 알림 채널

    /**
     * 푸시: 요약 알림 채널
     */
    fun createSummaryChannel() {
        // Unlike the other channel creators, this one has no existence check. It runs in init and
        // again before each summary post, both on Android O or later only, which
        // NotificationChannel requires.
        val summaryChannel = NotificationChannel(
            CHANNEL_SUMMARY,
            getString(R.string.push_summary_channel_name),
            NotificationManager.IMPORTANCE_LOW
        )
        // Low importance with no lights or vibration, because the summary is posted right after a
        // child notification that already alerted on its own channel.
        summaryChannel.enableLights(false)
        summaryChannel.enableVibration(false)
        summaryChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC // 잠금화면에서도 모두 표시한다
        summaryChannel.setShowBadge(true)

        getNotificationManager().createNotificationChannel(summaryChannel)
    } //  ------------------------------------------------------------------------------------------+ 기본 그룹웨어 알림 채널

    /**
     * 푸시: 기본 알림 채널
     */
    fun createGroupwareChannel() {
        // Creates the channel only when it is absent, so the notify paths can call this before
        // every post at the cost of one lookup.
        if (getNotificationManager().getNotificationChannel(
                CHANNEL_GROUPWARE_NOTIFICATION
            ) == null
        ) {
            // High importance with lights and vibration; processFcmPushMessage uses this channel
            // outside do-not-disturb, and notifySyncError always uses it.
            val groupwareChannel = NotificationChannel(
                CHANNEL_GROUPWARE_NOTIFICATION,
                getString(R.string.notification_groupware_channel_name),
                NotificationManager.IMPORTANCE_HIGH
            )
            groupwareChannel.enableLights(true)
            groupwareChannel.enableVibration(true)
            groupwareChannel.lightColor = Color.GREEN
            groupwareChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            groupwareChannel.setShowBadge(true)
            groupwareChannel.description =
                (getString(R.string.notification_normal_desc) + getString(R.string.notification_default_desc))
            getNotificationManager().createNotificationChannel(groupwareChannel)
        }
    } // --------------------------------------------------------------------------------------------+ 방해금지시간 알림 채널

    /**
     * 푸시: 방해금지 알림 채널 (무음)
     */
    fun createSilentChannel() {
        // Used in place of the groupware channel while DoNotDisturbScheduler reports a
        // do-not-disturb period; low importance with no lights or vibration keeps those posts
        // quiet.
        if (getNotificationManager().getNotificationChannel(CHANNEL_SILENT) == null) {
            val silentChannel = NotificationChannel(
                CHANNEL_SILENT,
                getString(R.string.notification_groupware_no_disturbance_channel_name),
                NotificationManager.IMPORTANCE_LOW
            )
            silentChannel.enableLights(false)
            silentChannel.enableVibration(false)
            silentChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            silentChannel.setShowBadge(true)
            silentChannel.description = (getString(R.string.notification_no_disturbance_desc)
                + getString(R.string.notification_default_desc))
            getNotificationManager().createNotificationChannel(silentChannel)
        }
    }

    //  --------------------------------------------------------------------------------------------+ 방해금지 설정 알림 채널
    /**
     * 푸시: 방해금지 설정 알림 채널
     */
    fun createSilentSettingChannel() {
        // Channel for the persistent schedule notification from notifySilentSetting. It belongs to
        // SETTING_GROUP_ID, which init creates first, and it shows no badge.
        if (getNotificationManager().getNotificationChannel(CHANNEL_SILENT_SETTING) == null) {
            val silentSettingChannel = NotificationChannel(
                CHANNEL_SILENT_SETTING,
                getString(R.string.notification_no_disturbance_setting_channel_name),
                NotificationManager.IMPORTANCE_LOW
            )
            silentSettingChannel.enableLights(false)
            silentSettingChannel.enableVibration(false)
            silentSettingChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            silentSettingChannel.setShowBadge(false)
            silentSettingChannel.group = SETTING_GROUP_ID
            silentSettingChannel.description =
                (getString(R.string.notification_no_disturbance_setting_desc)
                    + getString(R.string.notification_default_desc))
            getNotificationManager().createNotificationChannel(silentSettingChannel)
        }
    }

    /**
     * 푸시: 푸시 소리
     */
    fun handlePushInActivity(context: Context, nPush: NAFcmPushData) {
        // Reads the do-not-disturb state stored by the last processFcmPushMessage, not the current
        // schedule. If no push has been processed yet it is false, so the alert plays.
        if (!doNotDisturb) {
            val audMgr = context.getSystemService(AUDIO_SERVICE) as AudioManager
            // Follows the device ringer mode: silent does nothing, vibrate buzzes once for 1000
            // ms, normal plays the default notification sound, and any other mode gives no alert.
            if (audMgr.ringerMode == AudioManager.RINGER_MODE_SILENT) {
            } else if (audMgr.ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                val v =
                    getSystemService(VIBRATOR_SERVICE) as Vibrator
                v.vibrate(1000)
            } else if (audMgr.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                val notification =
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                val r = RingtoneManager.getRingtone(context, notification)
                r.play()
            }
        }

        //-----------------------------------------------------------------------------------------+
        //  활동 내의 핸들러로 알리기
        //-----------------------------------------------------------------------------------------+
        writeLog(4, ">>> 푸시 다이얼로그 생성")
        // This runs whether or not an alert played, so the push always reaches the activity's
        // handler.
        NAMainViewController.activity.handlePushMessage(nPush)
    }

    /**
     * Posts or replaces the persistent do-not-disturb notification under id 5000. It shows a bold
     * time label with the start and end times, then optional day and holiday lines, and a tap
     * opens the main screen with NoDisturbance set to true.
     */
    fun notifySilentSetting() {
        writeLog(31, "notifySilentSetting()")
        val startDate: String = DoNotDisturbScheduler.formatTimeAmPm(NAProperties.startDate)
        val endDate: String = DoNotDisturbScheduler.formatTimeAmPm(NAProperties.endDate)
        val time = String.format("%s ~ %s", startDate, endDate)
        val selectedDays: String =
            DoNotDisturbScheduler.getWeekDayNames(this, NAProperties.weekDaySettingData)
        val content = SpannableStringBuilder()
        var tmp = getString(R.string.config_time)
        content.append(tmp)
        // The first bold span runs from 0 to the label length because the builder was empty before
        // this append.
        content.setSpan(StyleSpan(Typeface.BOLD), 0, tmp.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        content.append(" : $time")
        // The day line is left out when getWeekDayNames returns null or an empty string.
        if (!TextUtils.isEmpty(selectedDays)) {
            tmp = getString(R.string.config_day)
            content.append("\n")
            content.append(tmp)
            // After each later append, the label fills the last tmp.length characters. Example:
            // content of length 30, plus a newline and a 4-character label, gives length 35, so
            // the span runs from 31 to 35 and covers the label only.
            content.setSpan(
                StyleSpan(Typeface.BOLD),
                content.length - tmp.length,
                content.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            content.append(" : $selectedDays")
        }
        val holidaySettingSelected: Boolean = NAProperties.holidaySetting
        val holidaySelectedDate: String? = NAProperties.holidayDate
        val holidaySelectedData: String? = NAProperties.holidayResultData
        // The holiday line needs the setting on and a non-empty date and result, yet it shows the
        // fixed description string, not the stored date.
        if (holidaySettingSelected && !TextUtils.isEmpty(holidaySelectedDate)
            && !TextUtils.isEmpty(holidaySelectedData)
        ) {
            val strHoliday = getString(R.string.config_holiday)
            val holiday = getString(R.string.config_holiday_description)
            content.append("\n")
            content.append(strHoliday)
            content.setSpan(
                StyleSpan(Typeface.BOLD),
                content.length - strHoliday.length,
                content.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            content.append(" : $holiday")
        }
        val intent = Intent(applicationContext, NAMainViewController::class.java)
        intent.putExtra("NoDisturbance", true)
        // Request code 5000 matches the notification id; with FLAG_UPDATE_CURRENT a repeat call
        // replaces the extras of the same PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext, NOTIFY_ID_SILENTMODE_SETTING,
            intent, PendingIntent.FLAG_UPDATE_CURRENT
        )

        // 알림 발송
        val manager = getNotificationManager()
        var builder: NotificationCompat.Builder
        // On Android O and later the low-importance setting channel decides how loud the post is.
        // Below O there is no channel, so PRIORITY_MAX is set on the builder. Both branches
        // otherwise build the same content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createSilentSettingChannel()
            builder = NotificationCompat.Builder(applicationContext, CHANNEL_SILENT_SETTING)
            builder.setContentTitle( getString(R.string.config_no_disturbance))
            builder.setAutoCancel(false)
            builder.setContentText( content )
            val style = NotificationCompat.BigTextStyle()
            style.setBigContentTitle(getString(R.string.config_no_disturbance))
            style.bigText(content)
            builder.setStyle(style)
            builder.setSmallIcon(R.drawable.icon_secret_mode)
            builder.setGroup(SETTING_GROUP_ID)
            builder.setContentIntent(pendingIntent)
            builder.setShowWhen(false)
        } else {
            builder = NotificationCompat.Builder(applicationContext)
            builder.setPriority(NotificationCompat.PRIORITY_MAX)
            builder.setAutoCancel(false)
            builder.setContentTitle( getString(R.string.config_no_disturbance))
            builder.setContentText( content )
            val style = NotificationCompat.BigTextStyle()
            style.setBigContentTitle(getString(R.string.config_no_disturbance))
            style.bigText(content)
            builder.setStyle(style)
            builder.setSmallIcon(R.drawable.icon_secret_mode)
            builder.setGroup(SETTING_GROUP_ID)
            builder.setContentIntent(pendingIntent)
            builder.setShowWhen(false)
        }
        val notification = builder.build()
        // SETTING matches none of the mail or note rules in trimOldNotifications, so only its
        // 24-notification fallback can cancel anything here.
        trimOldNotifications("SETTING")
        // FLAG_NO_CLEAR is or-ed into the built Notification, so it has to come after build() and
        // before notify(). The user's clear-all then leaves the notification in place, and
        // cancelSilentNotification removes it.
        val updateCurrentFlags = Notification.FLAG_NO_CLEAR // 지속 알림
        notification.flags = notification.flags or updateCurrentFlags
        manager.notify(NOTIFY_ID_SILENTMODE_SETTING, notification)
    }

    /**
     * 서버설정 동기화 실패 시 알림 이벤트를 처리
     */
    fun notifySyncError() {
        // 포그라운드 상태에서만 알림 표시
        if (!isAppInBackground(applicationContext)) {
            // Returns while the app is in the foreground, so the sync error notification is posted
            // only when isAppInBackground reports true.
            return
        }
        val context = applicationContext
        writeLog(4, "MPushUtil showNotification()")
        val timestamp = System.currentTimeMillis()
        val title = getString(R.string.davserver_sync_error_title)
        val content = getString(R.string.davserver_sync_error_content)
        val appName = getString(R.string.app_name)
        var builder: NotificationCompat.Builder?
        val notificationManager = getNotificationManager()
        // On Android O and later the groupware channel supplies sound, vibration and lights. Below
        // O the builder sets them itself, along with PRIORITY_MAX.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createGroupwareChannel()
            builder = NotificationCompat.Builder(applicationContext, CHANNEL_GROUPWARE_NOTIFICATION)
            builder.setContentTitle( title )
            builder.setContentText( content )
            builder.setAutoCancel(true) // 알림 눌렀을 때 알림 제거 유무
            builder.setSmallIcon(R.drawable.ic_launcher)
            builder.setTicker(appName)
            builder.setWhen(timestamp)
            builder.setColor( -0xb9741e )
            val style = NotificationCompat.BigTextStyle()
            style.setBigContentTitle(title)
            style.bigText(content)
            builder.setStyle(style)
        } else {
            builder = NotificationCompat.Builder(context)
            builder.setPriority(NotificationCompat.PRIORITY_MAX)
            builder.setAutoCancel(true) // 알림 눌렀을 때 알림 제거 유무
            builder.setSmallIcon(R.drawable.ic_launcher)
            builder.setTicker(appName)
            builder.setContentTitle( title )
            builder.setContentText( content )
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
            builder.setWhen(timestamp)
            builder.setLights(
                Color.RED,
                500,
                500
            )
            builder.setAutoCancel(true) // 알림 눌렀을 때 알림 제거 유무
            // Vibration pattern of alternating off and on durations in ms: wait 100, vibrate 300,
            // wait 100, vibrate 800.
            builder.setVibrate(
                longArrayOf(
                    100L,
                    300L,
                    100L,
                    800L
                )
            )
            val style = NotificationCompat.BigTextStyle()
            style.setBigContentTitle(title)
            style.bigText(content)
            builder.setStyle(style)
            builder.setSound(
                RingtoneManager.getDefaultUri(
                    RingtoneManager.TYPE_NOTIFICATION
                )
            )
        }
        // 알림 발송
        trimOldNotifications("SYNC")
        // Fixed id 3000, so a repeated sync error replaces the previous notification instead of
        // stacking. The SYNC trim above can only use the 24-notification fallback.
        notificationManager.notify(NOTIFY_ID_DAV_SYNC, builder.build())
        writeLog(4, ">>> 푸시 알림 생성")
    } //  ------------------------------------------------------------------------------------------+ 알림 발송 end

    /**
     * FCM 푸시 수신 시 notification, data메시지 처리를 담당한다.
     *
     * @param stringData 수신 데이터(JSON)
     * @param message    수신 메시지
     */
    fun processFcmPushMessage(stringData: String, message: RemoteMessage) {
        // Work runs in this order: parse the data JSON, build tx, decide between nothing, the
        // in-app path and a status-bar notification, then post a group summary. It runs on the
        // caller's thread. The wake lock and the delayed in-app alert are posted to the main
        // looper, while the foreground bio case calls the activity directly.
        writeLog(4, "MPushUtil processFCMPushMessage()")

        //----------------------------------------------------------------------------------------+ JSON 파싱

        writeLog(4, "NAPushManager parsePushData()")
        var customData: NACustomDataInfo
        customData = NACustomDataInfo()
        var fidoAuthBody: NAFidoAuthBody
        fidoAuthBody = NAFidoAuthBody()
        // JSONObject throws JSONException on malformed stringData; that exception leaves this
        // method before any badge or notification work.
        val coldata = JSONObject(stringData)
        val pushMode = CommonUtil.getString( coldata, "push_mode" )
        val senderName = CommonUtil.getString( coldata, "sender_name" )
        val senderPosition = CommonUtil.getString( coldata, "sender_position" )
        val senderEmpId = CommonUtil.getString( coldata, "sender_empid" )
        val pushType = CommonUtil.getString( coldata, "push_type" )
        var url = CommonUtil.getString( coldata, "url" )
        val silentmsgYn = CommonUtil.getString( coldata, "silentmsg_yn" )

        // Only the exact string Y marks a silent push; any other value, null included, counts as
        // not silent.
        val isSilent = "Y" == silentmsgYn

        // The url is resolved through PushManager.getFullUrl before it is stored in customData,
        // and the summary step resolves its list url the same way.
        url = PushManager.getFullUrl(url)
        // fidoAuthBody
        val fidoAuthBody_str = CommonUtil.getString( coldata, "fido_auth_body" )
        // fido_auth_body arrives as a JSON string inside the data, so it is parsed a second time.
        // When it is empty or missing, customData keeps the freshly constructed NAFidoAuthBody.
        if (!TextUtils.isEmpty(fidoAuthBody_str)) {
            val jo = JSONObject( fidoAuthBody_str )

            // create FidoAuthBody of json
            val result = CommonUtil.getString( jo, "result" )
            val resultMsg = CommonUtil.getString( jo, "resultMsg" )
            val loginIdType = CommonUtil.getString( jo, "loginIdType" )
            val empId = CommonUtil.getString( jo, "empId" )
            val appID = CommonUtil.getString( jo, "appID" )
            val cmpId = CommonUtil.getString( jo, "cmpId" )
            val deptId = CommonUtil.getString( jo, "deptId" )
            val userId = CommonUtil.getString( jo, "userId" )
            val token = CommonUtil.getString( jo, "token" )
            val policy = CommonUtil.getJSONObject( jo, "policy" )

            // create map of policy
            val accepted = CommonUtil.getJSONArray( policy, "accepted" ) // AAID 배열의 배열
            val disallowed = CommonUtil.getJSONArray( policy, "disallowed" ) // AAID 배열의 배열
            var jaNames = JSONArray()

            // AAID 죵 하나만
            val acceptedLen = accepted.length()
            // Takes the aaIDs of the first accepted entry whose aaIDs is present and not null, and
            // ignores later entries. Example: accepted of [{}, {aaIDs:[x,y]}, {aaIDs:[z]}] yields
            // x and y. getJSONObject throws if an entry is not an object.
            for (i in 0 until acceptedLen) {
                val joAcceptedItem = accepted.getJSONObject( i )
                if (!joAcceptedItem.isNull( "aaIDs" )) {
                    jaNames = CommonUtil.getJSONArray( joAcceptedItem, "aaIDs" )
                    break
                }
            }
            writeLog(31, "aaIDs = $jaNames")

            // 인증 정책 AAID 파싱
            val aaIds: MutableList<String> = ArrayList()
            // If no accepted entry had aaIDs, jaNames is still the empty array created above, so
            // acceptedAAIDs ends up empty.
            val jaIdLen = jaNames.length()
            for (i in 0 until jaIdLen) {
                val aaid = jaNames.getString( i )
                aaIds.add( aaid )
            }
            // policyMap keeps the raw accepted and disallowed arrays; the parsed AAID list goes
            // only into acceptedAAIDs.
            val policyMap: MutableMap<String, Any> = HashMap()
            policyMap["accepted"] = accepted
            policyMap["disallowed"] = disallowed
            writeLog(31, "accepted = $accepted")
            writeLog(31, "disallowed = $disallowed")
            writeLog(31, "policyMap = $policyMap")
            // Each field is asserted with !!, so a null from CommonUtil.getString for any of these
            // keys throws NullPointerException and stops processing of the whole push.
            fidoAuthBody.result = result!!
            fidoAuthBody.resultMsg = resultMsg!!
            fidoAuthBody.loginIdType = loginIdType!!
            fidoAuthBody.empId = empId!!
            fidoAuthBody.appID = appID!!
            fidoAuthBody.cmpId = cmpId!!
            fidoAuthBody.deptId = deptId!!
            fidoAuthBody.userId = userId!!
            fidoAuthBody.token = token!!
            fidoAuthBody.policy = policyMap
            fidoAuthBody.acceptedAAIDs = aaIds.toTypedArray()
        }
        // The same rule holds for push_mode, push_type, sender_name, sender_position and
        // sender_empid: a null here throws before any badge or notification work.
        customData.pushMode = pushMode!!
        customData.pushType = pushType!!
        customData.senderName = senderName!!
        customData.senderPosition = senderPosition!!
        customData.senderEmpId = senderEmpId!!
        customData.url = url
        customData.silentmsgYn = isSilent
        customData.fidoAuthBody = fidoAuthBody

        //----------------------------------------------------------------------------------------+ notification 블록을 파싱

        val notification = CommonUtil.getJSONObject( coldata, "notification" )
        val title = CommonUtil.getString( notification, "title" )
        val body = CommonUtil.getString( notification, "body" )
        // Title and body are asserted non-null just below; the badge count is later passed to
        // BadgeUtils.setBadge.
        val badge = CommonUtil.getInt( notification, "badge" )
        customData.title = title!!
        customData.body = body!!
        customData.badgeCount = badge
        // A missing FCM message id becomes an empty string.
        val gcmMessageId = message.messageId ?: ""
        // tx carries the whole push into the activity handler, the tap intents and the summary
        // copy; its gcmMessageId is the base of the notification id below.
        val tx = NAFcmPushData( "", gcmMessageId, message.sentTime, title, body, badge, "", customData, false )
        // From here on customData refers to the instance held by tx, so later reads see whatever
        // NAFcmPushData stored.
        customData = tx.customData
        //----------------------------------------------------------------------------------------+

        //
        // 푸시 수신 시 처리
        //
        val bioAvaliable: Boolean = NAAppPassManager.getInstance( this ).isFidoAvaliable()
        // "MSG" pushes, and fido pushes on a device where fido is unavailable, skip everything
        // below, including the badge, and only reach the log after this block.
        if (!"MSG".equals( customData.pushType ) && (bioAvaliable || !customData.isFidoAuth)) {
            writeLog(4, "MPushUtil processShowNotification()")

            val context = applicationContext
            // sender becomes the notification sub text: senderNameAndPosition when it is
            // non-empty, otherwise senderName and senderPosition joined by one space.
            var sender = ""
            if (!customData.senderNameAndPosition.isEmpty()) {
                sender = customData.senderNameAndPosition
            } else {
                sender = customData.senderName + " " + customData.senderPosition
            }
            val pushType = customData.pushType
            var title = customData.title
            val summaryText = customData.title
            val body = customData.body
            val silent = customData.silentmsgYn

            // 생체인증 유무
            val isBioAuth = customData.isFidoAuth

            // 방해금지 여부
            doNotDisturb = DoNotDisturbScheduler.isDoNotDisturbNow()
            // SIG pushes share the fixed id 200, so each new sign push replaces the last one.
            // Other pushes use the hash of the message id, so different messages normally stack
            // and a repeated id replaces. Bio pushes switch to 4000 further down.
            var id = if (pushType == "SIG") NOTIFY_ID_SIGN else tx.gcmMessageId.hashCode()
            var sum = summaryText
            // With an empty title, the app name becomes the title and the body becomes the ticker
            // text; otherwise the ticker shows the title.
            if (title.isEmpty()) {
                title = context.getString(R.string.app_name)
                sum = body
            }

            // 앱 배지
            BadgeUtils.setBadge(context, customData.badgeCount)
            // >>>> start 알림 발생 조건 체크

            // 1. silent메시지 여부 check
            if (silent) {
                // A silent push stops here apart from the badge set above: no wake-up, no in-app
                // handling and no notification.
                writeLog(4, ">>> silentmsg_yn \t알림 생성 취소")
            } else {
                var isScreenLocked = false
                // 2. 화면 깨우기
                if (!doNotDisturb) {
                    // Any nonzero zen_mode value blocks the screen wake-up; a failed read, or
                    // Android below M, counts as zero.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        try {
                            val zenMode = Settings.Global.getInt(
                                this.contentResolver, "zen_mode"
                            )
                            writeLog(31, "zenMode = $zenMode")

                            isScreenLocked = zenMode != 0
                        } catch (e: Exception) {
                            isScreenLocked = false
                            writeLog(31, e.toString())
                        }
                    } else {
                        isScreenLocked = false
                    }

                    // 방해금지 모드가 아니면 화면 켜기
                    if (!isScreenLocked) {
                        // Posted to the main looper so WakeLockHelper runs on the UI thread. It
                        // runs only when neither the app schedule nor zen_mode is active.
                        Handler(Looper.getMainLooper())
                            .post(Runnable { WakeLockHelper.acquireWakeLock(context) })
                    }
                }

                // 3. 포그라운드 영역으로 처리할 것 결정
                // 3.1 생체인증이면서 포그라운드 상태인 경우 바로 생체인증으로
                if (isBioAuth && !isAppInBackground(applicationContext)) {
                    // A bio push with the app in the foreground goes straight to the activity and
                    // the method returns, so there is no notification, no summary and no in-app
                    // sound.
                    writeLog( 31, "PC인증이 포그라운드 상태에서 발생되는 경우 즉시 호출한다." )
                    NAMainViewController.activity.handlePushMessage(tx)
                    return
                }

                // 3.2 로그인 상태이면서 포그라운드 영역인 경우 메시지 창 띄우기
                if (NAProperties.isLogin && !isAppInBackground(applicationContext)) {
                    // For a logged-in foreground push, the in-app alert and dialog come from
                    // handlePushInActivity after 100 ms on the main thread. Execution continues,
                    // so a SIG push also gets a notification below.
                    Handler(Looper.getMainLooper()).postDelayed({
                        handlePushInActivity(
                            context,
                            tx
                        )
                    }, 100)
                }

                // 4.2 포그라운드 영역을 벗어나는 경우 통일된 노티 발생
                if (isBioAuth || pushType == "SIG" || isAppInBackground(applicationContext)) {
                    // Any bio push reaching this point is in the background, since the foreground
                    // case returned. SIG always notifies, and other types notify only from the
                    // background. A foreground non-SIG push with no login shows nothing beyond the
                    // badge.
                    writeLog(4, "MPushUtil showNotification()")

                    // Bio pushes use the fixed id 4000 for both the notification and its
                    // PendingIntent, which cancelBioNotification and trimOldNotifications rely on.
                    if (isBioAuth) id = NOTIFY_ID_NAONPASS
                    // ==================================================+ 푸시 클릭 액션 인텐트
                    val i = Intent(context, NAMainViewController::class.java)
                    i.putExtra("pushData", tx)
                    // The request code is the notification id, so each distinct id keeps its own
                    // PendingIntent and pushData. With FLAG_UPDATE_CURRENT, a reused id such as
                    // 200 for SIG gets the newest push's extras.
                    val pendingIntent =
                        PendingIntent.getActivity(
                            context, id, i,
                            PendingIntent.FLAG_UPDATE_CURRENT
                        )

                    // ==================================================+ 분류별 알림 아이콘 설정
                    var smallIcon = 0
                    // The icon is chosen by category. Bio takes precedence over pushType, and any
                    // unknown type uses the note icon.
                    smallIcon = if (isBioAuth) {
                        R.drawable.icon_push_bio
                    } else if (pushType == "NOT") {
                        R.drawable.icon_push_not
                    } else if (pushType == "EML") {
                        R.drawable.icon_push_mail
                    } else if (pushType == "SIG") {
                        R.drawable.icon_push_signature
                    } else {
                        R.drawable.icon_push_not
                    }
                    val `when` = System.currentTimeMillis()
                    val notificationManager = getNotificationManager()
                    // Only non-bio pushes get the do-not-disturb replacement; bio notifications
                    // use the normal alerting channel even inside the schedule.
                    if (!isBioAuth && doNotDisturb) {
                        //======================================================+ 4.1.1 방해금지시간 대체 알림
                        writeLog(31, "notifySilent")

                        // 타이틀 변경 및 사운드, 진동 미적용
                        title =
                            getString(R.string.config_no_disturbance_text) + title
                        var builder: NotificationCompat.Builder
                        // The title gets the do-not-disturb prefix, and on Android O and later the
                        // post goes to the low-importance silent channel.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            createSilentChannel()
                            builder = NotificationCompat.Builder(applicationContext, CHANNEL_SILENT)
                            builder.setAutoCancel(true) // 알림 눌렀을 때 알림 제거 유무
                            builder.setSmallIcon(smallIcon)
                            builder.setTicker(sum)
                            builder.setContentTitle(title)
                            builder.setContentText(body)
                            builder.setSubText(sender)
                            builder.setWhen(`when`)
                            builder.setColor(-0xb9741e)
                            val style = NotificationCompat.BigTextStyle()
                            style.setBigContentTitle(title)
                            style.bigText(body)
                            builder.setStyle(style)
                        } else {
                            // Below O there is no channel, so this builder sets no sound,
                            // vibration, lights or defaults, even though it keeps PRIORITY_MAX.
                            builder = NotificationCompat.Builder(context)
                            builder.setPriority(NotificationCompat.PRIORITY_MAX)
                            builder.setAutoCancel(true) // 알림 눌렀을 때 알림 제거 유무
                            builder.setSmallIcon(smallIcon)
                            builder.setTicker(sum)
                            builder.setContentTitle(title)
                            builder.setContentText(body)
                            builder.setSubText(sender)
                            builder.setWhen(`when`)
                            val style = NotificationCompat.BigTextStyle()
                            style.setBigContentTitle(title)
                            style.bigText(body)
                            builder.setStyle(style)
                        }

                        // Given the enclosing !isBioAuth check, isBioAuth is false here, so only the
                        // else branch runs.
                        if (isBioAuth) {
                            builder.setGroup(KEY_BIO)
                        } else {  // 그룹 알림 설정
                            if (pushType == "EML") {
                                builder.setGroup(KEY_EMAIL)
                            } else {
                                builder.setGroup(KEY_NOTE)
                            }
                        }
                        builder.setContentIntent(pendingIntent)

                        // 알림 발송
                        trimOldNotifications(pushType)
                        // Trimming runs first, so the new notification cannot be the one
                        // cancelled.
                        notificationManager.notify(id, builder.build())
                    } else {

                        //======================================================+ 4.1.2 방해금지시간이 아닌 경우 기존 로직 적용
                        writeLog(31, "notify")


                        // ok, notification에 대한 속성값 정의
                        var builder: NotificationCompat.Builder? = null
                        // Normal path: the high-importance groupware channel on Android O and
                        // later. Below O the builder itself sets vibration defaults, the pattern,
                        // red lights and the default notification sound.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            createGroupwareChannel()
                            builder = NotificationCompat.Builder(applicationContext, CHANNEL_GROUPWARE_NOTIFICATION)

                            builder.setAutoCancel(true) // 알림 눌렀을 때 알림 제거 유무
                            builder.setSmallIcon(smallIcon)
                            builder.setTicker(sum)
                            builder.setContentTitle(title)
                            builder.setContentText(body)
                            builder.setSubText(sender)
                            builder.setWhen(`when`)
                            builder.setColor(-0xb9741e)
                            val style = NotificationCompat.BigTextStyle()
                            style.setBigContentTitle(title)
                            style.bigText(body)
                            builder.setStyle(style)
                        } else {
                            builder = NotificationCompat.Builder(context)
                            builder.setPriority(NotificationCompat.PRIORITY_MAX)
                            builder.setAutoCancel(true) // 알림 눌렀을 때 알림 제거 유무
                            builder.setSmallIcon(smallIcon)
                            builder.setTicker(sum)
                            builder.setContentTitle(title)
                            builder.setContentText(body)
                            builder.setSubText(sender)
                            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                            builder.setWhen(`when`)
                            builder.setLights(
                                Color.RED,
                                500,
                                500
                            )
                            builder.setVibrate(
                                longArrayOf(
                                    100L,
                                    300L,
                                    100L,
                                    800L
                                )
                            )
                            val style = NotificationCompat.BigTextStyle()
                            style.setBigContentTitle(title)
                            style.bigText(body)
                            builder.setStyle(style)
                            builder.setSound(
                                RingtoneManager.getDefaultUri(
                                    RingtoneManager.TYPE_NOTIFICATION
                                )
                            )
                        }

                        // EML goes to the mail group and every other non-bio type, SIG included,
                        // to the note group. trimOldNotifications and the summary below match on
                        // these keys.
                        if (isBioAuth) {
                            builder.setGroup(KEY_BIO)
                        } else {  // 그룹 알림 설정
                            if (pushType == "EML") {
                                builder.setGroup(KEY_EMAIL)
                            } else {
                                builder.setGroup(KEY_NOTE)
                            }
                        }
                        builder.setContentIntent(pendingIntent)

                        // 알림 발송
                        trimOldNotifications(pushType)
                        notificationManager.notify(id, builder.build())
                    }
                    writeLog(4, ">>> 푸시 알림 생성")

                    // ------------------------------------------------------------------------------+
                    // START SUMMARY 이메일, 쪽지 구분메시지 생성
                    // ------------------------------------------------------------------------------+
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ) {
                        // 생체인증은 요약 nofication을 생성하지 않는다.
                        if (isBioAuth) {
                            writeLog(31, "생체인증 알림은 요약알림이 필요 없음")
                            return
                        }
                        val applicationContext = applicationContext
                        // Summaries are built only on Android N and later, and never for bio. EML
                        // uses the mail icon and every other type the note icon.
                        var summaryIconId = R.drawable.icon_push_not
                        if (pushType == "EML") {
                            summaryIconId = R.drawable.icon_push_mail
                        }
                        var smallTitle: String
                        var url: String? = null
                        var summaryNotificationId = 0
                        var summaryGroupName: String?
                        if (pushType == "EML") {
                            // Summary ids 10000 and 20000 are the ones trimOldNotifications never
                            // cancels. A summary opens the mail or note list url instead of the
                            // single message.
                            summaryNotificationId = 10000
                            summaryGroupName = KEY_EMAIL
                            smallTitle = getString(R.string.notification_summary_mail)
                            url = PushManager.getFullUrl( ConstDefine.URL_MAIL_LIST )
                        } else {
                            summaryNotificationId = 20000
                            summaryGroupName = KEY_NOTE
                            smallTitle = getString(R.string.notification_summary_note)
                            url = PushManager.getFullUrl( ConstDefine.URL_NOTE_LIST )
                        }
                        val manager =
                            applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                        // If the group's summary is already active the method returns, so that
                        // summary and the push data in its PendingIntent stay as first posted.
                        val noti = manager.activeNotifications
                        for (notification in noti) {
                            if (notification.id == summaryNotificationId) {
                                writeLog(31, "요약 알림을 만들 필요 없음")
                                return
                            }
                        }

                        // ==================================================+ 푸시 클릭 액션 인텐트
                        var i: Intent? = null
                        // The summary's tap target is the resolved list url, carried by its own
                        // copy of this push, so the push keeps its own url. When that url is
                        // empty, the intent opens the main screen without push data.
                        if (!url.isNullOrEmpty()) {
                            val parcel = Parcel.obtain()
                            tx.writeToParcel(parcel, 0)
                            // The parcel is rewound to position 0 so the constructor reads from
                            // the start, and it is recycled once the copy exists.
                            parcel.setDataPosition(0)
                            val summaryPush = NAFcmPushData(parcel)
                            parcel.recycle()
                            summaryPush.customData.url = url
                            writeLog(31, "요약 url = " + summaryPush.customData.url)
                            i = Intent(applicationContext, NAMainViewController::class.java)
                            i.putExtra("pushData", summaryPush)
                        } else {
                            i = Intent(applicationContext, NAMainViewController::class.java)
                        }
                        // The request code is the summary id, so the mail and note summaries each
                        // keep their own PendingIntent.
                        val pendingIntent = PendingIntent.getActivity(
                            applicationContext,
                            summaryNotificationId,
                            i,
                            PendingIntent.FLAG_UPDATE_CURRENT
                        )
                        var summaryBuilder: NotificationCompat.Builder? = null
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            createSummaryChannel()
                            summaryBuilder = NotificationCompat.Builder(applicationContext, CHANNEL_SUMMARY)

                            summaryBuilder.setAutoCancel(true) // 알림 눌렀을 때 알림 제거 유무
                            summaryBuilder.setSmallIcon(summaryIconId)
                            summaryBuilder.setSubText(smallTitle)
                            summaryBuilder.setColor( -0xb9741e )
                            // setGroupSummary, with the same group as the child notifications,
                            // makes the system bundle the mail or note entries under this one.
                            summaryBuilder.setGroupSummary(true)
                            summaryBuilder.setGroup(summaryGroupName)
                            summaryBuilder.setShowWhen(false)
                        } else {
                            summaryBuilder = NotificationCompat.Builder(applicationContext)
                            summaryBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            summaryBuilder.setAutoCancel(true) // 알림 눌렀을 때 알림 제거 유무
                            summaryBuilder.setSmallIcon(summaryIconId)
                            summaryBuilder.setSubText(smallTitle)
                            summaryBuilder.setGroupSummary(true)
                            summaryBuilder.setGroup(summaryGroupName)
                            summaryBuilder.setShowWhen(false)
                        }
                        summaryBuilder.setContentIntent(pendingIntent)
                        // Posted on the same manager as the lookup above, under 10000 or 20000.
                        manager.notify(summaryNotificationId, summaryBuilder.build())
                        writeLog(31, "요약 알림 출시~~~~ " + summaryNotificationId)
                    }
                    // ------------------------------------------------------------------------------+
                    // END SUMMARY 이메일, 쪽지 구분메시지 생성
                    // ------------------------------------------------------------------------------+
                }
            } // END !silentmsg_yn
            // Every path through the outer block returns, so only pushes that failed its condition
            // reach the log below.
            return
        }
        writeLog(31, "생체인증 미지원 단말인 경우 FAU 메세지는 알림하지 않음.")
    } //  ------------------------------------------------------------------------------------------+

    /**
     * 생체인증 알림을 노티바에서 삭제처리한다
     */
    fun cancelBioNotification() {
        // Works because every bio notification gets the fixed id 4000 in processFcmPushMessage.
        getNotificationManager().cancel(NOTIFY_ID_NAONPASS)
    } //  ------------------------------------------------------------------------------------------+

    /**
     * 방해금지 설정 알림을 삭제처리한다
     */
    fun cancelSilentNotification() {
        // This is how the id 5000 notification is removed, since FLAG_NO_CLEAR keeps the user's
        // clear-all from doing it.
        getNotificationManager().cancel(NOTIFY_ID_SILENTMODE_SETTING)
    } //  ------------------------------------------------------------------------------------------+

    companion object {
        /**
         * Used both as the id of the settings channel group and as the setGroup key of the setting
         * notification.
         */
        private const val SETTING_GROUP_ID = "SETTING_GROUP_ID"
        private const val CHANNEL_GROUPWARE_NOTIFICATION = "com.cyvotec.gwoneui.channel.GROUPWARE_NOTI"
        private const val CHANNEL_SILENT = "com.cyvotec.gwoneui.channel.silent"
        private const val CHANNEL_SILENT_SETTING = "com.cyvotec.gwoneui.channel.silent_setting"
        private const val CHANNEL_SUMMARY = "com.cyvotec.gwoneui.channel.summary"
        /**
         * Group keys given to setGroup; trimOldNotifications finds them by substring in the system
         * group key.
         */
        private const val KEY_EMAIL = "com.cyvotec.gwoneui.KEY_EMAIL"
        private const val KEY_NOTE = "com.cyvotec.gwoneui.KEY_NOTE"
        private const val KEY_BIO = "com.cyvotec.gwoneui.KEY_BIO"
        /**
         * Fixed notification ids, each also used as a PendingIntent request code, so reposting
         * under one replaces the previous entry. The summary ids 10000 and 20000 appear only as
         * literals.
         */
        private const val NOTIFY_ID_SIGN = 200
        private const val NOTIFY_ID_DAV_SYNC = 3000
        private const val NOTIFY_ID_NAONPASS = 4000
        private const val NOTIFY_ID_SILENTMODE_SETTING = 5000

        /**
         * Backing field for getInstance.
         */
        private var notificationBuilder: PushNotifier? = null // 매번 새로 생성하지 않도록 한다

        /**
         * Creates the instance on the first call with that context and returns the same one
         * afterwards; context arguments on later calls are ignored.
         */
        @JvmStatic
        fun getInstance(context: Context): PushNotifier {
            if (notificationBuilder == null) {
                notificationBuilder = PushNotifier(context)
            }
            return notificationBuilder!!
        }
    }
}
