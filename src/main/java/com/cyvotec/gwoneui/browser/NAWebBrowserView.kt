/*
 * Runs the browser screen as a stack of web page fragments behind one toolbar: each opened page
 * becomes a BrowserFragment appended to _webViewList, and currentIndex marks the one shown. When
 * there is an event bridge, the prev, next, refresh, home and multi buttons first offer the event
 * to it, and a completion handler decides whether the native step still runs. onPostRequested adds
 * a view and onWindowClosed removes one; every removal renumbers each view's itemIndex to its list
 * position, and replaceWebView relies on that number to pick the view to show. View adds, removals
 * and switches run through viewController.runOnUiThread, and closing the whole browser is posted
 * 100 ms later.
 */
package com.cyvotec.gwoneui.browser

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.components.BaseFragment
import com.cyvotec.gwoneui.components.NAToolBar
import com.cyvotec.gwoneui.components.ToolbarButton
import com.cyvotec.gwoneui.components.ToolbarListener
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.DispStatus
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.datastore.NATransition
import com.cyvotec.gwoneui.datastore.ToolbarButtonName
import com.cyvotec.gwoneui.dialog.DialogListener
import com.cyvotec.gwoneui.helper.writeLog
import com.cyvotec.gwoneui.main.MultiViewerFragment
import com.cyvotec.gwoneui.main.NAMainViewManager
import com.cyvotec.gwoneui.tab.MainTabFragment
import com.cyvotec.gwoneui.webkit.NAWebKitManager
import com.cyvotec.gwoneui.webkit.NAWebKitView
import com.cyvotec.gwoneui.webkit.NAWebView
import com.cyvotec.gwoneui.webkit.WebEventBridge
import com.cyvotec.gwoneui.webkit.WebViewListener

class NAWebBrowserView : BaseFragment(), WebViewListener, BrowserCallback, ToolbarListener, DialogListener {

    /**
     * Number for the next viewTag; it only grows, so tags stay distinct after removals, e.g. after
     * opening three views and closing one the next tag is "NANewWebKitView 3" while its itemIndex
     * is 2.
     */
    private var viewCounter = 0
    /**
     * List position of the shown view; opening a view sets it to the old size, one past the last
     * entry at that moment.
     */
    private var currentIndex = 0

    /**
     * Views in the order they were opened; the last entry is the newest.
     */
    private val _webViewList = ArrayList<NAWebKitView>()
    /**
     * Same list exposed read-only; webViewList below hands out the mutable list itself.
     */
    val webViewListAsList:List<NAWebKitView>
        get() = _webViewList
    val webViewList: ArrayList<NAWebKitView>
        get() = _webViewList

    override val containerId: Int get() = R.id.web_browser_container

    internal lateinit var toolBar: NAToolBar

    /**
     * Reads url, postData and headers from the fragment arguments, sets up the toolbar and opens
     * the first view with no transition. Missing strings become "", and headers that are absent or
     * not a HashMap become null.
     */
    override fun onInitialize() {
        var url = ""
        var postData = ""
        var headers:HashMap<String, String>? = null
        arguments?.let {
            url = it.getString("url", "")
            postData = it.getString("postData", "")
            headers = it.getSerializable("headers") as? HashMap<String, String>
        }

        writeLog( 31,"""
            url = ${url}
            postData = ${postData}
        """.trimIndent())

        val buttons = ArrayList<ToolbarButton>()
        buttons.add(ToolbarButton(iconRes = R.drawable.toolbar_prev, name = ToolbarButtonName.prev))
        buttons.add(ToolbarButton(iconRes = R.drawable.toolbar_home, name = ToolbarButtonName.home))
        buttons.add(ToolbarButton(iconRes = R.drawable.toolbar_multi, name = ToolbarButtonName.multi))
        buttons.add(ToolbarButton(iconRes = R.drawable.tab_menu, name = ToolbarButtonName.menu))
        toolBar.updateButtons(buttons)
        // Taps and long presses on the toolbar now reach onItemSelected and onItemLongPressed.
        toolBar.listener = this

        // viewCounter only names the view; its list slot comes from size.
        val itemIndex = viewCounter++
        val size = _webViewList.size

        // Arguments read by the new web kit view
        val bundle = Bundle()
        bundle.putString("viewTag", "NANewWebKitView $itemIndex")
        bundle.putString("status", DispStatus.new_webkit.name)
        bundle.putString("transition", NATransition.none.name)
        bundle.putString("url", url)
        bundle.putString("postData", postData)
        // An empty header map is left out, so the view gets no "headers" key at all.
        if (!headers.isNullOrEmpty()) {
            bundle.putSerializable("headers", headers)
        }

        val rtn =
            BrowserFragment().also {
                it.arguments = bundle
                // itemIndex is the slot the view takes at the end of the list, e.g. 0 for the
                // first view.
                it.itemIndex = size
                it.browserView = this
                it.webKitViewDelegate = this
            }

        // currentIndex is set to the current size, one past the last existing view. This matches
        // the itemIndex given to the new fragment.
        setCurrentIndex(_webViewList.size)
        // The fragment is handed to AddWebViewRunnable, run through viewController on the UI
        // thread.
        viewController.runOnUiThread(AddWebViewRunnable(this, rtn))
    }

    /**
     * Back handling: any pending GwLink callback fires, then the page goes back in its history; at
     * the start of the history the current view is removed, or the browser closes when only one
     * view is left.
     */
    override fun handleBackPressed() {
        // A hidden toolbar means onLoadingStateChanged switched to full screen; back presses are
        // ignored then.
        if (toolBar.visibility == View.GONE) return

        writeLog( 31, "$viewTag onBackPressed()")

        // With no views at all the browser just closes.
        if (_webViewList.isEmpty()) {
            closeView(withAnim = true)
        } else {

            // currentIndex can be past the end, as onInitialize and onPostRequested set it to the
            // old size, so the last view stands in.
            val webView = (_webViewList.getOrNull(currentIndex) ?: _webViewList.last()).webView

            // A callback waiting on the GwLink plugin fires before the page moves.
            val plugin = NAWebKitManager.engine.pluginManager.getPlugin("GwLink")
            if (plugin?.hasCallback() == true) {
                plugin.fireCallback()
            }

            // In dev mode only, the whole back-forward history and its current position go to the
            // log.
            if (NAProperties.shared.isDevMode) {
                val history = webView.copyBackForwardList()
                val historySize = history.size

                for(i in 0 until historySize) {
                    val item = history.getItemAtIndex(i)
                    writeLog( 31,"history [$i]     ${item.url}")
                }

                writeLog( 31,"currentItem ${history.currentIndex}")
            }

            if ( webView.canGoBack() ) {
                webView.goBack()
            } else {

                // 마지막 페이지일 경우 처리
                if (_webViewList.size <= 1) {
                    closeView(withAnim = true)
                } else {
                    // Not on the newest view: the current one is removed and the newest is shown
                    // in its place.
                    if (currentIndex != _webViewList.size - 1) {
                        removeWebKitView(currentIndex)
                        replaceWebView(_webViewList.size - 1)
                    } else {
                        // On the newest view: it is removed and currentIndex moves to the view
                        // that becomes last.
                        removeWebKitView(_webViewList.size - 1)
                        setCurrentIndex(_webViewList.size - 1)
                    }

                    // Either way the last view then has its toolbar state read again and becomes
                    // the engine's active web view.
                    val lastWebView = _webViewList.last()
                    updateWebBrowserView(lastWebView)
                    NAWebKitManager.setWebView(lastWebView)
                }
            }
        }
    }

    /** Closes this browser with all its tabs; the screens below it show again. */
    fun closeView(withAnim: Boolean) {
        // Passes isGotoHome false and no callback data, so the main tab is not selected again.
        webBrowserViewClose(false, null)
    }

    /** The multi viewer picked a tab. */
    fun notifyItemChanged(index: Int) {
        // The index is matched against each view's itemIndex, which equals its list position after
        // every removal.
        replaceWebView(index)
    }

    /** A page of the current tab finished: its toolbar state is read again. */
    fun notifyPageFinished(webKitView: NAWebKitView) {
        // Only the shown view's page finish reads the toolbar state again; pages finishing in
        // background views are ignored. The script result reaches updateLoadingState through
        // JavascriptVersionCallback.
        if (_webViewList.getOrNull(currentIndex) == webKitView) {
            webKitView.webView.evaluateJavascript(ConstDefine.javascriptVersionString, JavascriptVersionCallback(webKitView))
        }
    }

    /**
     * updateWebBrowserView calls this through the view's browserView each time a view is brought
     * forward.
     */
    fun clearToolbarButtons() {
        writeLog( 31,"clearEnableButtons()")
        toolBar.selectAll();
    }

    /**
     * Sends the URLs from the start of the current view's history up to and including the current
     * entry to the event bridge as a JSON array; if the bridge reports the event unhandled, or
     * there is no bridge, handleBackPressed runs the native back step.
     */
    override fun goPrevious() {

        val webView = _webViewList[currentIndex].webView
        val history = webView.copyBackForwardList()
        var currentItem = history.currentIndex

        writeLog( 31,"currentItem ${history.currentIndex}")

        val urlList = ArrayList<String>()
        // An empty history has current index -1 and sends an empty array; current entry 2 sends
        // the URLs of entries 0, 1 and 2.
        if ( currentItem != -1 ) {
            for (i in 0..currentItem) {
                val item = history.getItemAtIndex(i)
                urlList.add(item.url)
            }
        }

        val urlJson = NAWebView.toJsonArray(urlList)

        NAWebKitManager.engine.eventBridge?.let {

            it.handleBackButton(urlJson, object : WebEventBridge.CompletionHandler {
                override fun complete(isHandled: Boolean) {
                    // Handled means the page dealt with back itself, so nothing more happens
                    // natively.
                    if ( isHandled == false) {
                        handleBackPressed()
                    }

                }
            })
        }?: handleBackPressed()



    }

    /**
     * Closes one view by list position and keeps currentIndex on the same view where it can. With
     * four views and currentIndex 2: closing 1 moves it to 1, closing 2 moves it to the last
     * index, and closing 3 leaves it at 2.
     */
    fun closeWebView(index: Int) {
        val plugin = NAWebKitManager.engine.pluginManager.getPlugin("GwLink")
        if (plugin?.hasCallback() == true) {
            plugin.fireCallback()
        }

        // When the closing view is the only one, the whole browser closes instead.
        if (_webViewList.size > 1) {
            removeWebKitView(index)
            if (index <= currentIndex) {
                if (index < currentIndex) setCurrentIndex(currentIndex - 1)
                else setCurrentIndex(_webViewList.lastIndex)
            }
            writeLog( 31,"curWebviewIndex 재설정 = " + currentIndex)
        } else {
            closeView(withAnim = true)
        }
    }


    /**
     * Removes the view at a list position together with its fragment, using push_left_out as the
     * exit animation. A position at or past the end is ignored.
     */
    fun removeWebKitView(index: Int) {
        writeLog( 31,"removeWebKitView index = " + index)
        if (_webViewList.size <= index) return

        viewController.runOnUiThread(object : Runnable {
            override fun run() {
                val removedView = _webViewList.removeAt(index)
                // Both links are cleared so later events from the removed view no longer reach
                // this browser through them.
                removedView.webKitViewDelegate = null
                removedView.browserView = null

                val transaction = childFragmentManager.beginTransaction()
                // Enter animation 0 means none; only the exit is animated.
                transaction.setCustomAnimations(0, R.anim.push_left_out)
                transaction.remove(removedView)
                transaction.commit()

                // The multi button shows how many views remain.
                toolBar.findButton(ToolbarButtonName.multi)?.let {
                    it.setCount(_webViewList.size.toString())
                }

                // Renumber so that each view's itemIndex equals its list position again.
                // replaceWebView and the multi viewer select views by this number, so it must stay
                // in step with the list after every removal.
                for ((index, webView) in _webViewList.withIndex()) {
                    webView.itemIndex = index
                    writeLog( 31,"${webView.viewTag} [$index] changed itemIndex = ${webView.itemIndex}")
                }
            }
        })
    }


    /**
     * Brings forward the view whose itemIndex equals index, makes it current and the engine's
     * active view, and reads its toolbar state again.
     */
    fun replaceWebView(index: Int) {
        writeLog( 31,"replaceWebview index = ${index}")

        // Views are matched by itemIndex, not by list position. If no view carries that number,
        // nothing changes.
        val replacedWebView = _webViewList.firstOrNull {
            it.itemIndex == index
        } ?: return

        // Picking the last view shows every view, and picking any other shows only that one and
        // hides the rest. With three views, index 2 shows all three, and index 0 shows view 0 and
        // hides 1 and 2.
        val showAll = index == _webViewList.size - 1

        viewController.runOnUiThread(object : Runnable {
            override fun run() {

                val transaction = childFragmentManager.beginTransaction()

                for (webView in _webViewList) {
                    if ( showAll == false ) {
                        if (webView.itemIndex == index) transaction.show(webView)
                        else transaction.hide(webView)
                    } else {
                        transaction.show(webView)
                    }
                }

                transaction.commit()

                // currentIndex changes inside the runnable, after the transaction is committed.
                setCurrentIndex(index)
                NAWebKitManager.setWebView(replacedWebView)
                updateWebBrowserView(replacedWebView)

                writeLog( 31,"curWebviewIndex = " + currentIndex)
                writeLog( 31,"webViewList size = " + _webViewList.size)
            }
        })
    }

    /**
     * Sets each named toolbar button's selected state from the map. Values that are not Boolean
     * count as false and unknown keys are skipped, so {"prev": true, "next": "yes", "foo": true}
     * selects prev and clears next.
     */
    fun setEnableButtons(info: Map<String, Any>) {
        writeLog( 31,"setEnableButtons() ${info}")

        for ((k, v) in info) {
            val valid = v as? Boolean ?: false

            when (k) {
                "home" -> toolBar.setButtonSelected(ToolbarButtonName.home, valid)
                "prev" -> toolBar.setButtonSelected(ToolbarButtonName.prev, valid)
                "next" -> toolBar.setButtonSelected(ToolbarButtonName.next, valid)
                "refresh" -> toolBar.setButtonSelected(ToolbarButtonName.refresh, valid)
                "multi" -> toolBar.setButtonSelected(ToolbarButtonName.multi, valid)
                "search" -> toolBar.setButtonSelected(ToolbarButtonName.search, valid)
                "menu" -> toolBar.setButtonSelected(ToolbarButtonName.menu, valid)
            }
        }

    }

    /**
     * Closes the browser 100 ms later on the handler: all views go, the multi viewer and this
     * fragment leave the parent, and every remaining parent fragment is shown. With isGotoHome and
     * a main tab present, the selected tab is picked again and receives callbackData.
     */
    override fun webBrowserViewClose(isGotoHome: Boolean, callbackData: String?) {
        writeLog( 31,"webBrowserViewClose() isGotoHome = ${isGotoHome}, ${callbackData}")

        viewController.handler.postDelayed(object : Runnable {
            override fun run() {

                viewController.runOnUiThread(RemoveAllViewsRunnable(this@NAWebBrowserView))

                // The multi viewer is found by the tag that preformMulti gives it.
                val multiViewer = NAMainViewManager.findView<MultiViewerFragment>("NAMultiWebKitViewer")
                multiViewer?.let {
                    NAMainViewManager.parantVC.removeFragment(it.viewTag)
                }

                NAMainViewManager.parantVC.removeFragment(this@NAWebBrowserView.viewTag)

                writeLog( 31,"showAllView()")

                val parentVC = NAMainViewManager.parantVC
                val fm = parentVC.supportFragmentManager
                val fragmentList = fm.fragments
                val transaction = fm.beginTransaction()

                // Every fragment in the parent manager must be a BaseFragment, or this cast
                // throws.
                fragmentList.map { it as BaseFragment }.forEach {
                    transaction.show(it)
                }

                // Nothing is committed when no fragments remain.
                if (transaction.isEmpty == false) {
                    transaction.commit()
                }

                val tab = NAMainViewManager.findView<MainTabFragment>("NAMainTabView")

                if ( isGotoHome && tab != null) {
                    val selectedTab = tab.getSelectedTab()
                    val idx = selectedTab.first
                    val item = selectedTab.second
                    // With no selected tab item, no tab is picked again and callbackData is not
                    // passed on.
                    if ( item != null ) {
                        tab.onTabSelected(item, idx, false)
                        tab.mainViewUpdate(callbackData)
                    }
                }
            }
        }, 100)
    }

    /**
     * Evaluates the version script (its result goes to updateLoadingState), runs the view's temp
     * callback with callbackData, and clears the toolbar buttons of the browser the view belongs
     * to. A null view does nothing.
     */
    fun updateWebBrowserView(webKitView: NAWebKitView?, callbackData:String? = null) {
        writeLog( 31,"webBrowserViewUpdate() ${webKitView?.viewTag}")

        webKitView?.let {
            it.webView.evaluateJavascript(ConstDefine.javascriptVersionString, JavascriptVersionCallback(it))

            it.executeTempCallback(callbackData)

            val browserView = it.browserView
            if ( browserView != null ) {
                browserView.clearToolbarButtons()
            }

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.content_web_browser, container, false)

        // toolBar is lateinit; any use before this assignment throws
        // UninitializedPropertyAccessException.
        toolBar = view.findViewById(R.id.web_browser_tool_bar)

        return view
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }


    /**
     * Every change to currentIndex goes through here, so each one is logged.
     */
    private fun setCurrentIndex(index:Int) {
        writeLog( 31,"set curWebviewIndex  ${index}")
        currentIndex = index
    }

    override fun onDialogAction(action: Int, value: Any?) {
        // Only action 10 is handled, and only when its value is an Int view index.
        when(action) {
            10 -> {
                val idx = value as? Int
                idx?.let {
                    replaceWebView(idx)
                }
            }
        }
    }

    /**
     * Full screen hides the toolbar, which also makes handleBackPressed ignore back presses until
     * it shows again.
     */
    override fun onLoadingStateChanged(fullScreen: Boolean) {

        writeLog( 31,"NAWebBrowserView setWebUIFullScreen = ${fullScreen}")
        if ( fullScreen) {
            toolBar.visibility = View.GONE
        } else {
            toolBar.visibility = View.VISIBLE
        }
    }

    /**
     * Drops the newest view, then gives tab and userList to the view now last as an activity
     * result with RESULT_OK and the address book request code, and makes that view active. Nothing
     * is delivered when no view remains.
     */
    override fun onDownloadRequested(webKitView: NAWebKitView, tab: String, userList: String) {

        writeLog( 31,"adressbookAttachUsers() tab = ${tab}, userList = ${userList}")

        removeWebKitView(_webViewList.lastIndex)

        setCurrentIndex(_webViewList.lastIndex)

        if (_webViewList.isEmpty() == false) {
            val lastWebView = _webViewList.last()

            val data = Intent()
            data.putExtra("attachTabSort", tab)
            data.putExtra("attachUserList", userList)
            lastWebView.onActivityResult(ConstDefine.RequestCode.ADRESSBOOK_ATTACH_USERS, Activity.RESULT_OK, data)
            NAWebKitManager.setWebView(lastWebView)
        }
    }

    override fun onRefreshStateChanged(state: Boolean) {
        // The refresh state is shown on the menu button's selection.
        toolBar.setButtonSelected(ToolbarButtonName.menu, state)
    }

    /**
     * Follows the same steps as the back fallback in handleBackPressed, handing callbackData to
     * the view left on top; when the last view closes, the browser shuts and goes home with that
     * data.
     */
    override fun onWindowClosed(webKitView: NAWebKitView?, callbackData: String?) {

        writeLog( 31,"NAWebBrowserView jsWebViewDidClose() ${callbackData}")

        val plugin = NAWebKitManager.engine.pluginManager.getPlugin("GwLink")
        if (plugin != null) {
            writeLog( 31,"NAPluginGwLink ===>>> ")
            if (plugin.hasCallback()) {
                plugin.fireCallback()
            }
        }
        writeLog( 31,"curWebviewIndex = " + currentIndex)
        if (_webViewList.size > 1) {

            if (currentIndex != _webViewList.size - 1) {
                removeWebKitView(currentIndex)
                replaceWebView(_webViewList.size - 1)
            } else {
                removeWebKitView(_webViewList.size - 1)
                setCurrentIndex(_webViewList.size - 1)
            }

            NAWebKitManager.setWebView(_webViewList.last())
            updateWebBrowserView(_webViewList.last(), callbackData)

        } else {
            // isGotoHome true lets webBrowserViewClose pick the main tab again and hand it
            // callbackData.
            webBrowserViewClose(true, callbackData)
        }


    }

    /**
     * Long presses are only logged.
     */
    override fun onItemLongPressed(barButton: ToolbarButton, index: Int) {

        writeLog(31, "didLongClickBarButton [ ${barButton.name} ]")

    }

    /**
     * Opens a page as a new view with a left-to-right transition. First, if the parent holds a
     * fragment with webBrowser status, every parent fragment after it in the list is hidden and
     * that fragment is shown.
     */
    override fun onPostRequested(webKitView: NAWebKitView?, url: String, postData: String, headers: HashMap<String, String>?) {

        writeLog( 31,"${viewTag} jsWindowOpen()")

        val webBrowserStatus = DispStatus.webBrowser

        writeLog( 31,"showView()")

        val parentVC = NAMainViewManager.parantVC
        val fm = parentVC.supportFragmentManager
        val fragmentList = fm.fragments

        val needShow = fragmentList.find {
            (it as BaseFragment).status == webBrowserStatus
        }

        needShow?.let {

            // The list is walked from its end, e.g. [main, browser, a, b] hides b and a, shows
            // browser and stops, leaving main as it was.
            fragmentList.reverse()

            val transaction = fm.beginTransaction()

            for (v in fragmentList.map { it as BaseFragment }) {

                if (v.status == webBrowserStatus) {
                    transaction.show(v)
                    break
                } else {
                    transaction.hide(v)
                }
            }

            if (transaction.isEmpty == false) {
                transaction.commit()
            }
        }

        val itemIndex = viewCounter++
        val size = _webViewList.size
        // Null headers become an empty map, which is then left out just as in onInitialize.
        val headerMap = headers ?: HashMap<String, String>()

        // Arguments read by the new web kit view
        val bundle = Bundle()
        bundle.putString("viewTag", "NANewWebKitView $itemIndex")
        bundle.putString("status", DispStatus.new_webkit.name)
        bundle.putString("transition", NATransition.leftToRight.name)
        bundle.putString("url", url)
        bundle.putString("postData", postData)
        if (headerMap.isNotEmpty()) {
            bundle.putSerializable("headers", headerMap)
        }

        val rtn =
            BrowserFragment()
                .also {
                    it.arguments = bundle
                    it.itemIndex = size
                    it.browserView = this@NAWebBrowserView
                    it.webKitViewDelegate = this@NAWebBrowserView
                }

        // As in onInitialize, currentIndex points at the slot the new view will take.
        setCurrentIndex(_webViewList.size)
        viewController.runOnUiThread(AddWebViewRunnable(this, rtn))
    }

    /**
     * Dispatches toolbar taps by button name; search is only logged, and menu goes straight to the
     * bridge.
     */
    override fun onItemSelected(barButton: ToolbarButton, index: Int) {

        writeLog( 31,"didSelectToolbarItem [ ${barButton.name} ]")

        when(barButton.name) {
            ToolbarButtonName.prev -> {
                writeLog( 31,"prev >>>")
                goPrevious()
            }

            ToolbarButtonName.next -> {
                writeLog( 31,"next >>>")

                // Forward runs only when the bridge reports the event unhandled (kind 0), or at
                // once when there is no bridge.
                val preformNext = {
                    val webView = _webViewList[currentIndex].webView
                    if (webView.canGoForward()) {
                        webView.goForward()
                    }
                }

                val webView = _webViewList[currentIndex].webView
                val history = webView.copyBackForwardList()
                var currentItem = history.currentIndex

                writeLog( 31,"currentItem ${history.currentIndex}")

                val urlList = ArrayList<String>()
                // Sends the current entry up to the end, e.g. current 1 in a history of 5 sends
                // entries 1 to 4; an empty history sends an empty array.
                if ( currentItem != -1 ) {
                    for (i in currentItem..history.size-1) {
                        val item = history.getItemAtIndex(i)
                        urlList.add(item.url)
                    }
                }

                val urlJson = NAWebView.toJsonArray(urlList)

                NAWebKitManager.engine.eventBridge?.let {
                    it.handleForwardButton(urlJson, WebBrowserCallback(0, preformNext))
                }?: preformNext()
            }

            ToolbarButtonName.refresh -> {
                writeLog( 31,"refresh >>>")

                val preformRefresh = {
                    _webViewList[currentIndex].webView.reload()
                }

                NAWebKitManager.engine.eventBridge?.let {
                    // Kind 1 reloads after the bridge completes, whether or not the page handled
                    // the event.
                    it.handleRefreshButton("", WebBrowserCallback(1, preformRefresh))
                }?: preformRefresh()
            }

            ToolbarButtonName.search -> {

                writeLog( 31,"search >>>")

            }

            ToolbarButtonName.home -> {
                writeLog( 31,"home >>>")

                val preformHome = {
                    NAMainViewManager.gotoHome()
                }
                NAWebKitManager.engine.eventBridge?.let {
                    // GoHomeCallback goes home once the bridge completes, handled or not.
                    it.handleHomeButton("", GoHomeCallback)
                }?: preformHome()
            }

            ToolbarButtonName.multi -> {
                writeLog( 31,"multi >>>")

                // Opens the multi viewer with the current view preselected; currentIndex is read
                // when the action runs, not when the button is tapped.
                val preformMulti: () -> Unit = {
                    val selectItemIndex = currentIndex

                    val rtn = Bundle().apply {
                        // webBrowserViewClose looks up this tag to remove the viewer.
                        putString("viewTag", "NAMultiWebKitViewer")
                        putString("status", DispStatus.multi_viewer.name)
                    }

                    MultiViewerFragment().also {
                        it.arguments = rtn
                        it.webBrowserView = this
                        it.selectItemIndex = selectItemIndex

                        NAMainViewManager.addView(it)
                    }
                }

                val urlList = ArrayList<String>()
                _webViewList.forEachIndexed { index, webKitView ->
                    writeLog( 31,"index = ${index} , ${webKitView.viewTag} itemIndex = ${webKitView.itemIndex}")
                    // A view with no URL yet adds "", so each array slot lines up with its list
                    // position.
                    val url = webKitView.webView.url ?: ""
                    urlList.add(url)
                }

                val urlJson = NAWebView.toJsonArray(urlList)
                NAWebKitManager.engine.eventBridge?.let {
                    // Kind 2 opens the viewer after the bridge completes, handled or not.
                    it.handleMultiButton(urlJson, WebBrowserCallback(2, preformMulti))
                }?: preformMulti()
            }

            ToolbarButtonName.menu -> {
                writeLog( 31,"menu >>>")
                // The menu has no native fallback; it always goes to the bridge.
                NAWebKitManager.engine.eventBridge.notifyOpenGwMenu()
            }

            else -> {}
        }

    }

    companion object {

    }
}
