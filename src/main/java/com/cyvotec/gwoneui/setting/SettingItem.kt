package com.cyvotec.gwoneui.setting

import com.cyvotec.gwoneui.datastore.SettingItemType

/**
 * Row data for SettingAdapter. obj holds a TextWatcher for text-field rows and a layout id for
 * time rows.
 */
class SettingItem(
    val tag: Int = 0,
    val settingItemType: SettingItemType = SettingItemType.default_,
    index: Int = 0,
    sectionTitle: String? = "",
    val title: String = "",
    value: String? = "",
    subTitle: String? = "",
    var checked: Boolean = false,
    val selectedData: Any? = Any(),
    val obj: Any? = Any(),
    private val obj2: Any? = Any()
) {
    // Callers pass null for "none"; the row shows it as empty text.
    var value: String = value ?: ""
    val subTitle: String = subTitle ?: ""
}
