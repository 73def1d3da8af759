/*
 * Callback for a file download, reporting progress counts with a percentage, or an error code.
 */
package com.cyvotec.gwoneui.filedownload

interface FileDownloadListener {
    fun onProgress(download: Int, total: Int, percent: Int)
    fun onError(code: Int)
}
