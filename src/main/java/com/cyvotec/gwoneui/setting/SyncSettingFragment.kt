/*
 * Shows and edits sync preferences: the contact and calendar sync periods, how many past days to
 * sync, and a Wi-Fi-only toggle. onCreateView binds the navigation bar and list. onInitialize then
 * sets up the bar and calls loadSettingItems, which parses a string-array resource into
 * LoginSettingItem rows and fills in current values from SyncAccountManager. onClick reads the
 * tapped row's position from its view tag and uses the row's section (style) and item index (code)
 * to open a single-choice period dialog or a numeric past-days dialog, or to toggle Wi-Fi only.
 * Each change is written to SyncAccountManager at once, and the list is then refreshed or rebuilt.
 */
package com.cyvotec.gwoneui.setting

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toast
import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.components.BaseFragment
import com.cyvotec.gwoneui.components.NANavigationBar
import com.cyvotec.gwoneui.components.PositionListener
import com.cyvotec.gwoneui.components.ToolbarBadge
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.dialog.ThemedAlertBuilder
import com.cyvotec.gwoneui.helper.isBackgroundRestrictionOff
import com.cyvotec.gwoneui.helper.writeLog
import com.cyvotec.gwoneui.sync.SyncAccountManager

/**
 * Acts as its own navigation-bar listener through PositionListener. It is also the click listener
 * given to every adapter it creates, so row taps arrive in onClick.
 */
class SyncSettingFragment : BaseFragment(), PositionListener, View.OnClickListener{
    lateinit var navigationBar         : NANavigationBar
    lateinit var listView              : ListView
    /**
     * Recreated by each loadSettingItems call. Dialog listeners read this field when they fire, so
     * they notify whichever adapter was installed last.
     */
    lateinit var settingAdapter        : LoginSettingAdapter

    /**
     * Rows in display order. The position that onClick reads from a row's tag is used as an index
     * into this list. Null until the first load.
     */
    private var settingItems: ArrayList<LoginSettingItem>? = null
    /**
     * Title of the past-days row, kept from the last load and used to head the past-days dialog.
     */
    private var pastDaysTitle: String? = null
    /**
     * Title of the first entry when that entry is a section header; it heads both sync-period
     * dialogs.
     */
    private var syncPeriodTitle: String? = null

    /**
     * Rebuilds the row list from resources, fills in current values and installs a new adapter on
     * listView, so listView must already be bound.
     */
    private fun loadSettingItems() {
        val title_array = parentResources.getStringArray(R.array.davserver_login_sync_settings)
        val syncTimeTitles = parentResources.getStringArray(R.array.davserver_sync_time_title)

        // Empties and drops the previous list before a new one is built; the previous adapter is
        // replaced further down.
        settingItems?.clear()
        settingItems = null

        settingItems = ArrayList()

        // Starts at -1 because it is raised each time a section header is read, so rows under the
        // first header get 0.
        var sectionIndex = -1
        val length = title_array.size
        for(index in 0 until length) {
            // Trailing empty fields are dropped by the split, so "1:T:item:0:" gives four parts
            // and no subtitle. An entry with fewer than three parts, or an item without an index,
            // throws when the missing field is read.
            val ar = title_array[index]
            // entry format: type:title:section|item[:itemIndex[:subTitle]]
            val arrSetings = ar.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            val setItem = LoginSettingItem()

            val itemType = Integer.parseInt(arrSetings[0])
            val itemTitle = arrSetings[1]
            setItem.title = itemTitle
            setItem.type  = itemType
            // style is taken before the increment below, so a header carries the previous
            // section's index. The first header gets -1 and the second 0, while items get the
            // index of the header above them.
            setItem.style = sectionIndex

            if ("section" == arrSetings[2]) {
                sectionIndex++
                setItem.code = -1
                // Only a header that is the very first entry supplies the period dialog title.
                if (index == 0) syncPeriodTitle = itemTitle
            }
            else if ("item" == arrSetings[2]) {
                // The fourth field is the row's index within its section and becomes code, which
                // onClick matches against 0 and 1.
                val itemIdx = Integer.parseInt(arrSetings[3])
                setItem.code = itemIdx
                if (sectionIndex == ConstDefine.Sync.SECTION_SYNC_PEROID) {
                    // Both stored periods are read for every item in this section; the !! throws
                    // if either is null.
                    val contactSync = SyncAccountManager.getContactsSyncPeriod(viewController)!!.toInt()
                    val calendarSync = SyncAccountManager.getCalendarSyncPeriod(viewController)!!.toInt()

                    writeLog(31, "contactPeroidSync : $contactSync")
                    if (itemIdx == 0) {
                        setItem.value = this.getSyncTimeTitle(contactSync)
                    }
                    else if (itemIdx == 1) {
                        setItem.value = this.getSyncTimeTitle(calendarSync)
                    }
                }
                else if (sectionIndex == ConstDefine.Sync.SECTION_NORMAL) {
                    if (itemIdx == 0) {
                        // Shows the stored day count through the davserver_past_days format
                        // string.
                        val beforeDays: Int = SyncAccountManager.getBeforeSyncDays(viewController)!!
                        val days: String = String.format(getParentString(R.string.davserver_past_days), beforeDays)
                        setItem.value = days
                        pastDaysTitle = itemTitle
                    }
                    else if (itemIdx == 1) {
                        // The Wi-Fi row shows its state through selected, and its value text is
                        // left empty.
                        setItem.selected = SyncAccountManager.isWifiOnly(viewController);
                        setItem.value = ""
                    }
                }
            }

            // A subtitle from the fifth field is shown only when the row's value equals the second
            // sync-time title, for example a period row whose stored time maps to titles[1]. All
            // other rows, including headers, get an empty subtitle.
            if (arrSetings.size > 4 && setItem.value == syncTimeTitles[1]) {
                setItem.subTitle = arrSetings[4]
            } else {
                setItem.subTitle = ""
            }

            settingItems?.add(setItem)
        }

        // The new adapter replaces the old one and sends row clicks back to onClick.
        settingAdapter = LoginSettingAdapter(viewController, settingItems!!)
        settingAdapter.setClickListener(this)
        listView.setAdapter(settingAdapter)
        settingAdapter.notifyDataSetChanged()
    }

    /**
     * Maps a stored period to its position in davserver_sync_time so a dialog can preselect it.
     * The first match wins, and a value not in the array falls back to 0.
     */
    private fun indexOfSyncTime(time: Int): Int {
        val times = parentResources.getIntArray(R.array.davserver_sync_time)

        var retVal = 0
        for(index in times.indices) {
            if (times[index] == time) {
                retVal = index
                break
            }
        }
        return retVal
    }

    /**
     * Maps a stored period to its display title by matching it against the parallel
     * davserver_sync_time and davserver_sync_time_title arrays. Both -1 and any value that is not
     * found give the first title.
     */
    private fun getSyncTimeTitle(time: Int): String {
        val times = parentResources.getIntArray(R.array.davserver_sync_time)
        val titles = parentResources.getStringArray(R.array.davserver_sync_time_title)

        var retVal = titles[0]

        if(time==-1) return retVal

        for(index in times.indices) {
            if (times[index] == time) {
                retVal = titles[index]
                break
            }
        }
        return retVal
    }

    /**
     * Needs navigationBar and listView bound by onCreateView; reading those lateinit fields before
     * then throws.
     */
    override fun onInitialize() {
        blockTouch()

        navigationBar.setTitle(getParentString(R.string.davserver_sync_settings))
        navigationBar.leftIconProvider = ToolbarBadge("", R.drawable.icon_back, 0, 0)
        navigationBar.rightIconProvider = ToolbarBadge()
        navigationBar.listener = this
        navigationBar.invalidate()

        loadSettingItems()

    }

    /**
     * Any position reported by the navigation bar is handled as back.
     */
    override fun onPositionChanged(position: Int) {
        viewController.onBackPressed()
    }

    override fun onClick(v: View) {
        // The row view's tag must hold the row's position as decimal text; that number indexes
        // settingItems.
        val position = Integer.valueOf(v.tag.toString())

        val settingItem = settingItems?.get(position)
        if (settingItem != null) {
            writeLog(31, "onClick position : $position")
            writeLog(31, "onClick settingListItem.getItemTypeID() : " + settingItem.type)
            writeLog(31, "onClick settingListItem.getSectionIndex() : " + settingItem.style)
            writeLog(31, "onClick settingListItem.getItemIndex() : " + settingItem.code)

            val syncTimes = parentResources.getIntArray(R.array.davserver_sync_time)
            val syncTimeTitles = parentResources.getStringArray(R.array.davserver_sync_time_title)

            // Both stored periods are read on every tap, before any branch; a null value throws.
            val contactSync = SyncAccountManager.getContactsSyncPeriod(viewController)!!.toInt()
            val calendarSync = SyncAccountManager.getCalendarSyncPeriod(viewController)!!.toInt()

            if (settingItem.style == ConstDefine.Sync.SECTION_SYNC_PEROID) {
                if (settingItem.code == 0) {

                    // Preselects the choice matching the stored contacts period, or the first
                    // choice when none matches.
                    var selectedIndex = indexOfSyncTime(contactSync)

                    val alertDialogBuilder = ThemedAlertBuilder(viewController)

                    alertDialogBuilder.setIcon(R.drawable.pop_setup)
                    alertDialogBuilder.setTitle(syncPeriodTitle)
                    // Picking a choice saves it at once, with no OK step, and then the dialog
                    // closes.
                    alertDialogBuilder.setSingleChoiceItems(syncTimeTitles, selectedIndex, DialogInterface.OnClickListener { dialog, which ->
                        selectedIndex = which

                        val syncTime = syncTimes[which]
                        SyncAccountManager.setContactsSyncPeriod(viewController, syncTime.toLong())

                        settingItem.value = this.getSyncTimeTitle(syncTime)
                        settingAdapter.notifyDataSetChanged()

                        dialog.dismiss()

                        // The rebuild re-reads every stored value and replaces the adapter, so the
                        // value set just above is superseded.
                        loadSettingItems()
                    })
                    // Cancel only closes the dialog; nothing is stored.
                    alertDialogBuilder.setNegativeButton(getParentString(R.string.Cancel),CancelNoOpListener.forSyncPeriod)

                    alertDialogBuilder.create().show()
                }
                else if (settingItem.code == 1) {
                    // Same flow as the contacts dialog, but it reads and writes the calendar
                    // period.
                    var selectedIndex = indexOfSyncTime(calendarSync)

                    val alertDialogBuilder = ThemedAlertBuilder(viewController)

                    alertDialogBuilder.setIcon(R.drawable.pop_setup)
                    alertDialogBuilder.setTitle(syncPeriodTitle)
                    alertDialogBuilder.setSingleChoiceItems(syncTimeTitles, selectedIndex, DialogInterface.OnClickListener { dialog, which ->
                        selectedIndex = which

                        val syncTime = syncTimes[which]
                        SyncAccountManager.setCalendarSyncPeriod(viewController, syncTime.toLong())

                        settingItem.value = this.getSyncTimeTitle(syncTime)
                        settingAdapter.notifyDataSetChanged()

                        dialog.dismiss()

                        loadSettingItems()
                    })
                    alertDialogBuilder.setNegativeButton(getParentString(R.string.Cancel),CancelNoOpListener.forContactPeriod)

                    alertDialogBuilder.create().show()
                }
            }
            else if (settingItem.style == ConstDefine.Sync.SECTION_NORMAL) {
                if (settingItem.code == 0) {
                    // Number-only field prefilled with the stored day count.
                    val kl = EditText(viewController)
                    val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    params.setMargins((10 / viewController.getResources().displayMetrics.density + 0.5f).toInt(), 0, 0, 0)
                    kl.setImeOptions(8192)
                    kl.setLayoutParams(params)
                    kl.setInputType(InputType.TYPE_CLASS_NUMBER)
                    val beforeDays = SyncAccountManager.getBeforeSyncDays(viewController)
                    kl.setText(beforeDays.toString())
                    // View.post defers the keyboard request until the field is attached inside the
                    // shown dialog.
                    kl.post(ShowKeyboardRunnable(kl, this,position,settingItem))

                    val alertDialogBuilder = ThemedAlertBuilder(viewController)
                    alertDialogBuilder.setIcon(R.drawable.pop_setup)
                    alertDialogBuilder.setTitle(pastDaysTitle)
                    alertDialogBuilder.setView(kl)
                    // OK saves the entered days; both OK and Cancel hide the keyboard.
                    alertDialogBuilder.setPositiveButton(getParentString(R.string.Ok),PastDaysOkListener(kl,this,position,settingItem))
                    alertDialogBuilder.setNegativeButton(getParentString(R.string.Cancel),HideKeyboardCancelListener(kl,this,position,settingItem))
                    alertDialogBuilder.create().show()
                }
                else if (settingItem.code == 1) {
                    // The target state is the opposite of what the row currently shows.
                    val isOn = !settingItem.selected

                    // The toggle only takes effect when background data restriction is off for the
                    // app; otherwise the row and the stored value stay unchanged.
                    if(isBackgroundRestrictionOff(viewController)){
                        settingItem.selected = isOn
                        SyncAccountManager.setWifiOnly(viewController, isOn)
                        settingAdapter.notifyDataSetChanged();

                    }else{
                        // Opens the system screen for this package's background-data restriction
                        // setting and shows a toast explaining why.
                        val intent = Intent()
                        intent.action  = Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS
                        intent.data = Uri.parse("package:" + viewController.getPackageName())
                        startActivity(intent);
                        val Msg_Toast: Toast;
                        Msg_Toast = Toast.makeText(viewController, getParentString(R.string.davserver_request_datasaver_setting_msg), Toast.LENGTH_SHORT)
                        Msg_Toast.setGravity(Gravity.CENTER, 0, 0) // 화면 중앙에 위치
                        Msg_Toast.show()

                    }
                }
            }
        }
    }

    /**
     * Dialog listener that does nothing for kind 0 or 1, the only kinds the companion creates; any
     * other kind throws NullPointerException.
     */
    class CancelNoOpListener(val kind: Int) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            when (kind) {
                0 -> return // forSyncPeriod

                1 -> return // forContactPeriod

                else -> throw NullPointerException()
            }
        }

        companion object {

            @JvmField
            val forSyncPeriod = CancelNoOpListener(0)

            @JvmField
            val forContactPeriod = CancelNoOpListener(1)
        }
    }

    /**
     * Forces the soft keyboard open for the past-days field, using both the field itself and the
     * application window token.
     */
    private class ShowKeyboardRunnable(val kl : EditText,val fragment: SyncSettingFragment,val position: Int ,val item:LoginSettingItem) : Runnable{
        override fun run() {
            val imm: InputMethodManager = fragment.viewController.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(kl, InputMethodManager.SHOW_FORCED)
            imm.showSoftInputFromInputMethod(kl.applicationWindowToken, InputMethodManager.SHOW_FORCED)
        }
    }
    /**
     * Saves the entered past-day count. Empty text saves 0, and text that is not a valid Int, such
     * as a number beyond Int range, keeps the stored value; for example, "30" saves 30.
     */
    private class PastDaysOkListener(val kl : EditText,val fragment: SyncSettingFragment,val position: Int ,val item:LoginSettingItem) : DialogInterface.OnClickListener {
        override  fun onClick(dialog: DialogInterface, which: Int) {
            var beforeDays = 0
            if (kl.text.length != 0) {
                beforeDays = kl.text.toString().toIntOrNull() ?: SyncAccountManager.getBeforeSyncDays(fragment.viewController)!!
            }

            SyncAccountManager.setBeforeSyncDays(fragment.viewController, beforeDays)

            // Shows the bare number in the row and refreshes through the fragment's current
            // adapter.
            item.value = beforeDays.toString()
            fragment.settingAdapter.notifyDataSetChanged()

            // Hides the keyboard that ShowKeyboardRunnable forced open.
            val imm: InputMethodManager = fragment.viewController.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(kl.windowToken, 0)
        }
    }

    /**
     * Cancel path: only hides the keyboard, and nothing is saved.
     */
    private class HideKeyboardCancelListener(val kl : EditText,val fragment: SyncSettingFragment,val position: Int ,val item:LoginSettingItem) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            val imm: InputMethodManager = fragment.viewController.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(kl.windowToken, 0)
        }
    }

    /**
     * Inflates the list layout and binds the lateinit views that onInitialize and loadSettingItems
     * depend on.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.content_setting_list, container, false)

        navigationBar = view.findViewById(R.id.setting_navigation_bar)
        listView = view.findViewById(R.id.setting_listview)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
