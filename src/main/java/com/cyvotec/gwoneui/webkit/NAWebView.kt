/*
 * A WebView that pushes events and results into page JavaScript by loading "javascript:" URLs. The
 * companion builds script text and JSON literals. sendEventCallback and notifyUploadComplete both
 * build a call and pass it to sendJavascriptMessage, which is the one place that loads script.
 */
package com.cyvotec.gwoneui.webkit

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import com.cyvotec.gwoneui.helper.writeLog
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

class NAWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {
    companion object {
        /**
         * The event name is quoted as a JS string, but params is inserted raw, so it must already
         * be a JS expression. For example, "resume" with "[]" gives
         * invokeEventListenerCallback("resume", []). The function returns false without calling
         * anything when NADefine.Events lacks the name.
         */
        fun getInvokeEventScript(view: NAWebView?, eventName: String, params: String): String {
            writeLog(31, "getInvokeEventScript()")
            writeLog(31, "eventName = $eventName")
            writeLog(31, "params = $params")

            val sb = StringBuilder()
            sb.append("javascript:(function() {\n")
            val quotedName = JSONObject.quote(eventName)
            sb.append("               if(!NADefine.Events[").append(quotedName).append("]){\n")
            sb.append("                   return false;\n")
            sb.append("               }\n                NAHybridApp.invokeEventListenerCallback(")
            sb.append(quotedName).append(", ").append(params).append(");\n")

            sb.append("                return true;\n            })()")

            writeLog(31, "script ==> \n$sb")
            return sb.toString()
        }

        fun toJsonArray(list: List<String>): String {
            // Each element is stored as a JSON string, so ["a","b"] becomes ["a","b"], quoted and
            // escaped.
            return if (list.isEmpty()) "[]"
            else {
                val size: Int = list.size
                val array = JSONArray()
                for ( i in 0 until size) {
                    array.put(list[i])
                }
                array.toString()
            }
        }

        /**
         * Turns text into a JS literal. "42" stays 42, "true" stays true, "null" or a null value
         * becomes null, and plain text like "ok" or malformed JSON like "{" becomes a quoted
         * string.
         */
        private fun toScriptValue(value: String?): String {
            if (value == null) return "null"
            return try {
                when (val parsed = JSONTokener(value).nextValue()) {
                    is JSONObject, is JSONArray, is Number, is Boolean -> parsed.toString()
                    JSONObject.NULL -> "null"
                    else -> JSONObject.quote(value)
                }
            } catch (e: JSONException) {
                JSONObject.quote(value)
            }
        }
    }

    fun sendEventCallback(eventName: String?, vararg params: String) {
        writeLog(31, "sendEventListenerCallback ==> $eventName")

        // A null name is logged and dropped, and no script is sent.
        if (eventName == null) {
            writeLog(31, "eventName == null")
            return
        }

        writeLog(31, "send event ==> $eventName")

        // Every param is stored as a JSON string, so ("a","b") gives ["a","b"]. Unlike
        // getInvokeEventScript, this call does not check NADefine.Events first.
        val param = params.size
        val s: String?
        if (param == 0) s = "[]"
        else {
            val array = JSONArray()
            for (ary in params.iterator()) {
                array.put(ary)
            }

            s = array.toString()
        }

        this.sendJavascriptMessage("NAHybridApp.invokeEventListenerCallback(${JSONObject.quote(eventName)}, $s);")
    }

    fun notifyUploadComplete(result: String?) {
        // The result goes through toScriptValue, so null gives fnUploadComplete(null) and "done"
        // gives fnUploadComplete("done").
        this.sendJavascriptMessage("fnUploadComplete(".plus(toScriptValue(result)).plus(");"))
    }

    override fun destroy() {
        writeLog(31, "NAWebView destroy !!!")
        super.destroy()
    }

    /**
     * Callers pass bare script, and the "javascript:" prefix is added here. Loading is posted to
     * the UI thread, where WebView calls must run. The cast throws ClassCastException if the
     * context is not an Activity.
     */
    fun sendJavascriptMessage(jsFunction: String) {
        writeLog(31, "sendJavascriptMessage() ===>>\njavascript:$jsFunction")

        val runnable = object : Runnable {
            override fun run() {
                loadUrl("javascript:".plus(jsFunction))
            }
        }

        (context as Activity).runOnUiThread(runnable)
    }
}
