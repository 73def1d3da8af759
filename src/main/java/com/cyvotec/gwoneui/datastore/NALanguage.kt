/*
 * A language code and display name pair, filled from JSON by copying the fields of a Gson-parsed
 * copy onto this instance.
 */
package com.cyvotec.gwoneui.datastore

import com.google.gson.Gson

import org.json.JSONObject

/**
 * 언어 클래스
 */
class NALanguage(var code: String = "", var name: String = "") : NAObject() {

    override fun parseJson(jsonObject: JSONObject) {
        val data = Gson().fromJson(jsonObject.toString(), NALanguage::class.java)
        code = data.code
        name = data.name
    }

    override fun toString(): String {
        return "NALanguage(code='$code', name='$name')"
    }
}
