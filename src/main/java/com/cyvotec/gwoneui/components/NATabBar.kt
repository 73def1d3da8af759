/*
 * Tab bar built from a list of NATabBarItem: setTabs stores the list and rebuilds one inflated
 * button per item in an equal-width horizontal row, keeping a TabHolder per button. Each button's
 * icon, background and label colors are state lists keyed on the selected state, so
 * updateSelection only flips isSelected on the holders to restyle them. Taps go to a
 * TabClickListener built with the tab and its index, and clickTab simulates such a tap. The tabs
 * and tabHolders lists share indexes.
 */
package com.cyvotec.gwoneui.components

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.helper.writeLog

class NATabBar(context: Context, attrs: AttributeSet, defStyle: Int) : FrameLayout(context, attrs, defStyle) {
    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, attrs.styleAttribute) {}

    var listener: TabSelectionListener? = null
    var selectedIndex: Int = 0
        internal set
    private var tabs: ArrayList<NATabBarItem> = arrayListOf()

    private fun initView() {
        writeLog(31, "NATabBar initView")

        // Clearing both the child views and tabHolders first lets setTabs be called again without
        // leaving stale buttons or holders.
        removeAllViews()
        tabHolders.clear()
        val res: Resources = resources
        val container = LinearLayout(context)
        val params = LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        // Zero width with weight 1 gives every tab an equal share of the row, for example a
        // quarter each with four tabs.
        params.weight = 1f
        params.gravity = Gravity.CENTER_VERTICAL
        var index = 0
        for (tab in tabs) {
            //초기화
            val hold = View.inflate(context, R.layout.tab_button, null) as LinearLayout
            val tabSkinMain = hold.findViewById<View>(R.id.tab_skin_main) as LinearLayout
            val tabSkinBg = hold.findViewById<View>(R.id.tab_skin_bg) as LinearLayout
            val tabIcon = hold.findViewById<View>(R.id.tab_icon) as LinearLayout
            val tabName = hold.findViewById<View>(R.id.tab_name) as TextView
            // Labels are hidden, so only the icon and background show the selection.
            tabName.visibility = View.GONE
            val tabHolder = TabHolder()
            tabHolder.viewRoot = hold
            tabHolder.skinBg = tabSkinBg
            tabHolder.name = tabName
            // 변경가능한 설정들
            tabIcon.setBackgroundResource(tab.tabId) //아이콘 이미지
            tabName.setText(tab.title) //문구변경
            val slDr = StateListDrawable()
            slDr.addState(intArrayOf(android.R.attr.state_selected), res.getDrawable(tab.selectedColor)) //선택시 이미지
            slDr.addState(intArrayOf(), res.getDrawable(tab.normalColor)) // 비선택시 이미지
            val backgroundStates = StateListDrawable()
            backgroundStates.addState(
                intArrayOf(android.R.attr.state_selected),
                ColorDrawable(res.getColor(tab.selectedTintColor))
            ) //선택시 백그라운드 색상
            backgroundStates.addState(intArrayOf(), ColorDrawable(res.getColor(tab.normalTintColor))) //비선택시 백그라운드 색상
            val states = arrayOf(
                intArrayOf(android.R.attr.state_selected),
                intArrayOf()
            )
            val colors = intArrayOf(
                res.getColor(tab.selectedTintColor),
                res.getColor(tab.normalTintColor)
            )
            val fontcl = ColorStateList(states, colors) //선택시 문구 색상
            tabIcon.setBackground(slDr)
            tabSkinBg.setBackground(backgroundStates)
            tabName.setTextColor(fontcl)
            container.addView(hold, params)
            tabHolders.add(tabHolder)
            hold.setOnClickListener(
                TabClickListener(
                    tab,
                    index++,
                    this,
                    res,
                    container,
                    params
                )
            )
        }
        addView(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The first tab starts out selected after every rebuild.
        updateSelection(0)
    }

    fun getTab(index: Int): NATabBarItem? {
        // An index past the last tab yields null; a negative index is not caught here and goes on
        // to the list lookup.
        if (index > tabs.size - 1) {
            return null
        }
        return tabs[index]
    }

    fun clickTab(index: Int) {
        // The index must lie within the current tabs, because tabHolders is indexed directly.
        val tabHolder = tabHolders[index]
        val root = tabHolder.viewRoot
        root.performClick()
    }

    fun setTabs(value: ArrayList<NATabBarItem>) {
        tabs = value
        initView()
    }

    private val tabHolders: ArrayList<TabHolder> = arrayListOf()

    inner class TabHolder {
        lateinit var viewRoot: LinearLayout
        lateinit var skinBg: LinearLayout
        lateinit var name: TextView
    }

    fun updateSelection(selectedIndex: Int) {
        var index = 0
        for (tabHolder in tabHolders) {
            // With four tabs, updateSelection(2) marks only the third holder's background and
            // label as selected and clears the rest.
            val selected = selectedIndex == index++
            tabHolder.skinBg.isSelected = selected
            tabHolder.name.isSelected = selected
        }
    }

}
