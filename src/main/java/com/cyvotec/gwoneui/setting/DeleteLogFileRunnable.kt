/*
 * Deletes the log file if it is present, warns by toast when the delete fails, then refreshes the
 * owner's log view.
 */
package com.cyvotec.gwoneui.setting

import android.widget.Toast
import java.io.File

internal class DeleteLogFileRunnable(
    private val owner: LogShareSettingFragment,
    private val logFile: File
) : Runnable {
    override fun run() {
        if (logFile.exists()) {
            if (!logFile.delete()) {
                Toast.makeText(
                    owner.viewController,
                    "파일 삭제가 취소되었습니다.",
                    Toast.LENGTH_LONG
                ).show()
            }
            // Reloads even after a failed delete, so the view matches what is left on disk.
            owner.logView.text = owner.readFileText(logFile)
        }
    }
}
