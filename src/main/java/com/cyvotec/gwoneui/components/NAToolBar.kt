/*
 * Builds a horizontal row of equally wide toolbar buttons from a list of ToolbarButton items,
 * inflating one tool_button layout per item and colouring it with selected and unselected state
 * colours. The companion's setButtons only stores the list; initView then discards every existing
 * child view and rebuilds the row from it, so updateButtons must call them in that order. Each
 * built view holder is kept twice: in buttonViews at the item's index, and on the item itself as
 * views. selectAll and setCount use the item's link, and setButtonSelected uses the index. Taps
 * and long presses are handed to listener objects that receive the item, its position, the toolbar
 * and the row layout.
 */
package com.cyvotec.gwoneui.components

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.datastore.ToolbarButtonName
import com.cyvotec.gwoneui.helper.writeLog

/**
 * NAToolBar
 */
class NAToolBar: FrameLayout {

    /**
     * Order defines each button's position, which is passed to the click listeners and used to
     * index buttonViews.
     */
    private var buttons = ArrayList<ToolbarButton>()
    var listener: ToolbarListener? = null
    /**
     * Filled only by initView, in the same order as buttons, so index i here belongs to buttons[i]
     * once a rebuild has run.
     */
    private var buttonViews = ArrayList<TabViewHolder>()

    companion object {
        // Replaces the list without touching the views; nothing changes on screen until initView
        // runs.
        fun setButtons(tb: NAToolBar, buttons: ArrayList<ToolbarButton>) {
            tb.buttons = buttons
        }

        fun initView(tb: NAToolBar) {    // 필요 위젯 찾기 및 객체 준비 - 커스텀뷰 구성
            writeLog(31, "NAToolBar initView")
            //모든하위뷰를 삭제
            tb.removeAllViews()
            // Removing the old children and holders first lets initView run repeatedly without
            // duplicating buttons or leaving stale holders behind.
            tb.buttonViews.clear()
            val resources = tb.resources
            val relative = LinearLayout(tb.context)
            // Zero width with weight 1 splits the row evenly, so four buttons each get a quarter
            // of the toolbar width.
            val param = LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT)
            param.weight = 1f
            param.gravity = Gravity.CENTER_VERTICAL
            for ((position, item) in tb.buttons.withIndex()) {
                val rootRel = View.inflate(tb.context, R.layout.tool_button, null) as LinearLayout
                val relContainer = rootRel.findViewById<View>(R.id.tool_skin_main) as LinearLayout
                val llayContainer = rootRel.findViewById<View>(R.id.tool_skin_bg) as LinearLayout
                val ivTabIcon = rootRel.findViewById<View>(R.id.tool_icon) as LinearLayout
                val tvTabTitle = rootRel.findViewById<View>( R.id.tool_name) as TextView
                // Only the multi button shows its title, which is the text that
                // ToolbarButton.setCount writes into.
                tvTabTitle.visibility = if (item.name == ToolbarButtonName.multi) View.VISIBLE else View.GONE

                val viewholder = TabViewHolder()
                viewholder.container = llayContainer
                viewholder.titleView = tvTabTitle
                // Linking the holder to the item lets selectAll and setCount reach the views
                // without knowing the index.
                item.views = viewholder

                // 기본은 모두 선택 상태로 보여준다.
                val selectedButtonBG = resources.getColor(item.selectedColor)
                val unSelectedButtonBG = resources.getColor(item.unselectedColor)
                val tabStateMainDrawable = StateListDrawable()// 배경 그리기 객체
                // The selected state is added before the empty default because StateListDrawable
                // uses the first matching entry, and an empty state set matches every state.
                tabStateMainDrawable.addState(intArrayOf(android.R.attr.state_selected),
                        ColorDrawable(selectedButtonBG))
                tabStateMainDrawable.addState(intArrayOf(),  // Default
                        ColorDrawable(unSelectedButtonBG))

                // The title text uses the same two colours, chosen by the title view's own
                // selected state.
                val tabTextColorStates = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()),
                        intArrayOf(selectedButtonBG, unSelectedButtonBG))

                llayContainer.background = tabStateMainDrawable
                tvTabTitle.setTextColor(tabTextColorStates)

                ivTabIcon.setBackgroundResource(item.iconRes)
                llayContainer.isSelected = true
                relative.addView(rootRel, param)
                tb.buttonViews.add(viewholder)
                // position comes from withIndex, so it matches the index this holder was given in
                // buttonViews.
                rootRel.setOnClickListener(TabSkinClickListener(llayContainer, item, position, tb, resources, relative, param))
                rootRel.setOnLongClickListener(TabLongClickListener(item, position, tb, resources, relative, param))
            }
            tb.addView(relative, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }
    }

    /**
     * The style attribute read from attrs is passed on as the default style attribute.
     */
    constructor(context: Context, attrs: AttributeSet): super(context, attrs, attrs.styleAttribute)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int): super(context, attrs, defStyleAttr)

    /**
     * 모두선택상태로 설정
     */
    fun selectAll() {
        for (item in buttons) {
            // Buttons whose views were never built by initView have a null holder and are skipped.
            item.views?.container?.isSelected = true
        }
    }

    /**
     * 이름으로 찾기
     */
    fun findButton(name: ToolbarButtonName): ToolbarButton? {
        // With duplicate names the first match wins; returns null when no button has that name.
        return buttons.firstOrNull { it.name == name }
    }

    /**
     * 선택상태로 설정
     */
    fun setButtonSelected(type: ToolbarButtonName, selected: Boolean) {
        // Only the first button with the given name is changed. Its holder is looked up by the
        // same index in buttonViews, so this relies on initView having been run on the current
        // list.
        for (i in buttons.indices) {
            val button = buttons[i]
            if (button.name == type) {
                val container = buttonViews[i].container
                container.isSelected = selected
                break
            }
        }
    }

    /**
     * 버튼 변경
     */
    fun updateButtons(buttons: ArrayList<ToolbarButton>) {
        // The list must be stored before initView reads it to rebuild the row.
        setButtons(this, buttons)
        initView(this)
    }
}
