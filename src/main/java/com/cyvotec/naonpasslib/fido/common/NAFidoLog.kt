package com.cyvotec.naonpasslib.fido.common

import android.os.Environment
import android.util.Log

import com.cyvotec.naonpasslib.fido._globalLog

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object NAFidoLog {

    private const val TAG = "NAFidoLog"
    private const val LOGFILE_NAME = "mobile_log_android.txt"
    private val ROOT = Environment.getExternalStorageDirectory().absolutePath

    /**
     * @fn      fun log(str: String)
     * @brief   전역변수 값에 따라 로그(Log.d()) 출력
     *          writeLog 함께 실행
     * @param   str : 로그 메세지
     * @return  None
     */
    fun log(str: String) {
        if (_globalLog)
        {
            writeLog(str)
            Log.d(TAG, str)
        }
    }

    /**
     * @fn      fun logT(str: String)
     * @brief   전역변수 값에 따라 로그(Log.i()) 출력
     *          함수 호출 시 log, logT 구분하여 호출
     * @param   str : 로그 메세지
     * @return  None
     */
    fun logT(str: String)
    {
        if(_globalLog)
        {
            writeLog(str)
            Log.i(TAG, str)
        }
    }

    /**
     * @fn      fun writeLog(str: String)
     * @brief   로그파일 출력
     * @param   str : 로그 메세지
     * @return  None
     */
    fun writeLog(str : String)
    {
        val date = Calendar.getInstance().time
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA).format(date)

        val text = String.format("%s, %s\n", dateFormat, str)
        val file = File(ROOT, LOGFILE_NAME)
        try {
            FileOutputStream(file, true).use { fos -> fos.write(text.toByteArray()) }
        } catch (ie: IOException) {
            Log.i(TAG, ie.toString())
        }
    }
}
