/*
 * Binds a flat list of LoginSettingItem rows for a list view, choosing a layout from each item's
 * numeric type code and filling only the views that layout is expected to hold. The host sets one
 * click listener, which is attached to the interactive parts of the checkbox, radio and navigation
 * rows. Each of those views is tagged with its row position, so the listener can find the item it
 * belongs to. The adapter keeps the list it was given rather than a copy, so the host's edits show
 * up the next time the list redraws.
 */
package com.cyvotec.gwoneui.setting

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.cyvotec.gwoneui.R

import java.util.ArrayList

/**
 * Both constructor arguments are consumed in init: the list is kept as given and the context is
 * used only to obtain the inflater.
 */
class LoginSettingAdapter(context: Context?, mArrayList: ArrayList<LoginSettingItem>) : BaseAdapter() {
    /**
     * Held by reference, so the host's later edits to this list are what getCount and getView
     * read.
     */
    private val items: ArrayList<LoginSettingItem>
    /**
     * Null when no context was given or the service is not a LayoutInflater, because of the as?
     * cast in init; getView then returns null.
     */
    private val inflater: LayoutInflater?
    private var clickListener: View.OnClickListener? = null
    /**
     * The listener is read while rows are bound, so views built before this call keep whatever
     * listener was current when they were made.
     */
    fun setClickListener(clickListener: View.OnClickListener?) {
        this.clickListener = clickListener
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
     * The item's raw type code is reported as the view type.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].type
    }

    /**
     * A new view is inflated on every call and convertView is never reused, so each binding starts
     * from the layout's defaults.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView
        val item = items[position]

        // 타입에 따라 다른 레이아웃 사용
        val resId: Int = when (item.type) {
            0 -> R.layout.list_item_setting_section_header
            1 -> R.layout.list_item_setting_normal_text_navi
            2 -> R.layout.list_item_setting_btn_radio
            3 -> R.layout.list_item_setting_btn_radio_textfield
            4 -> R.layout.list_item_setting_btn_checkbox
            5 -> R.layout.login_setting_domain_item
            6 -> R.layout.login_setting_connect_item
            7 -> R.layout.login_setting_languege_item
            10 -> R.layout.list_item_setting_section_company_header
            // Codes 11 and 13 share one layout but bind differently below, while 12 has its own
            // layout and shares the binding of 11.
            11, 13 -> R.layout.list_item_setting_normal_bio
            12 -> R.layout.list_item_setting_normal_upload
            else -> 0
        }

        // Passing parent with attachToRoot false gives the row the parent's layout params without
        // adding it; the list adds the row itself.
        convertView = inflater?.inflate(resId, parent, false)
        // Only reached without an inflater; the row comes back null and nothing is bound.
        if (convertView == null) return convertView
        when (item.type) {
            5 -> {
                val title = convertView.findViewById<TextView>(R.id.item_title)
                title.text = item.title
            }

            6 -> {
                val title = convertView.findViewById<TextView>(R.id.item_title)
                if (title != null) {
                    title.text = item.title
                }
            }

            7 -> {
                val title = convertView.findViewById<TextView>(R.id.item_title)
                if (title != null) {
                    title.text = item.title
                }
            }

            // The checkbox's selected state mirrors item.selected, and its tag holds the position
            // so the click listener can look the item up.
            4 -> {
                val title = convertView.findViewById<TextView>(R.id.item_setting_title)
                val value = convertView.findViewById<TextView>(R.id.item_setting_value)
                val button = convertView.findViewById<Button>(R.id.item_setting_btn_checkbox)
                if (title != null) title.text = item.title
                if (value != null) value.text = item.value
                button?.isSelected = item.selected
                button?.setOnClickListener(clickListener)
                button?.tag = position
            }

            11, 12 -> {
                val title = convertView.findViewById<TextView>(R.id.txt_title)
                val img = convertView.findViewById<ImageView>(R.id.img_icon)
                val topLine = convertView.findViewById<View?>(R.id.top_line)
                val bottomLine = convertView.findViewById<View?>(R.id.bottom_line)
                if (title != null) title.text = item.title
                if (img != null) img.setImageResource(item.imageResource)
                // Only the first row shows the top divider, and every row but the last shows the
                // bottom one; with three rows, row 0 shows both, row 1 only the bottom and row 2
                // neither.
                if (position == 0) {
                    if (topLine != null) topLine.visibility = View.VISIBLE
                } else {
                    if (topLine != null) topLine.visibility = View.GONE
                }
                if (position == items.size - 1) {
                    if (bottomLine != null) bottomLine.visibility = View.GONE
                } else {
                    if (bottomLine != null) bottomLine.visibility = View.VISIBLE
                }
            }

            // Uses the same layout as code 11 but sets the title to empty text and the icon to
            // resource 0, keeping the same divider rule.
            13 -> {
                val title = convertView.findViewById<TextView?>(R.id.txt_title)
                val img = convertView.findViewById<ImageView?>(R.id.img_icon)
                val topLine = convertView.findViewById<View?>(R.id.top_line)
                val bottomLine = convertView.findViewById<View?>(R.id.bottom_line)
                if (title != null) title.text = ""
                if (img != null) img.setImageResource(0)
                if (position == 0) {
                    if (topLine != null) topLine.visibility = View.VISIBLE
                } else {
                    if (topLine != null) topLine.visibility = View.GONE
                }
                if (position == items.size - 1) {
                    if (bottomLine != null) bottomLine.visibility = View.GONE
                } else {
                    if (bottomLine != null) bottomLine.visibility = View.VISIBLE
                }
            }

            // Radio rows tag the button with the position so the shared click listener can tell
            // which row was tapped.
            2 -> {
                val title = convertView.findViewById<TextView>(R.id.txt_title)
                val button = convertView.findViewById<Button>(R.id.btn_radio)
                if (title != null) title.text = item.title
                if (button != null) button.setOnClickListener(clickListener)
                if (button != null) button.isSelected = item.selected
                if (button != null) button.tag = position
            }

            3 -> {
                val title = convertView.findViewById<TextView>(R.id.txt_title)
                val button = convertView.findViewById<Button>(R.id.btn_radio)
                val editText = convertView.findViewById<EditText>(R.id.edittext)
                if (title != null) title.text = item.title
                if (button != null) button.setOnClickListener(clickListener)
                if (button != null) button.isSelected = item.selected
                if (button != null) button.tag = position

                // INVISIBLE rather than GONE keeps the text field's space, so the row height does
                // not change when the selection toggles.
                if (item.selected) {
                    if (editText != null) editText.visibility = View.VISIBLE
                } else {
                    if (editText != null) editText.visibility = View.INVISIBLE
                }
            }

            1 -> {
                val title = convertView.findViewById<TextView>(R.id.item_setting_title)
                val value = convertView.findViewById<TextView>(R.id.item_setting_value)
                val subtitle = convertView.findViewById<TextView>(R.id.item_setting_subtitle)
                if (title != null) title.text = item.title
                if (value != null) value.text = item.value
                // The subtitle appears only when it has text; otherwise GONE collapses its space.
                if (!TextUtils.isEmpty(item.subTitle)) {
                    if (subtitle != null) {
                        subtitle.text = item.subTitle
                        subtitle.visibility = View.VISIBLE
                    }
                } else {
                    if (subtitle != null) subtitle.visibility = View.GONE
                }
                // Here the whole row is the click target, unlike the rows where only the button
                // is, and it carries its position as tag.
                convertView.setOnClickListener(clickListener)
                convertView.tag = position
            }

            0 -> {
                val title = convertView.findViewById<TextView>(R.id.txt_section_header_title)
                if (title != null) title.text = item.title
            }

            // The company header binds exactly like the plain section header, only with its own
            // layout.
            10 -> {
                val title = convertView.findViewById<TextView>(R.id.txt_section_header_title)
                if (title != null) title.text = item.title
            }
        }
        return convertView
    }

    init {
        this.items = mArrayList
        inflater =
            context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater
    }
}
