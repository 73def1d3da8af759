/*
 * Does nothing except write a log line; it serves as a fallback Runnable.
 */
package com.cyvotec.gwoneui.webkit

import com.cyvotec.gwoneui.helper.writeLog

object EmptyRunnable : Runnable{
    override fun run() {
        writeLog("비어있는 Runnable!!!")
    }
}
