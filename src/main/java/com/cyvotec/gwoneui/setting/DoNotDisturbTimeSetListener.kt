/*
 * Receives the time picked in the do-not-disturb TimePickerDialog and stores it as a four-digit
 * string in NAProperties.shared: mode 1 writes startDate and mode 0 writes endDate. A time equal
 * to the other end of the range is refused with a toast and nothing is stored. After storing it
 * reschedules through DoNotDisturbScheduler and redraws the fragment's list.
 */
package com.cyvotec.gwoneui.setting

import android.app.TimePickerDialog
import android.widget.TimePicker
import android.widget.Toast
import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.helper.writeLog
import com.cyvotec.gwoneui.push.DoNotDisturbScheduler

// mode 1 sets the start time, mode 0 sets the end time
class DoNotDisturbTimeSetListener(private val mode: Int, private val fragment: DoNotDisturbSettingFragment) : TimePickerDialog.OnTimeSetListener {
    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        // A mode other than 0 or 1 throws NullPointerException.
        when (mode) {
            0 -> {
                writeLog(31, "startTimeListener onTimeSet()")
                writeLog(31, ">>> hourOfDay = $hourOfDay , minute = $minute")
                // Each part is padded to two digits, e.g. 7:05 becomes "0705" and 23:30 becomes
                // "2330", the form compared with the stored start.
                val date = String.format("%02d%02d", hourOfDay, minute)
                val startTimeDate = NAProperties.shared.startDate

                // A range whose start equals its end is rejected, e.g. start "2200" with 22:00
                // picked as the end.
                if (startTimeDate == date) {
                    Toast.makeText(this.fragment.viewController, R.string.error_no_disturbance_time_setting, Toast.LENGTH_LONG).show()
                } else {
                    NAProperties.shared.endDate = date

                    DoNotDisturbScheduler.rescheduleAll(this.fragment.viewController.applicationContext)

                    // Only redraws the rows; the items list is not rebuilt.
                    this.fragment.settingAdapter.notifyDataSetChanged()
                }
            }
            1 -> {
                writeLog(31, "startTimeListener onTimeSet()")
                writeLog(31, ">>> hourOfDay = $hourOfDay , minute = $minute")
                val date = String.format("%02d%02d", hourOfDay, minute)
                val endTimeDate = NAProperties.shared.endDate

                if (date == endTimeDate) {
                    Toast.makeText(this.fragment.viewController, R.string.error_no_disturbance_time_setting, Toast.LENGTH_LONG).show()
                } else {
                    NAProperties.shared.startDate = date

                    DoNotDisturbScheduler.rescheduleAll(this.fragment.viewController.applicationContext)

                    this.fragment.settingAdapter.notifyDataSetChanged()
                }
            }
            else -> throw NullPointerException()
        }
    }
}
