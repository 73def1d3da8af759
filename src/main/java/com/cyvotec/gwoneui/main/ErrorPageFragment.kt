/*
 * Shows a full-screen error page whose icon, message and buttons depend on the errorStatus
 * argument, which falls back to server_error when absent. Views are bound in onCreateView and
 * configured in onInitialize. Network and server errors offer retry and exit, while a web page
 * error offers only confirm. Retry reloads the first request of the attached webPage and then
 * leaves the page, exit returns to the main view, and confirm closes the web view through the
 * page's delegate.
 */
package com.cyvotec.gwoneui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.cyvotec.framework.FrameworkUtils
import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.components.BaseFragment
import com.cyvotec.gwoneui.datastore.ErrorPageStatus
import com.cyvotec.gwoneui.helper.writeLog
import com.cyvotec.gwoneui.webkit.NAWebKitView

class ErrorPageFragment : BaseFragment(), View.OnClickListener {
    private lateinit var iconView : ImageView
    private lateinit var titleView : TextView
    private lateinit var retryButton : Button
    private lateinit var exitButton : Button
    private lateinit var confirmButton : Button

    /**
     * valueOf throws if the argument holds a name that is not an ErrorPageStatus constant.
     */
    private val errorStatus: ErrorPageStatus by lazy { ErrorPageStatus.valueOf(arguments?.getString("errorStatus") ?: ErrorPageStatus.server_error.name) }

    /**
     * Blocks back presses until retry clears it, so the back button alone cannot dismiss the page.
     */
    private var retrying: Boolean = true

    /**
     * Set by the caller; while null, retry only leaves the page and confirm does nothing.
     */
    var webPage: NAWebKitView? = null

    override fun onInitialize() {
        this.blockTouch()

        writeLog(tag, "errorStatus = $errorStatus")

        when (errorStatus) {
            ErrorPageStatus.network_error, ErrorPageStatus.net_disconnect_error -> {
                titleView.text = getParentString(R.string.network_error)
                iconView.setImageResource(R.drawable.icon_error1)
                confirmButton.visibility = View.GONE
            }
            ErrorPageStatus.server_error, ErrorPageStatus.other_error -> {
                titleView.text = getParentString(R.string.error_default_server_message)
                iconView.setImageResource(R.drawable.icon_error2)
                confirmButton.visibility = View.GONE
            }
            ErrorPageStatus.webpage_error -> {
                titleView.text = getParentString(R.string.webpage_error)
                iconView.setImageResource(R.drawable.icon_error2)
                retryButton.visibility = View.GONE
                exitButton.visibility = View.GONE
            }
        }

        // Buttons hidden above still get listeners; they simply cannot be tapped while GONE.
        retryButton.setOnClickListener(this)
        exitButton.setOnClickListener(this)
        confirmButton.setOnClickListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.content_error_page, container, false)

        iconView = v.findViewById(R.id.error_page_icon)
        titleView = v.findViewById(R.id.error_page_title)
        retryButton = v.findViewById(R.id.error_page_retry)
        exitButton = v.findViewById(R.id.error_page_exit)
        confirmButton = v.findViewById(R.id.error_page_confirm)

        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun handleBackPressed() {
        if (retrying) {
            return
        }
        super.handleBackPressed()
    }

    override fun onClick(view: View?) {
        when (view) {
            retryButton -> {
                retrying = false
                webPage?.reloadFirstRequest()
                // Runs after retrying is set to false, so the base back handling goes through and
                // the page is dismissed.
                handleBackPressed()
            }
            exitButton -> {
                NAMainViewManager.attachToParent()
            }
            confirmButton -> {
                webPage?.webKitViewDelegate?.let { delegate -> FrameworkUtils.closeWebView(delegate, webPage) }
            }
        }
    }
}
