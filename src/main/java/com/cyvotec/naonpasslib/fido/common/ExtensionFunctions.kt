package com.cyvotec.naonpasslib.fido.common

import org.json.JSONObject

/**
 * @fn      fun String.hexToByteArray(): ByteArray
 * @brief   Extension Function : hex string -> byte array
 * @param   None
 * @return  Byte array
 */
fun String.hexToByteArray() : ByteArray{
    val len: Int = length
    if (len == 0) {
        return ByteArray(0)
    }

    val arrayLen = len / 2
    val bytes = ByteArray(arrayLen)
    for (i in 0 until arrayLen) {
        val tmp = substring(i * 2, i * 2 + 2)
        bytes[i] = tmp.toInt(16).toByte()
    }
    return bytes
}

/**
 * @fn      fun ByteArray.toHexString(): String
 * @brief   Extension Function : byte array -> hex string
 * @param   None
 * @return  Hex string
 */
fun ByteArray.toHexString() : String{
    val len: Int = size
    if (len == 0) {
        return ""
    }

    val sb = StringBuffer(size*2)
    for (i in indices) {
        val aData = "0" + Integer.toHexString(this[i].toInt() and 0xff)
        aData.substring(aData.length - 2).also { sb.append(it) }
    }
    return sb.toString()
}


/**
 * @fn      fun JSONObject.getJsonStringData(name: String): String
 * @brief   Extension Function : JSONObject 데이터 가져오기
 * @param   name : 값을 가져올 key
 * @return  value data
 */
fun JSONObject.getJsonStringData(name: String): String
{
    try {
        return getString(name)
    }catch (e : Exception)
    {
        NAFidoLog.log(">>> e = $e")
    }
    return ""
}
