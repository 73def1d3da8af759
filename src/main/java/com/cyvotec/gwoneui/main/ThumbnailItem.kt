package com.cyvotec.gwoneui.main

import android.widget.TextView

/**
 * Mutable item index paired with an optional TextView. This class never updates either one.
 */
class ThumbnailItem(var itemIndex: Int) {
    var textView: TextView? = null
}
