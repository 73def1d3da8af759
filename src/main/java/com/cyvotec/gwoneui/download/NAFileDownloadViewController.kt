/*
 * Turns the "items" extra into download items, starts a FileDownloadManager with the session
 * cookie and user agent, and shows a progress fragment that DownloadCallback updates. The callback
 * reads progressView, totalSize and downloadList from this screen, using the event index to pick
 * an item. Cancel, back and finish all close the screen with no transition animation.
 */
package com.cyvotec.gwoneui.download

import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.components.NAViewController
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.filedownload.FileDownloadItem
import com.cyvotec.gwoneui.helper.CookieHelper
import com.cyvotec.gwoneui.helper.writeLog
import com.cyvotec.gwoneui.main.CancelListener
import com.cyvotec.gwoneui.main.FileSendRecvStatusView
import app.download.DownloadItem
import app.download.FileDownloadManager

class NAFileDownloadViewController : NAViewController(), CancelListener {

    override val containerId: Int get() = R.id.download_container

    internal val progressView  = FileSendRecvStatusView.newInstance()
    /**
     * This is the sum of all item sizes. The callback formats it on each start event.
     */
    internal var totalSize = 0L

    internal val downloadList = ArrayList<DownloadItem>()

    override fun setupContent() {
        setContentView(R.layout.content_download_main)
        progressView.setListener(this)
        progressView.setPendingTitle(getString(R.string.downloading))
        progressView.showTitle(getString(R.string.downloading))
        // With no "items" extra nothing is downloaded and the progress fragment is never shown.
        val list = intent?.getParcelableArrayListExtra<FileDownloadItem>("items")
        if (list != null) {
            list.forEach {
                val item = DownloadItem()
                item.apply {
                    extension = it.extension
                    directory = it.directory
                    fileName = it.fileName
                    url = it.url
                    // The label makes the += go to this screen's field while DownloadItem is the
                    // apply receiver.
                    this@NAFileDownloadViewController.totalSize += it.size
                }
                downloadList.add(item)
            }
            try {
                NAProperties.shared
                val domain = NAProperties.gwMobileDomain
                // Cookies for the mobile domain are handed to the downloader, so its requests send
                // them.
                val cookieString = CookieHelper.getCookies(domain)
                val downloader = FileDownloadManager(this).apply {
                    setShowProgress(false)
                    setCookie(cookieString)
                    setUserAgent(ConstDefine.webviewUserAgent)
                    ConstDefine.downloadRoot
                    setListener(DownloadCallback(this@NAFileDownloadViewController))
                }
                // downloadList must be fully filled before this call, because the callback looks
                // up items in it by index.
                downloader.startDownload(downloadList)
            }
            catch (e: Exception) {
                // A setup failure is only logged, and the progress fragment is still shown.
                writeLog(31, "$e")
            }
            showFragment(progressView)
        }
    }

    override fun onCancel() {
        // The flag is a static field on FileDownloadManager, so it is set on the class rather than
        // on one downloader.
        FileDownloadManager.cancelled = true
        finish()
    }

    override fun finish() {
        super.finish()
        // Zero animations make the screen close at once.
        overridePendingTransition(0, 0)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
}
