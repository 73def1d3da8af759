/*
 * One tab's title, id, DispStatus tag, optional app execution map and color resource ids, which
 * default to the tab bar background colors.
 */
package com.cyvotec.gwoneui.components

import android.widget.ImageView
import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.datastore.DispStatus

class NATabBarItem(
    val title: String = "",
    val tabId: Int = 0,
    val tag: DispStatus = DispStatus.none,
    view: ImageView? = null,
    val appExeInfo: Map<String,Any>? = emptyMap(),
    val selectedColor: Int = R.color.tab_bar_background_on,
    val normalColor: Int = R.color.tab_bar_background,
    val selectedTintColor: Int = R.color.tab_bar_background_on,
    val normalTintColor: Int = R.color.tab_bar_background
) {
    /**
     * Only title, tag and appExeInfo are printed.
     */
    override fun toString(): String {
        return "NATabBarItem(title='$title', tag=$tag, appExeInfo=$appExeInfo)"
    }
}
