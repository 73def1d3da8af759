/*
 * Forwards each upload progress report, the current and total counts, to the file upload thread's
 * publishProgressValues.
 */
package com.cyvotec.gwoneui.upload

/**
 * Class for observing file upload progress
 * */

internal class FileUploadProgressListener(private val thread: NAFileUploadViewController.FileUploadThread) : UploadProgressListener {
    override fun onUploadProgress(current: Int, total: Int) {
        thread.publishProgressValues(current, total)
    }
}
