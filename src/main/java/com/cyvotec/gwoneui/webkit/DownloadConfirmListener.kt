/*
 * Runs when the download confirmation dialog's button is clicked. It works out a file name from
 * the Content-Disposition header or, failing that, from the URL, wraps it in a single
 * FileDownloadItem, and starts the download screen for a result on the host. If storage permission
 * is not granted yet, the click returns without doing anything. Any exception is logged, and the
 * download screen is then not started.
 */
package com.cyvotec.gwoneui.webkit

import android.content.DialogInterface
import android.content.Intent
import com.cyvotec.framework.FrameworkUtils
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.download.NAFileDownloadViewController
import com.cyvotec.gwoneui.filedownload.FileDownloadItem
import com.cyvotec.gwoneui.helper.CookieHelper
import com.cyvotec.gwoneui.helper.requestStoragePermission
import com.cyvotec.gwoneui.helper.writeLog

internal class DownloadConfirmListener(
    private val host: NAWebKitView,
    private val contentDisposition: String?,
    private val url: String,
    private val mimeType: String?,
    private val contentLength: Long
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        try {
            if (!requestStoragePermission(host.requireActivity())) return
            val extractedFileInfo = if (contentDisposition != null) {
                // Splitting on "filename=" turns attachment; filename="a.pdf" into two parts. Part
                // 1, with its quotes stripped, becomes a.pdf.
                contentDisposition.split("filename=".toRegex()).toTypedArray()
            } else arrayOf()
            writeLog(type = 31, value = "contentDisposition : $contentDisposition")
            CookieHelper.getCookies(NAProperties.shared.gwMobileDomain)
            var strFileName = if (extractedFileInfo.size > 1) extractedFileInfo[1].replace(
                "\"",
                ""
            ) else url.substring(url.indexOf('/') + 1)

            try {
                // Only names containing '%' are decoded. If decoding fails, the error is logged
                // and the undecoded name is kept.
                if (strFileName.contains("%")) {
                    FrameworkUtils.decode(strFileName, "UTF-8")?.let {
                        strFileName = it
                    }
                }
            } catch (e: java.lang.Exception) {
                writeLog(type = 31, value = e.toString())
            }

            // Keeps only the last segment after '/' or '\', so the name carries no directory parts
            // under downloadRoot.
            strFileName = baseName(strFileName)

            writeLog(type = 31, value = "strFileName : $strFileName")
            writeLog(type = 31, value = "mimetype : $mimeType")

            for (i in extractedFileInfo.indices) {
                writeLog(type = 31, value = "fileinfo[$i] : ${extractedFileInfo[i]}")
            }

            val downloadList = arrayListOf<FileDownloadItem>()

            FileDownloadItem().apply {
                val url = this@DownloadConfirmListener.url
                // The parameter is appended with '&' because the isMobileAppDownload marker means
                // the URL already has a query string.
                this.url = if (url.contains("isMobileAppDownload=Y")) url + "&mobile=Y" else url
                this.fileName = strFileName
                this.directory = ConstDefine.downloadRoot
                this.size = contentLength
            }.let { downloadList.add(it) }

            val intent = Intent(host.requireActivity(), NAFileDownloadViewController::class.java)
            intent.putParcelableArrayListExtra("items", downloadList)
            // The result comes back to the host under request code FILE_DOWNLOAD_VIEW.
            host.startActivityForResult(intent, ConstDefine.RequestCode.FILE_DOWNLOAD_VIEW)
        } catch (e: Exception) {
            writeLog(type = 31, value = e.toString())
        }
    }

    private fun baseName(name: String): String {
        val base = name.substringAfterLast('/').substringAfterLast('\\')
        // "." and ".." are not usable file names, so they become an empty string.
        return if (base == "." || base == "..") "" else base
    }
}
