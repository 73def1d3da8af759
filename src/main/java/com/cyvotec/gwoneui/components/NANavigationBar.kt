/*
 * Top navigation bar that inflates its layout into itself and reports taps to a PositionListener
 * as positions: 0 for the left button, and 1 for either the right icon or the right text. On
 * invalidate it refreshes both icons from their providers. After the next layout pass it shrinks
 * the title to titleSize if the title overlaps the right-side controls.
 */
package com.cyvotec.gwoneui.components

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.cyvotec.gwoneui.R

class NANavigationBar(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    var listener: PositionListener? = null
    var leftIconProvider: ToolbarBadge? = null
    var rightIconProvider: ToolbarBadge? = null

    private lateinit var leftButton: ImageView
    lateinit var rightButton: ImageView
        private set
    lateinit var rightText: TextView
        private set
    lateinit var titleView: TextView
        private set

    val titleSize = 17f

    init {
        val inflater: LayoutInflater = getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.new_top_navigation_bar, this, true)

        leftButton = findViewById(R.id.btn_top_left)
        rightButton = findViewById(R.id.btn_top_right)
        titleView = findViewById(R.id.txt_title)
        rightText = findViewById(R.id.btn_top_right_text)

        leftButton.setOnClickListener(object:OnClickListener{
            override fun onClick(v: View?) {
                listener?.onPositionChanged(0)
            }
        })

        rightButton.setOnClickListener(object:OnClickListener{
            override fun onClick(v: View?) {
                listener?.onPositionChanged(1)
            }
        })

        rightText.setOnClickListener(object :OnClickListener{
            override fun onClick(v: View?) {
                listener?.onPositionChanged(1)
            }
        })
    }

    override fun invalidate() {
        super.invalidate()
        // The provider's count value is handed to setImageResource, so it must be a drawable
        // resource id; a null provider leaves that icon unchanged.
        leftIconProvider?.let {
            leftButton.setImageResource(it.count)
        }
        rightIconProvider?.let {
            rightButton.setImageResource(it.count)
        }

        // Apply the fixed title size when the title overlaps the right-side controls
        titleView.post(object:Runnable{
            override fun run() {
                val padding = Rect()
                val rightButtonRect = Rect()
                val titleRect = Rect()

                titleView.getHitRect(padding)
                rightButton.getHitRect(rightButtonRect)
                rightText.getHitRect(titleRect)

                // When intersect() returns true it also shrinks padding to the overlap, so the
                // second test only runs, against an unchanged padding, when the first finds no
                // overlap.
                if (padding.intersect(rightButtonRect) || padding.intersect(titleRect)) {
                    // The size is given in dp, so 17 keeps the same visual size across screen
                    // densities.
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleSize)
                }
            }
        })
    }

    fun setTitle(title: String?) {
        titleView.text = title
    }

    fun setRightButtonVisibility(visibility: Int) {
        rightButton.visibility = visibility
    }

    fun setRightTextVisibility(visibility: Int) {
        rightText.visibility = visibility
    }

}
