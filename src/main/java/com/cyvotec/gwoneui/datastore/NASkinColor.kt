/*
 * Holds one skin color as an integer, a hex string and an android.graphics.Color object; parseJson
 * copies all three from a Gson-parsed copy of the JSON.
 */
package com.cyvotec.gwoneui.datastore

import com.google.gson.Gson

import org.json.JSONObject

class NASkinColor : NAObject() {

    var integerColor: Int = 0
    var hexColor: String = ""
    var color: android.graphics.Color = android.graphics.Color()

    override fun parseJson(jsonObject: JSONObject) {
        val data = Gson().fromJson(jsonObject.toString(), NASkinColor::class.java)
        color = data.color
        hexColor = data.hexColor
        integerColor = data.integerColor
    }
}
