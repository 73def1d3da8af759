/*
 * Holds a tab's container and title views; reading either before assignment throws.
 */
package com.cyvotec.gwoneui.components

import android.widget.LinearLayout
import android.widget.TextView

class TabViewHolder {
    lateinit var container: LinearLayout
    lateinit var titleView: TextView
}
