/*
 * Holds a color value together with the code it is used for, with a readable toString.
 */
package com.cyvotec.gwoneui.datastore

// Color
class ColorInfo {
    var useCode: String? = null
    var color: String? = null

    override fun toString(): String {
        return "ColorInfo(useCode=$useCode, color=$color)"
    }
}
