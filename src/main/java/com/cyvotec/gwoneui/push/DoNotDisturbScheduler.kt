/*
 * Decides whether push alerts should be held back right now, and arms one persisted JobScheduler
 * job that runs BackgroundService at the next moment that answer can change. isDoNotDisturbNow and
 * rescheduleAll read the same stored preferences and test them in the same order: the master
 * switch, then today's cached holiday result, then the weekday bitmask, then the HHmm start/end
 * window. The holiday cache is written only by refreshHoliday, so that must have run today for a
 * holiday to count. Times are HHmm strings turned into integers, and unparsable text counts as
 * zero.
 */
package com.cyvotec.gwoneui.push

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.text.TextUtils
import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.helper.writeLog
import com.cyvotec.gwoneui.http.ServerResponseInfo
import com.cyvotec.gwoneui.http.ResultListenerAdapter
import com.cyvotec.gwoneui.http.ServerApi
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs

object DoNotDisturbScheduler {
  /**
   * Bit i stands for Calendar day i + 1, so Sunday is 1 and Saturday is 64; WEEKDAY_NAME_RES_IDS
   * must keep the same Sunday-first order.
   */
  private val WEEKDAY_BITS = intArrayOf(1, 2, 4, 8, 16, 32, 64)
  private val WEEKDAY_NAME_RES_IDS = intArrayOf(
      R.string.config_sunday,
      R.string.config_monday,
      R.string.config_tuesday,
      R.string.config_wednesday,
      R.string.config_thursday,
      R.string.config_friday,
      R.string.config_saturday)
  
  /**
   * Unlike rescheduleAll, this does not look at pushEnable.
   */
  @JvmStatic
  fun isDoNotDisturbNow(): Boolean {
    
    val prefs = NAProperties.shared
    
    if (!prefs.doNotDisturbMode) {
      writeLog(31, ">>> 방해금지 모드가 미설정 상태로 일반 알림을 허용한다.")
      return false
    }
    
    // 현재 시각이 무음설정시간에 포함되는지 확인한다.
    val now = Calendar.getInstance()
    
    // 공휴일인가?
    if (checkHoliday()) {
      return true
    }
    
    // 요일이 무음설정으로 되어있는가?
    val dayOfWeek = now.get(Calendar.DAY_OF_WEEK)
    if (checkDoNotDisturbDay(dayOfWeek)) {
      return true
    }
    
    val mNow = SimpleDateFormat("HHmm").format(now.time)
    
    val startTime = prefs.startDate
    val endTime = prefs.endDate
    
    val i_now = parseIntSafe(mNow)
    val i_startTime = parseIntSafe(startTime)
    val i_endTime = parseIntSafe(endTime)
    
    // When start is below end, the window is half-open [start, end); otherwise it wraps past
    // midnight. For example, start 2200, end 0700 and now 0630 gives 630 < 700, so true. Equal
    // start and end match every minute.
    if ((i_startTime < i_endTime && i_now >= i_startTime && i_now < i_endTime) || (i_startTime >= i_endTime && (i_now < i_endTime || i_now >= i_startTime))) {
      return true
    }
    
    writeLog(31, ">>> 일반 알림을 허용한다.")
    return false
  }
  
  /**
   * True only when the setting is on, the cached date equals today's yyMMdd and the cached server
   * code is exactly "0", so a date left from an earlier day gives false.
   */
  private fun checkHoliday(): Boolean {
    val holiday = NAProperties.shared.holidaySetting
    val now = getTodayDate()
    val holidayDate = NAProperties.shared.holidayDate
    val holidayResultData = NAProperties.shared.holidayResultData
    
    return holiday
        && !TextUtils.isEmpty(holidayDate)
        && holidayDate == now
        && !TextUtils.isEmpty(holidayResultData)
        && holidayResultData == "0"
  }
  
  private fun checkDoNotDisturbDay(dayOfWeek: Int): Boolean {
    val weekDaySettingData = NAProperties.shared.weekDaySettingData
    // DAY_OF_WEEK runs from 1 (Sunday) to 7, so Wednesday (4) tests bit 8; the infix and binds
    // tighter than >, so the mask is applied before the comparison.
    return weekDaySettingData > 0 && weekDaySettingData and WEEKDAY_BITS[dayOfWeek - 1] > 0
  }
  
  @JvmStatic
  fun getTodayDate() = formatDate("yyMMdd")
  
  @JvmStatic
  private fun formatDate(pattern: String) = SimpleDateFormat(pattern).format(Calendar.getInstance().time)
  
  /**
   * Lists the names of set bits from Sunday to Saturday, joined by ", ", for example 34 (2 + 32)
   * gives the Monday and Friday strings; with no bits set the result is empty.
   */
  @JvmStatic
  fun getWeekDayNames(context: Context, dayBits: Int): String {
    val len = WEEKDAY_BITS.size
    val names = ArrayList<String>()
    
    for (i in 0 until len) {
      if (WEEKDAY_BITS[i] and dayBits >= 1) {
        names += context.getString(WEEKDAY_NAME_RES_IDS[i])
      }
    }
    
    var result: String? = ""
    for (name in names) {
      result += ", " + name
    }
    if (!TextUtils.isEmpty(result)) {
      result = result!!.substring(2)
    }
    
    return result!!
  }
  
  val weekDayBits: IntArray
    get() = WEEKDAY_BITS
  
  /**
   * Gives whole seconds from current to the next occurrence of compare by parsing both onto day
   * 01, or compare onto day 02 when it is not later. For example, 2230 to 0700 gives 30600, equal
   * times give 86400, "0000" always means the coming midnight, and a parse failure gives 0.
   */
  private fun getSecondsUntil(current: String, compare: String): Long {
    val df = SimpleDateFormat("ddHHmm")
    try {
      val i_current = parseIntSafe(current)
      val i_compare = parseIntSafe(compare)
      
      val currentStamp = "01" + current
      val compareStamp = if (i_current < i_compare) "01" + compare else "02" + compare
      val currentDate = df.parse(currentStamp)
      val compareDate = df.parse(compareStamp)
      
      val diff: Long
      if (i_current < i_compare) {
        diff = currentDate.time - compareDate.time
      } else {
        diff = compareDate.time - currentDate.time
      }
      
      return abs(diff / 1000)
    } catch (e: Exception) {
      writeLog(31, e.toString())
    }
    
    return 0L
  }
  
  /**
   * Any values cannot be parsed as integer, then it is set up to zero.
   */
  private fun parseIntSafe(value: String): Int {
    var i = 0
    try {
      // Text such as "", " 930" or "12ab" comes back as 0, which the window checks treat as
      // midnight.
      i = Integer.parseInt(value)
    } catch (e: Exception) {
    }
    
    return i
  }
  
  /**
   * Format time "HHmm" to "AM hh:mm" or "PM hh:mm"
   */
  @JvmStatic
  fun formatTimeAmPm(hhmm: String): String {
    if (TextUtils.isEmpty(hhmm)) {
      return "AM 12:00"
    }
    
    var strTime = ""
    
    try {
      
      // Input shorter than two characters throws here and the empty string is returned; "1830"
      // gives "PM 06:30", and "0000" gives the same text as the empty case.
      val hour = parseIntSafe(hhmm.substring(0, 2))
      val min = parseIntSafe(hhmm.substring(2))
      
      val sdf = SimpleDateFormat("a hh:mm", Locale.ENGLISH)
      val calTime = Calendar.getInstance()
      calTime.clear()
      calTime.set(Calendar.HOUR_OF_DAY, hour)
      calTime.set(Calendar.MINUTE, min)
      strTime = sdf.format(calTime.time)
    } catch (e: Exception) {
    }
    
    return strTime
  }
  
  /**
   * 서버에서 공휴일인지 아닌지 정보를 동기화한다.
   */
  @JvmStatic
  fun refreshHoliday(job: () -> Unit) {
    val domain = NAProperties.shared.gwDomain
    val cmp_id = NAProperties.shared.cmpId
    val emp_id = NAProperties.shared.empId
    
    val todayDate = getTodayDate()
    // The request takes the eight-digit date, while the cache key is the six-digit form that
    // checkHoliday compares.
    val today = formatDate("yyyyMMdd")
    
    ServerApi.getInstance()
        .requestHolidayList(domain, cmp_id, emp_id, today, object : ResultListenerAdapter() {
          override fun onSuccess(result: ServerResponseInfo) {
            var prefs = NAProperties.shared
            prefs.holidayDate = todayDate
            prefs = NAProperties.shared
            prefs.holidayResultData = if (!TextUtils.isEmpty(result.resultCode)) result.resultCode!! else ""
            job.invoke()
          }
  
          override fun onError(message: ServerResponseInfo) {
            var prefs = NAProperties.shared
            prefs.holidayDate = todayDate
            prefs = NAProperties.shared
            prefs.holidayResultData = ""
            job.invoke()
          }
        })
  }
  
  /**
   * The fixed id 100 is the one rescheduleAll cancels, so at most one run is pending. The job may
   * start from seconds up to five seconds later, and it is kept across reboots.
   */
  private fun scheduleJob(context: Context, scheduler: JobScheduler, seconds: Long) {
    val calendar = Calendar.getInstance()
    calendar.add(Calendar.SECOND, seconds.toInt())
    
    val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    writeLog(31, "[ ${seconds / 60} ] 분 후  [ ${df.format(calendar.time)} ] 에 스케줄러를 실행합니다. ")
    
    val componentName = ComponentName(context, BackgroundService::class.java)
    scheduler.schedule(
        JobInfo.Builder(100, componentName)
            .setMinimumLatency(TimeUnit.SECONDS.toMillis(seconds))
            .setOverrideDeadline(TimeUnit.SECONDS.toMillis(seconds + 5))
            .setPersisted(true)
            .build())
  }
  
  /**
   * 방해금지설정 및 휴일 처리 관련 스케쥴링을 마련한다.
   */
  @JvmStatic
  fun rescheduleAll(context: Context) {
    
    val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler
    
    val push = PushNotifier.getInstance(context)
    
    // Without a scheduler nothing is cancelled or scheduled, and the silent notice is left as it
    // is.
    if (jobScheduler == null) {
      return
    }
    
    // 예약되어 있던 작업을 취소한다.
    jobScheduler.cancel(100)
    
    val now = Calendar.getInstance()
    
    val doNotDisturb = NAProperties.shared.doNotDisturbMode
    val push_enable = NAProperties.shared.pushEnable
    
    if (!doNotDisturb || !push_enable) {
      push.cancelSilentNotification()
      return
    }
    
    val df = SimpleDateFormat("HHmm")
    val calendar = Calendar.getInstance()
    
    // 현재 시간
    val hourMin = df.format(calendar.time)
    // 무음 설정시간
    val start = NAProperties.shared.startDate
    val end = NAProperties.shared.endDate
    
    // 현재 초
    val sec = now.get(Calendar.SECOND)
    
    var secondsUntil: Long
    
    // 공휴일 확인
    var holiday = checkHoliday()
    if (holiday) {
      push.notifySilentSetting()
      // 자정까지 남은 시간을 계산한다.
      secondsUntil = getSecondsUntil(hourMin, "0000") - sec
      scheduleJob(context, jobScheduler, secondsUntil)
      return
    }
    
    // 무음시간 요일 설정 확인
    val dayOfWeek = now.get(Calendar.DAY_OF_WEEK)
    if (checkDoNotDisturbDay(dayOfWeek)) {
      push.notifySilentSetting()
      // 자정까지 남은 시간을 계산한다.
      secondsUntil = getSecondsUntil(hourMin, "0000") - sec
      scheduleJob(context, jobScheduler, secondsUntil)
      return
    }
    
    // 무음처리 시간대인가?
    val i_now = parseIntSafe(hourMin)
    val i_start = parseIntSafe(start)
    val i_end = parseIntSafe(end)
    if ((i_start < i_end && i_now >= i_start && i_now < i_end) || (i_start >= i_end && (i_now < i_end || i_now >= i_start))) {
      // 무음처리 대상시간
      push.notifySilentSetting()
      
      // Inside the window the next change is the end time, outside it the start time. At 22:30:40
      // with 2200-0700, this schedules 30600 - 40 = 30560 seconds.
      secondsUntil = getSecondsUntil(hourMin, end)
    } else {
      // 무음처리 이전 또는 이후 시간대
      push.cancelSilentNotification()
  
      secondsUntil = getSecondsUntil(hourMin, start)
    }
    
    // 계산된 초 시간만큼 estimated 되었으므로 sec 를 뺀다.
    scheduleJob(context, jobScheduler, secondsUntil - sec)
  }
  
  class HourMinute(val hour: Int, val minute: Int)
  
  /** Parse time string formatted "HHmm" to HourMinute instance.  */
  fun parseHourMinute(hhmm: String): HourMinute {
    /**
     * Empty text, text shorter than two characters and non-numeric parts all fall back to zero;
     * "0915" gives 9 and 15, and no range is checked.
     */
    if (TextUtils.isEmpty(hhmm)) {
      return HourMinute(0, 0)
    }
    try {
      val hour = parseIntSafe(hhmm.substring(0, 2))
      val minute = parseIntSafe(hhmm.substring(2))
      return HourMinute(hour, minute)
    } catch (e: Exception) {
    }
    
    return HourMinute(0, 0)
  }
}
