/*
 * One groupware menu entry with title, URL, code and count, filled from JSON by parseJson.
 */
package com.cyvotec.gwoneui.datastore

import com.google.gson.Gson

import org.json.JSONObject

class NAGwMenu
/**
 * 그룹웨어 메뉴 클래스
 */
    (var title: String, var menuUrl: String = "",
     var menuCd: String = "", var count: Int = 0) : NAObject() {
    // Lets Gson construct instances, so keys absent from the JSON keep defaults such as count 0.
    constructor() : this("")

    override fun parseJson(jsonObject: JSONObject) {
        val menu = Gson().fromJson(jsonObject.toString(), NAGwMenu::class.java)
        title = menu.title
        menuUrl = menu.menuUrl
        menuCd = menu.menuCd
        count = menu.count
    }

    override fun toString(): String {
        return "NAGwMenu(title='$title', menuUrl='$menuUrl', menuCd='$menuCd', count=$count)"
    }
}
