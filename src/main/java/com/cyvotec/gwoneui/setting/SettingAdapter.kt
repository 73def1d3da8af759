/*
 * Turns SettingItem rows into views, picking a layout from each item's SettingItemType and binding
 * title, value, switch, checkbox, text field or schedule views. The host supplies three shared
 * listeners (checked-change, click and touch) through setters. Most interactive views get the
 * item's tag, so one listener can tell the rows apart. Time rows differ: the item's obj carries
 * the layout id to inflate, and the two known layouts are filled from the do-not-disturb values in
 * NAProperties rather than from the item. Listeners are attached during getView, so they must be
 * registered before the list draws.
 */
package com.cyvotec.gwoneui.setting

import android.content.Context
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.datastore.SettingItemType
import com.cyvotec.gwoneui.push.DoNotDisturbScheduler

import java.util.ArrayList

open class SettingAdapter(context: Context?, mArrayList: ArrayList<SettingItem>) : BaseAdapter() {
    private val items: ArrayList<SettingItem>
    private val inflater: LayoutInflater?
    private var checkedChangeListener: CompoundButton.OnCheckedChangeListener? = null
    private var clickListener: View.OnClickListener? = null
    private var touchListener: View.OnTouchListener? = null
    /**
     * Shared by the switch rows and by the seven checkboxes of the day-of-week row.
     */
    fun setCheckedChangeListener(checkedConChangeListener: CompoundButton.OnCheckedChangeListener?) {
        this.checkedChangeListener = checkedConChangeListener
    }

    fun setClickListener(clickListener: View.OnClickListener?) {
        this.clickListener = clickListener
    }

    /**
     * Attached only to switches, alongside the checked-change listener.
     */
    fun setTouchListener(touchListener: View.OnTouchListener?) {
        this.touchListener = touchListener
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * The item's tag doubles as its view type.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return item.tag
    }

    /**
     * Inflates a fresh view on every call, so convertView is never reused; the result is null when
     * there is no inflater.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView
        val item = items[position]
        // Default layout, kept for default_ items and for any type not listed below.
        var resource: Int = R.layout.list_item_setting_normal_single_text
        when (item.settingItemType) {
            SettingItemType.switch -> resource = R.layout.list_item_setting_switch
            SettingItemType.textField -> resource = R.layout.list_item_setting_textfield
            SettingItemType.btnRadio -> resource = R.layout.list_item_setting_btn_radio
            SettingItemType.btnRadioTextField -> resource =
                R.layout.list_item_setting_btn_radio_textfield

            SettingItemType.normalSingleText -> resource =
                R.layout.list_item_setting_normal_single_text_navi

            SettingItemType.btnCheckbox -> resource = R.layout.list_item_setting_btn_checkbox
            // Time items must carry a layout resource id in obj; the cast throws otherwise.
            SettingItemType.time -> resource = item.obj as Int
            else -> {}
        }
        convertView = inflater?.inflate(resource, parent, false)
        // Every id is looked up whatever the layout; the ones a layout lacks come back null and
        // are skipped by the ?. calls.
        val switchBtn = convertView?.findViewById<Switch>(R.id.item_setting_switch)
        val tvTitle = convertView?.findViewById<TextView>(R.id.item_setting_title)
        val tvSubTitle = convertView?.findViewById<TextView>(R.id.item_setting_subtitle)
        val imgNavi = convertView?.findViewById<ImageView>(R.id.item_setting_navi)
        val layoutNavi = convertView?.findViewById<LinearLayout>(R.id.layout_2)
        val tvValue = convertView?.findViewById<TextView>(R.id.item_setting_value)
        val btnCheckbox = convertView?.findViewById<Button>(R.id.item_setting_btn_checkbox)
        val edittext = convertView?.findViewById<EditText>(R.id.item_setting_edittext)
        // Views are reset to a neutral state first, so each branch below sets only what its type
        // uses; the subtitle stays hidden unless a switch row has one.
        tvSubTitle?.visibility = View.GONE
        switchBtn?.setOnCheckedChangeListener(null)
        switchBtn?.setOnTouchListener(null)
        tvValue?.setOnClickListener(null)
        imgNavi?.setOnClickListener(null)
        btnCheckbox?.setOnClickListener(null)
        when (item.settingItemType) {
            SettingItemType.default_ -> {
                tvTitle?.text = item.title
                tvValue?.text = item.value
                // the value row is hidden when there is no value
                layoutNavi?.visibility = if (item.value.isEmpty()) View.GONE else View.VISIBLE
            }

            SettingItemType.switch -> {
                tvTitle?.text = item.title
                val showSub = item.subTitle.isNotEmpty()
                if (showSub) {
                    tvSubTitle?.text = item.subTitle
                    tvSubTitle?.visibility = View.VISIBLE
                }
                // isChecked is set before the listener is attached, so binding does not fire the
                // host's checked-change callback.
                switchBtn?.isChecked = item.checked
                // The tag tells the shared listener which setting this switch belongs to.
                switchBtn?.tag = item.tag
                switchBtn?.setOnCheckedChangeListener(checkedChangeListener)
                switchBtn?.setOnTouchListener(touchListener)
            }

            SettingItemType.textField -> {
                tvTitle?.text = item.title
                // The cursor goes after the bound text; for a value of "hello" the selection is 5.
                edittext?.setText(item.value)
                edittext?.setSelection(item.value.length)
                // With state saving off, the EditText cannot restore old text over the bound
                // value.
                edittext?.isSaveEnabled = false
                edittext?.tag = item.tag
                (item.obj as? TextWatcher)?.let {
                    edittext?.addTextChangedListener(it)
                }
            }

            SettingItemType.btnRadio -> {
                tvTitle?.text = item.title
            }

            SettingItemType.btnRadioTextField -> {
                tvTitle?.text = item.title
                edittext?.setText(item.value)
                edittext?.tag = item.tag
                (item.obj as? TextWatcher)?.let {
                    // Removing the watcher first means it is attached at most once to this field.
                    edittext?.removeTextChangedListener(it)
                    edittext?.addTextChangedListener(it)
                }
            }

            SettingItemType.normalSingleText -> {
                tvTitle?.text = item.title
                tvValue?.text = item.value
                // The value text and the arrow share the same tag and listener, so a tap on either
                // reports the same item.
                tvValue?.tag = item.tag
                imgNavi?.tag = item.tag
                tvValue?.setOnClickListener(clickListener)
                imgNavi?.setOnClickListener(clickListener)
            }

            SettingItemType.btnCheckbox -> {
                tvTitle?.text = item.title
                tvValue?.text = item.value
                // The checkbox uses selected state rather than a checked state and mirrors
                // item.checked.
                btnCheckbox?.isSelected = item.checked
                btnCheckbox?.setOnClickListener(clickListener)
                btnCheckbox?.tag = item.tag
            }

            SettingItemType.time -> {
                val layoutId = item.obj as Int
                // Only these two layout ids are bound; a time item with any other id is inflated
                // but left unfilled.
                when (layoutId) {
                    R.layout.list_item_setting_time -> {
                        val tvStartTitle =
                            convertView?.findViewById<TextView>(R.id.tv_config_push_start_title)
                        val tvStartTime =
                            convertView?.findViewById<TextView>(R.id.tv_config_push_start_time)
                        val tvEndTitle =
                            convertView?.findViewById<TextView>(R.id.tv_config_push_end_title)
                        val tvEndTime =
                            convertView?.findViewById<TextView>(R.id.tv_config_push_end_time)

                        if (tvStartTime != null) {
                            tvStartTime.text = DoNotDisturbScheduler.formatTimeAmPm(NAProperties.startDate)
                        }
                        if (tvEndTime != null) {
                            tvEndTime.text = DoNotDisturbScheduler.formatTimeAmPm(NAProperties.endDate)
                        }

                        // No tags are set here, so the listener can tell these four views apart
                        // only by the view itself.
                        tvStartTitle?.setOnClickListener(clickListener)
                        tvStartTime?.setOnClickListener(clickListener)
                        tvEndTitle?.setOnClickListener(clickListener)
                        tvEndTime?.setOnClickListener(clickListener)
                    }

                    R.layout.list_item_setting_day -> {
                        // One integer holds all the weekday settings, and each day's mask from
                        // weekDayBits is ANDed with it.
                        val bit = NAProperties.weekDaySettingData

                        val arrCboxDay = arrayOfNulls<CheckBox>(7)
                        val dayIds = intArrayOf(R.id.ck_config_push_day0, R.id.ck_config_push_day1, R.id.ck_config_push_day2,
                            R.id.ck_config_push_day3, R.id.ck_config_push_day4, R.id.ck_config_push_day5, R.id.ck_config_push_day6)
                        for (i in 0..6) {
                            arrCboxDay[i] = convertView?.findViewById(dayIds[i])
                            // A day shows as checked when the stored value and that day's mask
                            // share a set bit, which makes the AND at least 1.
                            arrCboxDay[i]?.isChecked = (bit and DoNotDisturbScheduler.weekDayBits[i]) >= 1
                            // The listener is attached after isChecked, so restoring the saved
                            // days does not fire it.
                            arrCboxDay[i]?.setOnCheckedChangeListener(checkedChangeListener)
                            // The tag is the checkbox id, which the host maps to the day's bit.
                            arrCboxDay[i]?.tag = dayIds[i]
                        }
                    }
                }
            }

            else -> {}
        }
        return convertView
    }

    init {
        this.items = mArrayList
        inflater =
            context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater
    }
}
