package com.cyvotec.gwoneui.main

import android.widget.TextView

/**
 * Mutable count paired with an optional TextView. This class never updates either one.
 */
class ViewCounter(var count: Int) {
    var textView: TextView? = null
}
