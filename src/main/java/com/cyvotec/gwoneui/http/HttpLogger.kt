/*
 * Sends each OkHttp log line to writeLog with 31, prefixed by "#http" and a tab.
 */
package com.cyvotec.gwoneui.http

import com.cyvotec.gwoneui.helper.writeLog
import okhttp3.logging.HttpLoggingInterceptor

class HttpLogger : HttpLoggingInterceptor.Logger {

    override fun log(message: String) {
        writeLog(31, "#http\t$message")
    }
}
