package com.cyvotec.gwoneui.main

import com.cyvotec.gwoneui.filedownload.FileDownloadListener
import com.cyvotec.gwoneui.filedownload.FileDownloadItem
import com.cyvotec.gwoneui.helper.writeLog

/**
 * 다운로드 프로그레스 리스너
 */
class DownloadProgressListener(
        private val owner: LoginFragment
) : FileDownloadListener {

    override fun onProgress(statusCode: Int, index: Int, iProgress: Int) {
        // Only status code 3 is acted on. Index selects the entry in owner.downloadList, whose
        // directory/fileName path and the useCode kept in its title go to applyMobileImage.
        if (statusCode == 3) {
            val item = owner.downloadList[index] as FileDownloadItem
            val libraryPath = item.directory.toString() + "/" + item.fileName
            val fileId = item.title
            owner.applyMobileImage(libraryPath, fileId)
        }
    }

    override fun onError(errorCode: Int) {
        // Errors are only logged.
        writeLog(31, "onDownloadCanceled = $errorCode")
    }
}
