/*
 * Callback that receives a tapped tab item, its position and a selection flag.
 */
package com.cyvotec.gwoneui.components

/**
 * 탭 선택 리스너
 */
interface TabSelectionListener {
    fun onTabSelected(item: NATabBarItem, position: Int, selected: Boolean)
}
