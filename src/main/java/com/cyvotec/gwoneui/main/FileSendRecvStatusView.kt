/*
 * Displays upload or download progress in a popup fragment with a title, file name, size,
 * percentage, count and progress bar, and reports cancellation through a CancelListener.
 * newInstance supplies the tag, display status and fade-in transition arguments. The setters write
 * straight to the views, so calls made before onCreateView are dropped. Only the title can be
 * queued, via setPendingTitle, and it is applied in onInitialize. Both the cancel button and the
 * back button call the listener, which does the actual cancelling.
 */
package com.cyvotec.gwoneui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.components.BaseFragment
import com.cyvotec.gwoneui.datastore.DispStatus
import com.cyvotec.gwoneui.datastore.NATransition

class FileSendRecvStatusView : BaseFragment(), View.OnClickListener {
    private var titleView : TextView? = null
    private var fileNameView : TextView? = null
    private var progressBar : ProgressBar? = null
    private var sizeView : TextView? = null
    private var percentageView : TextView? = null
    private var countView : TextView? = null
    private var cancelButton : TextView? = null

    /**
     * While null, cancel taps and back presses do nothing.
     */
    private var listener : CancelListener? = null

    private var pendingTitle : String = ""

    companion object {
        @JvmStatic
        fun newInstance(): FileSendRecvStatusView {
            val arg = Bundle()
            arg.putString("viewTag", "NAFileSendRecvStatusView")
            arg.putString("status", DispStatus.file_send_recv_status.name)
            arg.putString("transition", NATransition.fadeIn.name)

            return FileSendRecvStatusView().apply {
                this.arguments = arg
            }
        }
    }

    override fun onInitialize() {
        this.blockTouch()
        cancelButton?.setOnClickListener(this)

        // An empty pending title leaves the layout's own title text in place.
        if(0 < pendingTitle.length) {
            showTitle(pendingTitle)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.content_file_send_recv_status, container, false)

        titleView = root.findViewById(R.id.upload_download_popup_title)
        fileNameView = root.findViewById(R.id.upload_download_popup_file)
        progressBar = root.findViewById(R.id.upload_download_popup_progressbar)
        sizeView = root.findViewById(R.id.upload_download_popup_size)
        percentageView = root.findViewById(R.id.upload_download_popup_percentage)
        countView = root.findViewById(R.id.upload_download_popup_count)
        cancelButton = root.findViewById(R.id.upload_download_popup_cancel)

        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Never calls super, so the back button cannot pop this view; only the listener reacts.
     */
    override fun handleBackPressed() {
        listener?.onCancel()
    }

    fun setListener(ls : CancelListener?) {
        this.listener = ls
    }

    fun setFileName(name : String) {
        fileNameView?.text = name
    }

    fun setSizeAndPercentage(fileSize: String, percentage: String) {
        sizeView?.text = fileSize
        percentageView?.text = percentage
    }

    fun setCount(message : String) {
        countView?.text = message
    }

    /**
     * ProgressBar clamps the value to its own min and max range.
     */
    fun setProgress(progress : Int) {
        progressBar?.progress = progress
    }

    fun setPendingTitle(title : String) {
        this.pendingTitle = title
    }

    fun showTitle(title : String) {
        titleView?.text = title
    }

    override fun onClick(v: View) {
        // Matched by id, so only the cancel button triggers the listener.
        when (v.id) {
            R.id.upload_download_popup_cancel -> {
                listener?.onCancel()
            }
        }
    }
}
