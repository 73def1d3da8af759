/*
 * Click listener for a toolbar tab. It calls onItemSelected on the toolbar's listener only when
 * the skin background is already selected at click time; otherwise the click does nothing here.
 */
package com.cyvotec.gwoneui.components

import android.content.res.Resources
import android.view.View
import android.widget.LinearLayout

internal class TabSkinClickListener(val tabSkinBackground: LinearLayout, val tabItem: ToolbarButton, val index: Int, val toolBar: NAToolBar, parentResources: Resources, titleBackground: LinearLayout, params: LinearLayout.LayoutParams) : View.OnClickListener {
    override fun onClick(view: View) {
        val action = tabSkinBackground.isSelected

        if (action) {
            toolBar.listener?.onItemSelected(tabItem, index)
        }
    }
}
