/*
 * Shows and edits the do-not-disturb settings as a list: a master switch and, only while it is on,
 * rows for the time range, the weekdays and a holiday switch. updateUI rebuilds the shared items
 * list from NAProperties.shared and notifies the SettingAdapter, which reports row taps to onClick
 * and switch changes to onCheckedChanged. Each change is written to NAProperties.shared first, and
 * then DoNotDisturbScheduler.rescheduleAll runs so the schedule follows the stored values. Time
 * rows open a TimePickerDialog whose result goes to one of two DoNotDisturbTimeSetListener
 * instances. navigationBar and listView are set only in onCreateView, so that must run before
 * onInitialize.
 */
package com.cyvotec.gwoneui.setting

import android.app.TimePickerDialog
import android.app.job.JobScheduler
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView
import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.components.BaseFragment
import com.cyvotec.gwoneui.components.NANavigationBar
import com.cyvotec.gwoneui.components.PositionListener
import com.cyvotec.gwoneui.components.ToolbarBadge
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.datastore.SettingItemType
import com.cyvotec.gwoneui.helper.writeLog
import com.cyvotec.gwoneui.push.DoNotDisturbScheduler
import com.cyvotec.gwoneui.push.PushNotifier

// 방해금지 시간설정 옵션
class DoNotDisturbSettingFragment : BaseFragment(), PositionListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    lateinit var navigationBar: NANavigationBar
    lateinit var listView: ListView

    /**
     * Set in onInitialize; DoNotDisturbTimeSetListener also calls notifyDataSetChanged on it after
     * a time is stored.
     */
    lateinit var settingAdapter: SettingAdapter
    /**
     * The same list instance is handed to the adapter, so updateUI changes it in place and the
     * adapter sees the change after notifyDataSetChanged.
     */
    private val items = ArrayList<SettingItem>()

    /**
     * Mode 1 writes startDate and mode 0 writes endDate in DoNotDisturbTimeSetListener.
     */
    private val startTimeListener = DoNotDisturbTimeSetListener(1, this)
    private val endTimeListener = DoNotDisturbTimeSetListener(0, this)

    override fun onInitialize() {
        blockTouch()

        // 타이틀바 설정
        navigationBar.setTitle(getParentString(R.string.do_not_disturb_mode_setting_title))

        navigationBar.leftIconProvider = ToolbarBadge(count = R.drawable.icon_back)
        navigationBar.rightIconProvider = ToolbarBadge()
        navigationBar.listener = this
        navigationBar.invalidate()

        settingAdapter = SettingAdapter(context, items)
        settingAdapter.setClickListener(this)
        settingAdapter.setCheckedChangeListener(this)

        this.listView.adapter = settingAdapter

        // Fill the list from the stored settings now, then rebuild it again once refreshHoliday
        // has today's holiday answer.
        updateUI()
        DoNotDisturbScheduler.refreshHoliday {
            updateUI()
        }
    }

    fun updateUI() {
        writeLog(31, "updateUI()")

        // updateUI also runs from the refreshHoliday callback, which may arrive after the fragment
        // is detached; it returns then instead of rebuilding rows.
        if (this.isDetached) {
            return
        }

        items.clear()

        val doNotDisturbMode = NAProperties.shared.doNotDisturbMode
        val holidaySetting = NAProperties.shared.holidaySetting

        items.add(SettingItem(R.id.do_not_disturb_mode_on_off,
            SettingItemType.switch,
            checked = doNotDisturbMode,
            title = getParentString(R.string.config_no_disturbance),
            subTitle = getParentString(R.string.config_no_disturbance_description)))

        // With the mode off the list shrinks to the single master switch row.
        if (doNotDisturbMode) {
            // The time and day rows share SettingItemType.time and carry their row layout in obj.
            items.add(SettingItem(R.id.do_not_disturb_mode_time,
                SettingItemType.time,
                title = getParentString(R.string.config_time_setting),
                obj = R.layout.list_item_setting_time))

            items.add(SettingItem(R.id.do_not_disturb_mode_day,
                SettingItemType.time,
                title = getParentString(R.string.config_day_setting),
                obj = R.layout.list_item_setting_day))

            items.add(SettingItem(R.id.do_not_disturb_mode_holiday,
                SettingItemType.switch,
                checked = holidaySetting,
                title = getParentString(R.string.config_holiday_setting),
                subTitle = getParentString(R.string.config_holiday_description)))
        }

        settingAdapter.notifyDataSetChanged()
    }

    /**
     * Any position reported by the navigation bar goes back, since this screen sets itself as the
     * bar's listener.
     */
    override fun onPositionChanged(position: Int) {
        viewController.onBackPressed()
    }

    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
        writeLog(31, "onCheckedChanged isChecked = $isChecked")

        // The switch's tag must be an Int view id; a null or non-Int tag matches no branch and the
        // change is ignored.
        when (val tag = button?.tag as? Int) {
            R.id.ck_config_push_day0,
            R.id.ck_config_push_day1,
            R.id.ck_config_push_day2,
            R.id.ck_config_push_day3,
            R.id.ck_config_push_day4,
            R.id.ck_config_push_day5,
            R.id.ck_config_push_day6 -> {
                writeLog(31, "checked day")

                // Each weekday checkbox maps to its own bit, day0 to 0x01 up to day6 to 0x40; for
                // example day3 gives 0x08.
                val dayValue = when (tag) {
                    R.id.ck_config_push_day0 -> 0x00000001
                    R.id.ck_config_push_day1 -> 0x00000002
                    R.id.ck_config_push_day2 -> 0x00000004
                    R.id.ck_config_push_day3 -> 0x00000008
                    R.id.ck_config_push_day4 -> 0x00000010
                    R.id.ck_config_push_day5 -> 0x00000020
                    R.id.ck_config_push_day6 -> 0x00000040
                    else -> 0x00000000
                }

                NAProperties.shared.setWeekDaySettingData(dayValue, isChecked)

                DoNotDisturbScheduler.rescheduleAll(this.viewController.applicationContext)
            }
            R.id.do_not_disturb_mode_holiday -> {
                writeLog(31, "checked holiday")

                NAProperties.shared.holidaySetting = isChecked

                // Enabling holidays reschedules inside DoNotDisturbScheduler.refreshHoliday, while
                // disabling reschedules directly.
                if (isChecked) {
                    DoNotDisturbScheduler.refreshHoliday {
                        DoNotDisturbScheduler.rescheduleAll(this.viewController.applicationContext)
                    }
                } else {
                    DoNotDisturbScheduler.rescheduleAll(this.viewController.applicationContext)
                }
            }
            R.id.do_not_disturb_mode_on_off -> {
                writeLog(31, "checked setting")

                // Stored before updateUI because updateUI reads doNotDisturbMode to decide which
                // rows to show.
                NAProperties.shared.doNotDisturbMode = isChecked
                updateUI()

                if (isChecked) {
                    DoNotDisturbScheduler.rescheduleAll(this.viewController.applicationContext)
                } else {
                    // Turning the mode off does not reschedule; it cancels job id 100 in the
                    // system JobScheduler and clears the silent notification.
                    val context = this.viewController.applicationContext

                    (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).cancel(100)

                    PushNotifier.getInstance(context).cancelSilentNotification()
                }

            }
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tv_config_push_start_title,
            R.id.tv_config_push_start_time,
            R.id.tv_config_push_end_title,
            R.id.tv_config_push_end_time -> {
                val title = View.inflate(viewController, R.layout.timepicker_title, null)
                val tvTitle = title.findViewById<TextView>(R.id.picker_title)

                // Tapping either the start title or the start time edits the start; the two end
                // ids edit the end.
                val startDate = if (view!!.id == R.id.tv_config_push_start_title || view.id == R.id.tv_config_push_start_time) true else false

                val timePickerDialog = if (startDate) {
                    // The stored string is parsed to open the picker at the current value; the
                    // last argument false selects the 12-hour view.
                    val date = DoNotDisturbScheduler.parseHourMinute(NAProperties.shared.startDate)
                    tvTitle.setText(R.string.config_start)
                    TimePickerDialog(this.viewController, R.style.CompatDialogTheme, startTimeListener, date.hour, date.minute, false)
                } else {
                    val date = DoNotDisturbScheduler.parseHourMinute(NAProperties.shared.endDate)
                    tvTitle.setText(R.string.config_end)
                    TimePickerDialog(this.viewController, R.style.CompatDialogTheme, endTimeListener, date.hour, date.minute, false)
                }

                timePickerDialog.setCustomTitle(title)
                // The dialog is its own click listener, so OK goes through TimePickerDialog's
                // handling, which passes the picked time to the listener.
                timePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getParentString(R.string.Ok), timePickerDialog)
                timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.getParentString(R.string.Cancel), timePickerDialog)
                timePickerDialog.show()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.content_setting_list, container, false)

        this.navigationBar = view.findViewById(R.id.setting_navigation_bar)
        this.listView = view.findViewById(R.id.setting_listview)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
