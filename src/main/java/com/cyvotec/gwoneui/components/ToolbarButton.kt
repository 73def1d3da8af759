/*
 * Holds a toolbar button's icon, name and colour resources, plus the view holder that
 * NAToolBar.initView attaches to it.
 */
package com.cyvotec.gwoneui.components

import android.widget.Button
import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.datastore.ToolbarButtonName

/** 툴바 버튼 항목 */
class ToolbarButton(button: Button? = null, val iconRes: Int = 0, label: String = "", val name: ToolbarButtonName = ToolbarButtonName.none, val selectedColor: Int = R.color.tool_bar_background, val unselectedColor: Int = R.color.skin_btn_unselect_color,
                    ov: Any? = null, vs: TabViewHolder? = null) {

    var views: TabViewHolder? = null

    /**
     * Only the multi button shows a count. Before initView has attached views, the call does
     * nothing.
     */
    fun setCount(count: String) {
        if (name == ToolbarButtonName.multi) {
            views?.titleView?.text = count
        }
    }
}
