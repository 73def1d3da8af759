/*
 * Forwards each upload progress report, the current and total counts, to the URI upload thread's
 * publishProgressValues.
 */
package com.cyvotec.gwoneui.upload

/**
 * Class for observing file upload progress
 * */

internal class UriUploadProgressListener(private val thread: NAFileUploadViewController.UriUploadThread) : UploadProgressListener {
    override fun onUploadProgress(current: Int, total: Int) {
        thread.publishProgressValues(current, total)
    }
}
