package com.cyvotec.gwoneui.browser

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

/**
 * Item of the multi viewer's grid: as tall as it is wide, unless an exact height is given.
 */
class SquareRelativeLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    RelativeLayout(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val exact = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
        super.onMeasure(widthMeasureSpec, if (exact) heightMeasureSpec else widthMeasureSpec)
    }
}
