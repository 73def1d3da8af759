package com.cyvotec.gwoneui.helper

import android.util.Log
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NAProperties
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

private val logKinds = intArrayOf(31, 1, 2, 4, 8, 16)

fun logDebug(msg: String) {
    writeLog(31, "#debug\t$msg")
}

fun getLogKinds(): IntArray = logKinds

/**
 * type is matched as a bit mask and must also not exceed logWriteKind. With logWriteKind 4, kind 4
 * is written but kind 31 is not (31 > 4), so kind-31 messages need a level of at least 31.
 */
fun writeLog(type: Int, value: String?) {
    val log = value ?: return

    val logLevel = NAProperties.shared.logWriteKind
    if (NAProperties.shared.logWriteMode && type and logLevel > 0 && type <= logLevel) {
        val calendar = Calendar.getInstance()
        val date = calendar.time
        val date_string = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA).format(date)
        val buf = String.format("%s, %s\n", date_string, log)

        val root = ConstDefine.downloadRoot
        var fileName = NAProperties.shared.logfilePrefixName
        fileName = if (fileName != "") {
            fileName + "_" + "mobile_log_android.txt"
        } else {
            "mobile_log_android.txt"
        }

        val stringBuffer = buf.toByteArray()

        val stringName = root + "/" + fileName
        val sdlogFile = File(stringName)

        try {
            // This appends to the file and reopens it on every call, making its folder first. Logcat
            // output is sent only when the file write path was taken.
            sdlogFile.parentFile?.mkdirs()
            FileOutputStream(sdlogFile, true).use { logos ->
                logos.write(stringBuffer)
            }
        } catch (e: IOException) {
            Log.i("***********", e.message.toString())
        }

        Log.d("NaLog", log)
    }
}

/** Writes log as kind 31; with a tag, the tag comes first. */
fun writeLog(log: String?) = writeLog(31, log)

fun writeLog(tag: String?, log: String?) = writeLog(31, "$tag\t$log")

fun logTest(msg: String) {
    writeLog(31, "#test\t\t$msg")
}
