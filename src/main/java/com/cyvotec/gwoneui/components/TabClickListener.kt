/*
 * Handles a tap on one tab bar item. Ordinary tabs become the bar's selectedIndex and the bar
 * redraws its selection. Menu and messenger tabs leave the current selection alone. The bar's
 * listener is then told about the tap in every case.
 */
package com.cyvotec.gwoneui.components

import android.content.res.Resources
import android.view.View
import android.widget.LinearLayout
import com.cyvotec.gwoneui.datastore.DispStatus

/**
 * 탭 클릭 이벤트 위임 모델
 */
internal class TabClickListener(private val item: NATabBarItem,
                                private val position: Int,
                                private val tabBar: NATabBar,
                                resources: Resources,
                                layout: LinearLayout,
                                params: LinearLayout.LayoutParams) : View.OnClickListener {

    override fun onClick(v: View) {
        // 메뉴를 탭 중 하나라면 선택을 풀지 않음.
        if (!(item.tag == DispStatus.tab_menu || item.tag == DispStatus.tab_messenger)) {
            tabBar.selectedIndex = position
            tabBar.updateSelection(position)
        }
        // Called for every tab, including menu tabs that did not change selection, and always with
        // selected set to true.
        tabBar.listener?.onTabSelected(item, position, true)
    }
}
