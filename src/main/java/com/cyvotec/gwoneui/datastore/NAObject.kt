/*
 * Base for the data classes: subclasses fill themselves in parseJson, and Gson turns their fields
 * back into JSON.
 */
package com.cyvotec.gwoneui.datastore

import com.google.gson.Gson

import org.json.JSONObject

abstract class NAObject {

    lateinit var tag: String

    abstract fun parseJson(jsonObject: JSONObject)

    fun toJSONObjectString(): String {
        return Gson().toJson(this)
    }

    fun toJSONObject(): JSONObject {
        val json = Gson().toJson(this)
        return JSONObject(json)
    }

}
