/*
 * Hosts a WebView inside a fragment and passes page loads, JavaScript bridge calls, downloads and
 * activity results between the page and the rest of the app. onCreateView inflates the layout and
 * binds webView, and onActivityCreated then calls initWebView, so the view exists before the
 * clients and the JSInterface bridge are attached. Every request goes through load, which picks
 * GET or POST, with or without headers. loadHome adds a retry timer that reloads the page until
 * destroyed is set or the activity finishes. Many page-driven actions are handed on to
 * webKitViewDelegate, browserView or NAMainViewManager.
 */
package com.cyvotec.gwoneui.webkit

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.DownloadListener
import android.webkit.WebSettings
import android.widget.ProgressBar
import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.browser.NAWebBrowserView
import com.cyvotec.gwoneui.components.BaseFragment
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.DispStatus
import com.cyvotec.gwoneui.datastore.ErrorPageStatus
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.datastore.NATransition
import com.cyvotec.gwoneui.dialog.ThemedAlertBuilder
import com.cyvotec.gwoneui.helper.AppLauncher
import com.cyvotec.gwoneui.helper.SessionManager
import com.cyvotec.gwoneui.helper.logDebug
import com.cyvotec.gwoneui.helper.logTest
import com.cyvotec.gwoneui.helper.writeLog
import com.cyvotec.gwoneui.main.ErrorPageFragment
import com.cyvotec.gwoneui.main.NAMainViewManager
import com.cyvotec.gwoneui.upload.NAFileUploadViewController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.MalformedURLException
import java.net.URL
import java.net.URLDecoder
import java.io.UnsupportedEncodingException

/**
 * Fragment that is also the WebView's DownloadListener, so downloads started by the page arrive in
 * onDownloadStart. It is open, so subclasses can override hooks such as shouldOverrideUrl,
 * onPageFinished and onWindowClose.
 */
open class NAWebKitView : BaseFragment(), DownloadListener {

    /**
     * Bound in onCreateView; because it is lateinit, any use before that throws.
     */
    lateinit var webView: NAWebView

    protected lateinit var webViewClient: NaWebViewClient
    protected lateinit var webChromeClient: MainWebChromeClient
    protected lateinit var jsInterface: JsBridge

    /**
     * Pending result callback; executeTempCallback fires it once and then clears it.
     */
    private var tempCallback: NACallbackContext? = null

    /**
     * When set, it receives page-finished events, and showErrorPage adds other_error pages inside
     * this fragment instead of through the main view manager.
     */
    var browserView: NAWebBrowserView? = null
    var progressBar: ProgressBar? = null
        private set
    var reloadable = true
    /**
     * Retry timer built by loadHome; onDestroy removes it from the handler.
     */
    var reloadRunnable: Runnable? = null
        private set

    var webKitViewDelegate: WebViewListener? = null

    private var alertDialog: AlertDialog? = null

    var headers: HashMap<String, String>? = null

    var itemIndex = 0
    /**
     * Set by onDestroy and onDownloadStart, and the reload loop stops once it is true. It is a
     * public field, so other classes can set it as well.
     */
    @JvmField
    var destroyed = false
    /**
     * Delay in milliseconds before the first retry and between later retries of the reload loop.
     */
    val timeoutMillis = 2000L

    /**
     * Request that reloadFirstRequest replays; empty post data turns the replay into a GET.
     */
    var firstReqUrl = ""
    var firstReqPostData = ""

    /**
     * A null or empty URL, or the literal text "null", reports false to the delegate; any other
     * URL reports true.
     */
    open fun updateLoadingState(url: String?) {
        if (url.isNullOrEmpty() || "null" == url) {
            webKitViewDelegate?.onRefreshStateChanged(false)
        } else {
            webKitViewDelegate?.onRefreshStateChanged(true)
        }
    }

    /**
     * Clears the back/forward history before the replay, so Back cannot return to pages from
     * before it.
     */
    open fun reloadFirstRequest() {
        writeLog("$viewTag firstReqUrlReload() firstReqUrl = $firstReqUrl")
        webKitViewDelegate?.onLoadingStateChanged(false)
        webView.clearHistory()

        load(firstReqUrl, firstReqPostData, headers)
    }

    open fun initWebView() {
        writeLog("$viewTag initWebView()")

        // Both clients and the bridge receive this fragment so their callbacks can reach its
        // hooks.
        webChromeClient = MainWebChromeClient(viewController, NAWebKitManager.engine, this)
        webViewClient = NaWebViewClient(viewController, NAWebKitManager.engine, this)

        jsInterface = JsBridge(NAWebKitManager.engine, this)

        with(webView) {
            // Appends the app marker to the stock agent, giving "<default>; <HTTP_USER_AGENT>", so
            // the platform string is kept.
            val customUserAgent = settings.userAgentString + "; " + ConstDefine.HTTP_USER_AGENT
            settings.userAgentString = customUserAgent

            settings.javaScriptEnabled = true
            // Together with multiple-window support, this sends window.open calls from the page to
            // the chrome client instead of replacing the current page.
            settings.javaScriptCanOpenWindowsAutomatically = true
            settings.setSupportMultipleWindows(true)
            // Compatibility mode allows some insecure content on secure pages instead of blocking
            // all of it.
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            settings.setSupportZoom(true)
            settings.builtInZoomControls = true
            // Pinch zoom works, but the on-screen zoom buttons stay hidden.
            settings.displayZoomControls = false
            settings.domStorageEnabled = true
            settings.databaseEnabled = true
            // Fixed at 100 so the system font size setting does not scale page text.
            settings.textZoom = 100

            setWebChromeClient(this@NAWebKitView.webChromeClient)
            setWebViewClient(this@NAWebKitView.webViewClient)
            setDownloadListener(this@NAWebKitView)

            // Page scripts reach jsInterface as the global object JSInterface.
            addJavascriptInterface(jsInterface, "JSInterface")
        }
    }

    /**
     * Starts loading at once, then arms a retry that reloads the same request every timeoutMillis.
     * The loop ends when the fragment is detached, destroyed is set, the activity is finishing, or
     * onDestroy removes the pending runnable.
     */
    open fun loadHome(url: String, postData: String = "", header: HashMap<String, String>? = null) {
        writeLog("$viewTag loadHome() $url")

        load(url, postData, header)

        reloadRunnable = Runnable{
            if(isDetached) return@Runnable
            if(destroyed || viewController.isFinishing) {
                writeLog("초기 페이지 로딩 완료!!!")
                return@Runnable
            }

            writeLog("초기 페이지가 3초 안에 로딩되지 않는 경우 새로고침한다.")
            // Re-posts itself before reloading, so each run schedules the next check 2000 ms
            // later. EmptyRunnable only covers the nullable type of the field.
            viewController.handler.postDelayed(reloadRunnable ?: EmptyRunnable, timeoutMillis)
            load(url, postData, header)
        }

        // reloadRunnable was assigned just above, so the !! cannot fail here.
        viewController.handler.postDelayed(reloadRunnable!!, timeoutMillis)
    }

    /**
     * Picks the request type from its inputs. Non-empty postData with no headers is a plain
     * postUrl. postData with headers goes through PostUrlCoroutine on the main dispatcher.
     * Otherwise it is a GET through loadUrl, with the headers when the map is non-empty. For
     * example, load(u, "a=1", null) posts the bytes of "a=1", and load(u, "", map) sends a GET
     * with the headers in map.
     */
    fun load(string: String, postData: String = "", header: HashMap<String, String>? = null) {
        writeLog(" load() \nurl : $string\npostData : $postData\nheader : $header")

        if (postData.isNotEmpty()) {
            if (header == null || header.isEmpty()) {
                // toByteArray encodes with UTF-8, so the body is the UTF-8 form of postData.
                webView.postUrl(string, postData.toByteArray())
            } else {
                writeLog("\nloadPost()")
                // Each call creates a new scope, so the launched job is not tied to the fragment
                // lifecycle.
                CoroutineScope(Dispatchers.Main).launch { PostUrlCoroutine(webView, header, postData, string).run() }
            }
        } else {
            if(header != null && header.isNotEmpty()) {
                webView.loadUrl(string, header)
            } else {
                webView.loadUrl(string)
            }
        }
    }

    /**
     * Gives the URL to the delegate as part of closing this window.
     */
    fun forwardUrl(url: String?) {
        webKitViewDelegate?.onWindowClosed(this, url)
    }

    /**
     * Returns false here, so nothing is intercepted unless a subclass overrides it.
     */
    open fun shouldOverrideUrl(webKitView: NAWebKitView?, url: String): Boolean {
        return false
    }

    open fun onPageStarted(url: String) {

    }

    open fun onPageFinished(url: String) {
        browserView?.notifyPageFinished(this)
    }

    /**
     * Sent through the delegate's post request with empty post data and an empty header map.
     */
    fun openUrl(url: String) {
        webKitViewDelegate?.onPostRequested(this, url, "", HashMap())
    }

    open fun onWebViewError(url: String) {
        writeLog("webViewDidError() \nurl = $url")
    }

    fun setProgressHidden(hidden: Boolean) {
        // Uses GONE rather than INVISIBLE, so the hidden bar gives up its layout space.
        if (hidden) progressBar?.visibility = ProgressBar.GONE
        else if (!hidden) progressBar?.visibility = ProgressBar.VISIBLE
    }

    /**
     * Dispatches a bridge call by method name on the UI thread. Unknown names are ignored, and
     * nothing runs if the activity is finishing. Any exception inside the dispatch is logged and
     * swallowed, for example one caused by a missing ';'-separated field.
     */
    fun handleJsCall(method: String, params: String) {
        writeLog("jscallMessage method = $method, params = $params")

        if(viewController.isFinishing) return

        viewController.runOnUiThread {
            try {
                when (method) {
                    "onWindowClose" -> onWindowClose()
                    "adressbookClose" -> closeAddressbook()
                    "openAdressbookPage" -> {
                        var content = params

                        try {
                            // The address book URL arrives percent-encoded; if decoding fails, the
                            // raw text is kept.
                            content = URLDecoder.decode(content, "UTF-8")
                        } catch (e: UnsupportedEncodingException) {
                            writeLog(e.toString())
                        }

                        if (content != null) openAddressbookPage(content)
                    }
                    "gotoMainHome" -> {
                        NAMainViewManager.gotoHome()
                    }
                    "webLogout" -> {
                        NAMainViewManager.attachToParent()
                    }
                    "webSessionTimeout" -> {
                        val mainViewController = NAMainViewManager.parantVC
                        // Marks the session as expired in shared properties before the timeout
                        // logout runs.
                        NAProperties.shared.sessionExfired = true
                        SessionManager.logoutForSessionTimeout(mainViewController, ConstDefine.LogoutResult.GW_SESSION_TIMEOUT, "")
                    }
                    "runMobileBrowser" -> {
                        val urlParams = params.split(";")
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlParams[0]))
                        viewController.startActivity(intent)
                    }
                    "upLoadFile" -> {
                        // Expects "module;folder". With fewer than two fields, the index throws
                        // and the catch below handles it.
                        val uploadParams = params.split(";")
                        startFileUpload(uploadParams[0], uploadParams[1])
                    }
                    "adressbookAttachUsers" -> {
                        val userParams = params.split(";")
                        attachUsers(userParams[0], userParams[1])
                    }
                    "onClickWebShortcutIcon" -> {
                        val bookmarkItem = params.split(";")
                        NAMainViewManager.openShortcut(bookmarkItem[0])
                    }
                    "onClickAppShortcutIcon" -> onAppShortcutClick(params)
                }
            } catch (e: Exception) {
                writeLog(e.toString())
            }
        }
    }

    fun attachUsers(tab: String, userList: String) {
        webKitViewDelegate?.onDownloadRequested(this, tab, userList)
    }

    fun closeAddressbook() {
        webKitViewDelegate?.closeWebView(this)
    }

    /**
     * Reads the app index from the first ';' field, so "2;..." selects entry 2 of both lists. A
     * non-numeric value falls back to 0. An index past the end of the lists throws.
     */
    fun onAppShortcutClick(menuUrl: String) {
        val menuParams = menuUrl.split(";")
        var index = 0
        try {
            index = Integer.parseInt(menuParams[0])
        } catch (e: NumberFormatException) {
        }

        val packageName = ConstDefine.MobileApp.packageNameList[index]
        val className = ConstDefine.MobileApp.classNameList[index]

        writeLog("onIconClickEvent packagename : $packageName classname : $className")

        // Only the package name goes to the launcher; className is just logged.
        AppLauncher.launchApp(viewController, packageName)
    }

    fun openAddressbookPage(url: String) {
        webKitViewDelegate?.openWebView(this, url, "")
    }

    /**
     * Stores the module and folder in shared properties before the upload screen is launched.
     */
    fun startFileUpload(moduleName: String, folderId: String) {
        NAProperties.shared.uploadFileModuleName = moduleName
        NAProperties.shared.uploadFolderID = folderId

        // 업로드 화면이 이미 떠 있지 않을 때만 연다
        if (!AppLauncher.isTopActivity(viewController, NAFileUploadViewController::class.java.name)) {
            viewController.runOnUiThread(UploadLauncher(this))
        }
    }

    open fun onWindowClose() {
        webKitViewDelegate?.closeWebView(this)
    }

    /**
     * Passing null clears the stored callback.
     */
    fun setTempCallback(callbackContext: NACallbackContext?) {
        writeLog("SET tempCallback [ $callbackContext ] -- $viewTag ")
        tempCallback = callbackContext
    }

    /**
     * Only logs; nothing is stored.
     */
    fun setTempParams(data: Map<String, Any>?) {
        writeLog("SET tempParams [ $data ] -- $viewTag ")
    }

    /**
     * An empty message calls success() with no argument, while null or non-empty text goes to
     * success(message). The callback is cleared afterwards in every case, so it fires at most once
     * per set.
     */
    fun executeTempCallback(message: String?) {

        logTest("NAWebKitView excuteTempCallback()")

        if (tempCallback != null) {
            writeLog("Temp params : \n$message")
            val callbackContext = tempCallback
            if (message != null && message.isEmpty())
                callbackContext?.success()
            else
                callbackContext?.success(message)
        }

        logTest("NAWebKitView clearTempCallback()")
        setTempParams(null)
        setTempCallback(null)
    }

    /**
     * Setting destroyed here stops any pending loadHome reload loop, so the page that started the
     * download is not reloaded again.
     */
    override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
        destroyed = true

        // A null URL becomes "", which makes the check below skip the dialog.
        val _url = url ?: ""

        writeLog("reqFileDownload()")
        writeLog("url = $_url")
        writeLog("userAgent = $userAgent")
        writeLog("contentDisposition = $contentDisposition")
        writeLog("contentLength = $contentLength")
        writeLog("mimetype = $mimetype")

        // Skips when a confirmation is already showing, so repeated download events do not stack
        // dialogs.
        if((alertDialog == null || !alertDialog!!.isShowing) && _url.isNotEmpty()) {
            val builder = ThemedAlertBuilder(viewController)
            builder.setIcon(R.drawable.pop_confirm)
            builder.setTitle(getParentString(R.string.Information))
            builder.setMessage(getParentString(R.string.Download_FileDownload))
            // Yes passes the download details to DownloadConfirmListener; No does nothing.
            builder.setPositiveButton(getParentString(R.string.Yes), DownloadConfirmListener(this, contentDisposition, _url, mimetype, contentLength))
            builder.setNegativeButton(getParentString(R.string.No), NoOpClickListener)

            alertDialog = builder.create()

            alertDialog?.show()
        }
    }

    /**
     * Runs after onCreateView has bound webView, which initWebView needs.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        initWebView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        writeLog("$viewTag onActivityResult requestCode = $requestCode, resultCode = $resultCode")

        // Both handled cases read the intent, so a missing intent ends here whatever the request
        // code.
        if (intent == null) return

        when (requestCode) {
            ConstDefine.RequestCode.ADRESSBOOK_ATTACH_USERS -> {
                if (resultCode == Activity.RESULT_OK) {
                    val attachTabSort = intent.getStringExtra("attachTabSort")
                    val attachUserList = intent.getStringExtra("attachUserList")

                    writeLog("attachTabSort : $attachTabSort")
                    writeLog("attachUserList : $attachUserList")

                    // JSONObject.quote turns each value into a quoted, escaped JS string literal,
                    // and a missing extra becomes the text "null" through toString. The call is
                    // fnSetAddr(userList, tabSort).
                    webView.loadUrl("javascript:fnSetAddr(${JSONObject.quote(attachUserList.toString())},${JSONObject.quote(attachTabSort.toString())})")
                }
            }
            // resultCode is not checked here; any upload_result string present is passed to
            // webView.notifyUploadComplete.
            ConstDefine.RequestCode.FILE_UPLOAD_VIEW -> {
                val extras = intent.extras
                var json: String? = null

                if (extras != null) {
                    json = extras.getString("upload_result")
                    if (json != null) webView.notifyUploadComplete(json)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View? {
        super.onCreateView(inflater, container, bundle)

        // attachToRoot is false because the fragment framework attaches the returned view itself.
        val rootView = inflater.inflate(R.layout.content_new_webview, container, false)

        webView = rootView.findViewById(R.id.new_webview)
        progressBar = rootView.findViewById(R.id.new_webview_progressBar)

        return rootView
    }

    override fun onResume() {
        super.onResume()

        logDebug("onResume() [ $viewTag ] ")
        logDebug("webKitViewDelegate = $webKitViewDelegate ")
        logDebug("browserView = $browserView ")
        // Only a visible fragment registers itself as NAWebKitManager's current view.
        if(isVisible) {
            NAWebKitManager.setWebView(this)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        // This is Kotlin's scope function run, not Runnable.run: the timer is removed from the
        // handler and never executed.
        reloadRunnable?.run {
            viewController.handler.removeCallbacks(this)
        }

        destroyed = true

        (webView.parent as ViewGroup).removeView(webView)

        webView.destroy()

        super.onDestroy()
    }

    fun showErrorPage(errorPageStatus: ErrorPageStatus, url: String) {
        val domainUrl = NAProperties.shared.gwMobileDomain
        var host: String = ""
        try {
            host = URL(url).host
        } catch (e: MalformedURLException) {
        }

        var mErrorPageStatus = errorPageStatus

        //domainUrl 과 host 가 다르면 other error
        if (mErrorPageStatus == ErrorPageStatus.server_error) {
            if (host.isEmpty() || host != domainUrl) {
                mErrorPageStatus = ErrorPageStatus.other_error
            }
        }

        //other_error에 대한 예외처리로 server error 페이지 보여주기
        if (browserView == null || mErrorPageStatus != ErrorPageStatus.other_error) {
            if(mErrorPageStatus == ErrorPageStatus.other_error) mErrorPageStatus = ErrorPageStatus.server_error

            val arguments = Bundle()
            arguments.putString("viewTag", "NANativeErrorPageView")
            arguments.putString("status", DispStatus.error_page.name)
            arguments.putString("transition", NATransition.none.name)
            arguments.putString("errorStatus", mErrorPageStatus.name)

            val errorPage = ErrorPageFragment()
            errorPage.arguments = arguments
            // The error page keeps a reference to this view.
            errorPage.webPage = this

            NAMainViewManager.addView(errorPage)
        } else {
            val arguments = Bundle()
            arguments.putString("viewTag", "NANativeErrorPageView")
            arguments.putString("status", DispStatus.error_page.name)
            arguments.putString("transition", NATransition.none.name)
            arguments.putString("errorStatus", mErrorPageStatus.name)

            val errorPage = ErrorPageFragment()
            errorPage.arguments = arguments
            errorPage.webPage = this

            addFragment(errorPage)
        }
    }

}
