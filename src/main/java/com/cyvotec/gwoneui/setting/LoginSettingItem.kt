/*
 * Holds one login settings row: its type code picks the layout, and the other fields hold text,
 * state and an icon for it.
 */
package com.cyvotec.gwoneui.setting

import com.cyvotec.naonpasslib.fido.FidoLoginInfo

class LoginSettingItem {
    var title: String? = null
    var subTitle: String = ""
    var value: String? = null
    var type: Int = 0
    var code: Int = 0
    var style: Int = 0
    var selected: Boolean = false
    var imageResource: Int = 0
    var fidoInfo: FidoLoginInfo? = null
}
