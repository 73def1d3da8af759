/*
 * Long-press listener for a toolbar tab that reports the tab and its index to the toolbar's
 * listener, if one is set. It returns true so the press is consumed.
 */
package com.cyvotec.gwoneui.components

import android.content.res.Resources
import android.view.View
import android.widget.LinearLayout

internal class TabLongClickListener(val tabItem: ToolbarButton, val index: Int, val toolBar: NAToolBar, parentResources: Resources, titleBackground: LinearLayout, params: LinearLayout.LayoutParams) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        toolBar.listener?.onItemLongPressed(tabItem, index)

        return true
    }
}
