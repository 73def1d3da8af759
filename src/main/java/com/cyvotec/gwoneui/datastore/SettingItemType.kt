package com.cyvotec.gwoneui.datastore

/** The row kinds SettingAdapter lays out. */
enum class SettingItemType {
    default_, switch, textField, btnRadio, btnRadioTextField, normalSingleText, btnCheckbox, time
}
