/*
 * Mirrors download progress events from the download manager onto the progress view of
 * NAFileDownloadViewController, and opens the downloaded file when a download finishes. The start
 * event saves the file name, the count text and the formatted total size, so later progress events
 * can redraw them from one percentage. The finish, error and cancel paths all end by closing the
 * controller screen, except when there is no MIME type or opening throws.
 */
package com.cyvotec.gwoneui.download

import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import app.download.ProgressListener
import com.cyvotec.framework.FrameworkUtils
import com.cyvotec.gwoneui.helper.AppLauncher
import com.cyvotec.gwoneui.helper.writeLog
import kr.co.cyvotec.util.CommonUtil
import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

class DownloadCallback internal constructor(private val controller: NAFileDownloadViewController) :
    ProgressListener {

    /**
     * These are set on event 1 and reused by each event 0, which carries only a percentage.
     */
    private var fileName = ""
    private var progressText = ""
    private var fileSize = ""

    override fun onDownloadStatus(event: Int, index: Int, _percent: Int) {
        // Status 3 comes with index equal to the list size; it opens the last item.
        val item = controller.downloadList[minOf(index, controller.downloadList.size - 1)]
        // Negative percentages become 0 so the bar and label never go below zero; values above 100
        // pass through unchanged.
        val percent = if (_percent < 0) 0 else _percent
        // Event codes: 1 start, 0 progress, 3 finished, 4 error or cancelled (the screen closes).
        when (event) {
            4 -> controller.finish()
            // download started
            1 -> {
                fileName = item.fileName
                // The size shown is the sum of all items in the batch, not the size of the current
                // file.
                fileSize = FrameworkUtils.formatFileSize(controller.totalSize)
                // Example: index 0 in a 3-item list shows 1/3.
                progressText = "${index+1}/${controller.downloadList.size}"
                controller.progressView.setFileName(fileName)
                controller.progressView.setSizeAndPercentage(this.fileSize, "(0%)")
                controller.progressView.setProgress(0)
                controller.progressView.setCount(this.progressText)
            }
            // download in progress
            0 -> {
                controller.progressView.setFileName(fileName)
                controller.progressView.setCount(progressText)
                controller.progressView.setSizeAndPercentage(fileSize, "($percent%)")
                controller.progressView.setProgress(percent)
            }
            // download finished: open the file
            3 -> {
                controller.progressView.setSizeAndPercentage(fileSize, "(100%)")
                controller.progressView.setProgress(100)
                try {
                    writeLog(31, "saveAndExe()")
                    val file = File(item.directory + "/" + item.fileName)
                    val intent = Intent(Intent.ACTION_VIEW)
                    val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        FileProvider.getUriForFile(controller, "com.cyvotec.gwoneui.provider", file)
                    }
                    else
                        Uri.fromFile(file)
                    // With no MIME type nothing is opened and the screen stays until it is cancelled.
                    val mime = try {
                        // The URI string is URL-encoded before the MIME lookup; an encoding
                        // failure gives null, and the file is then not opened.
                        CommonUtil.getMimeType(URLEncoder.encode(uri.toString(), "UTF-8"))
                    }
                    catch (e: UnsupportedEncodingException) {
                        writeLog(31, "$e")
                        null
                    }
                    if (mime != null) {
                        // Read permission lets the receiving app open the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        intent.setDataAndType(uri, mime)
                        val filePath = file.absolutePath
                        // The scan registers the saved file with the media store.
                        MediaScannerConnection.scanFile(
                            controller.applicationContext, arrayOf(filePath
                            ), null, null)
                        // If no installed app handles this type, the text after the first dot goes
                        // to AppLauncher.searchMarket; for example, report.final.pdf gives
                        // final.pdf.
                        if (intent.resolveActivity(controller.packageManager) != null)
                            controller.startActivity(intent)
                        else {
                            val pos = item.fileName.indexOf('.')
                            if (pos > -1 && pos < item.fileName.length) {
                                val fileExt = item.fileName.substring(pos + 1)
                                AppLauncher.searchMarket(controller, fileExt)
                            }
                        }
                        controller.finish()
                    }
                }
                catch (e: Exception) {
                    // A failure while opening is only logged, and the screen stays open.
                    writeLog(31, "$e")
                }
            }
        }

    }

    /**
     * A cancel from the manager closes the screen, the same as event 4.
     */
    override fun onDownloadCancelled(index: Int) {
        controller.finish()
    }

}
