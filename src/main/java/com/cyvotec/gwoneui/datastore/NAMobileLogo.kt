/*
 * One mobile logo or color entry keyed by useCode, with URL, screen size and hash, filled from
 * JSON by parseJson.
 */
package com.cyvotec.gwoneui.datastore

import com.google.gson.Gson

import org.json.JSONObject

/**
 * Mobile logo 정보
 */

class NAMobileLogo : NAObject() {
    companion object {
        const val LOGIN_LOGO = "LOGIN_LOGO"
        const val INTRO_CENTER_LOGO = "INTRO_CENTER_LOGO"
        const val INTRO_BOTTOM_COPYRIGHT = "INTRO_BOTTOM_COPYRIGHT"
        const val LOGIN_BG_COLOR = "LOGIN_BG_COLOR"
        const val INTRO_BG_COLOR = "INTRO_BG_COLOR"
    }
    var useCode: String = ""
    var url: String = ""
    var screenSize: String = ""
    var hash: String = ""

    /**
     * Returns the text after the last dot of the given URL: "img/logo.png" gives "png", a URL
     * without a dot comes back whole, and null gives an empty string.
     */
    fun getFileExtention(url: String?): String {
        val tokens = url?.split(".")?.toTypedArray()

        if (tokens == null || tokens.isEmpty()) {
            return ""
        }

        return tokens[tokens.size - 1]
    }

    val fileName: String get() {
        val tokens = url.split("/").toTypedArray()

        if (tokens.isEmpty()) {
            return ""
        }

        return tokens[tokens.size - 1]
    }

    override fun parseJson(jsonObject: JSONObject) {
        val data = Gson().fromJson(jsonObject.toString(), NAMobileLogo::class.java)
        useCode = data.useCode
        url = data.url
        screenSize = data.screenSize
        hash = data.hash
    }

    override fun toString(): String {
        return "NAMobileLogo(useCode='$useCode', url='$url', screenSize='$screenSize', hash='$hash')"
    }


}
