/*
 * Hosts the bottom tab bar and swaps tab web-view fragments in one container, acting as listener
 * for both tab clicks and web-view events. Home, post and app-store fragments are built lazily
 * once, each tagged and given this fragment as delegate; addFragment records the visible one in
 * currentView, which back handling, message forwarding and tab reloads then read. The messenger
 * tab opens a confirm dialog and the menu tab notifies the web event bridge, and neither changes
 * the content. On resume, pending push data takes priority over shared content.
 */
package com.cyvotec.gwoneui.tab

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.components.NATabBar
import com.cyvotec.gwoneui.components.NATabBarItem
import com.cyvotec.gwoneui.components.NAView
import com.cyvotec.gwoneui.components.TabSelectionListener
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.DispStatus
import com.cyvotec.gwoneui.datastore.NADataStore
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.dialog.ThemedAlertBuilder
import com.cyvotec.gwoneui.helper.SessionManager
import com.cyvotec.gwoneui.helper.ShareDataManager
import com.cyvotec.gwoneui.helper.logDebug
import com.cyvotec.gwoneui.helper.writeLog
import com.cyvotec.gwoneui.main.NAMainViewManager
import com.cyvotec.gwoneui.webkit.NAWebKitManager
import com.cyvotec.gwoneui.webkit.NAWebKitView
import com.cyvotec.gwoneui.webkit.NAWebView
import com.cyvotec.gwoneui.webkit.WebEventBridge
import com.cyvotec.gwoneui.webkit.WebViewListener

class MainTabFragment: NAView(), TabSelectionListener, WebViewListener {
    private lateinit var tabBar: NATabBar
    /**
     * The viewTag argument is the fragment-manager tag that addFragment uses to find the instance
     * again.
     */
    private val homeFragment by lazy {
        HomeFragment().apply {
            arguments = bundleOf(
                "viewTag" to "NATabHomeWebView",
                "status" to DispStatus.tab_home.name
            )
            webKitViewDelegate = this@MainTabFragment as WebViewListener
        }
    }
    private val postFragment by lazy {
        PostFragment().apply {
            arguments = bundleOf(
                "viewTag" to "NATabPostWebView",
                "status" to DispStatus.tab_post.name
            )
            webKitViewDelegate = this@MainTabFragment as WebViewListener
        }
    }
    private val appStoreFragment by lazy {
        AppStoreFragment().apply {
            arguments = bundleOf(
                "viewTag" to "NATabAppstoreWebView",
                "status" to DispStatus.tab_appstore.name
            )
            webKitViewDelegate = this@MainTabFragment as WebViewListener
        }
    }
    /**
     * The fragment last shown or added by addFragment; it stays null until that UI-thread block
     * has run.
     */
    private var currentView: NAView? = null

    override val containerId: Int get() = R.id.tab_container

    override fun onInitialize() {
        val tabs = ArrayList<NATabBarItem>()

        // 기본적으로 3개의 탭 구성 ( 홈, 포스트, 메뉴 )
        tabs.add(NATabBarItem("홈", 0, DispStatus.tab_home, null, null, R.drawable.tab_home_on, R.drawable.tab_home))
        tabs.add(NATabBarItem("포스트", 0, DispStatus.tab_post, null, null, R.drawable.tab_post_on, R.drawable.tab_post))
        // 메신저 사용여부에 따라(문자할 경우 : 사용안함) 메신저 아이콘 표시
        if (NAProperties.shared.msgUseYN) {
            // The messenger tab carries the messenger package in its extra map; its selection
            // opens a dialog instead of a fragment.
            tabs.add(NATabBarItem("메신저", 0, DispStatus.tab_messenger, null, hashMapOf(ConstDefine.Key.PACKAGE to ConstDefine.Package.naonTalk), R.drawable.tab_msgr_on, R.drawable.tab_msgr))
        }
        tabs.add(NATabBarItem("설정", 0, DispStatus.tab_menu, null, null, R.drawable.tab_menu_on, R.drawable.tab_menu))

        tabBar.setTabs(tabs)
        tabBar.listener = this
        // Runs after the listener is set, so the home tab is shown without a tab click.
        addFragment(homeFragment) // 시작 화면은 홈
    }

    /**
     * Sends the current web view's back history to the bridge and quits only when no popup web
     * view handled the back press.
     */
    fun goBack() {
        val naView = currentView as? NAWebKitView
        val webView = naView?.webView
        if (webView != null) {
            val backForwardList = webView.copyBackForwardList()
            val currentItem = backForwardList.currentIndex
            writeLog(31, "currentItem ${backForwardList.currentIndex}")

            val itemList = ArrayList<String>()

            // currentIndex is -1 for an empty history, which leaves the list empty.
            if (currentItem != -1) {
                // The range is inclusive and stops at the current entry, so currentIndex 2 gives
                // the URLs at 0, 1 and 2, and forward entries are left out.
                for (i in 0..currentItem) {
                    val item = backForwardList.getItemAtIndex(i).url
                    itemList.add(item)
                }
            }

            val history = NAWebView.toJsonArray(itemList)

            val bridge = NAWebKitManager.engine.eventBridge
            if (bridge != null) {
                bridge.handleBackButton(
                    history,
                    object : WebEventBridge.CompletionHandler {
                        override fun complete(openedPopWebview: Boolean) {
                            if(!openedPopWebview) {
                                backPressed()
                            }
                        }
                    }
                )
            } else {
                // Without a bridge, or without a web view below, back goes straight to the quit
                // confirm.
                backPressed()
            }
        } else {
            backPressed()
        }
    }

    override fun handleBackPressed() {
        goBack()
    }

    /**
     * 앱 종료 (백 버튼 눌렀을 시)
     */
    override fun backPressed() {
        SessionManager.showQuitConfirm(NAMainViewManager.parantVC)
    }

    /**
     * The item comes from tabBar.getTab and may be null for the selected index.
     */
    fun getSelectedTab(): Pair<Int, NATabBarItem?> {
        val index = tabBar.selectedIndex
        return Pair(index, tabBar.getTab(index))
    }

    fun mainViewUpdate(postMessage: String?) {
        writeLog(31, "mainViewUpdate()")
        writeLog(31, "active = ${currentView?.viewTag}")
        val naView = currentView as? NAWebKitView
        // Does nothing when currentView is null or not a web-view tab.
        naView?.executeTempCallback(postMessage)
    }

    fun selectTab(idx: Int) {
        tabBar.clickTab(idx)
    }

    override fun onLoadingStateChanged(isLoading: Boolean) {
        writeLog(31, "NAMainTabView setWebUIFullScreen = $isLoading")
        // The tab bar is hidden while a page reports loading and shown again afterwards.
        tabBar.visibility = if (isLoading) View.GONE else View.VISIBLE
    }

    override fun onRefreshStateChanged(enable: Boolean) {

    }

    /**
     * Each branch chooses what the tapped tag does; the later block then decides whether the
     * visible web view is registered and reloaded.
     */
    override fun onTabSelected(tabBarItem: NATabBarItem, selectedIndex: Int, reload: Boolean) {
        writeLog(31, "didSelectTab $tabBarItem [ $selectedIndex ] reload = $reload")
        when(tabBarItem.tag) {
            DispStatus.tab_home -> { // 홈
                writeLog(31, "navigation_home")
                addFragment(homeFragment)
            }

            DispStatus.tab_post -> { // 포스트
                writeLog(31, "navigation_shorcut")
                addFragment(postFragment)
            }

            DispStatus.tab_messenger-> { // 메신저 실행
                writeLog(31, "navigation_messenger")
                // The messenger tab leaves currentView unchanged and only asks for confirmation;
                // MessengerDialogClickListener does the launch on Yes.
                val confirmTitle = getParentString(R.string.Information)
                val confirmMsg = getParentString(R.string.Tab_MessengerExeConfirm)
                val builder = ThemedAlertBuilder(context).apply {
                    setIcon(R.drawable.pop_confirm)
                    setTitle(confirmTitle)
                    setMessage(confirmMsg)
                    setPositiveButton(getParentString(R.string.Yes), MessengerDialogClickListener(this@MainTabFragment))
                    setNegativeButton(getParentString(R.string.No), null)
                }
                builder.create().show()
            }

            DispStatus.tab_appstore -> { // 앱 스토어
                writeLog(31, "navigation_appstore")
                addFragment(appStoreFragment)
            }

            DispStatus.tab_menu-> { // 메뉴창 표시
                writeLog(31, "navigation_menu")
                NAWebKitManager.engine.eventBridge!!.notifyOpenGwMenu()
            }

            else -> {}
        }

        // Messenger, goback and menu tags skip this block, while home, post, app store and other
        // tags go through it; for example, re-tapping home with reload true on a resumed view
        // reissues its first request.
        if (!(tabBarItem.tag == DispStatus.tab_messenger || tabBarItem.tag == DispStatus.tab_goback)
            && tabBarItem.tag != DispStatus.tab_menu) {
            writeLog(31, "탭 아이콘 클릭시 화면을 새로 고침한다.")
            writeLog(31, "active = ${currentView?.viewTag}")
            val naView = currentView as? NAWebKitView
            if (naView != null) {
                // The visible tab view is registered with the engine even when no reload follows.
                NAWebKitManager.setWebView(naView)
                if (reload && naView.isResumed) {
                    naView.reloadFirstRequest()
                }
            } else {
                writeLog(31, "active == null ")
            }
        }
    }

    /**
     * Closing a window from any web view asks whether to quit the app.
     */
    override fun onWindowClosed(naView: NAWebKitView?, data: String?) {
        SessionManager.showQuitConfirm(NAMainViewManager.parantVC)
    }

    override fun onPostRequested(naView: NAWebKitView?, url: String, postData: String, userAgent: HashMap<String, String>?) {
        writeLog(31, "$viewTag jsWindowOpen()")
        // Only the URL is passed on to the browser view; postData and userAgent are not used here.
        NAMainViewManager.openWebBrowserView(url)
    }

    override fun addFragment(view: NAView) {
        // Stops early once the fragment manager has saved its state, because committing a
        // transaction after that point throws IllegalStateException.
        if (cf.isStateSaved) return
        viewController.runOnUiThread { run {
            logDebug("$viewTag addChildView()")
            logDebug("naView = ${view.viewTag}")
            try {
                val existing = cf.findFragmentByTag(view.viewTag) as? NAView
                val fragments = cf.fragments
                val transaction = cf.beginTransaction()
                // A tab whose tag is not yet in the manager is just added, so earlier tabs stay
                // attached; for example, going from home to post adds post over home, and going
                // back to home finds home, removes post and shows home.
                if (existing != null) {
                    for (fragment in fragments.map { it as NAView }) {
                        if (view.viewTag != fragment.viewTag) {
                            transaction.remove(fragment)
                        }
                    }
                    transaction.show(existing)
                    transaction.commit()
                    currentView = existing
                } else {
                    transaction.add(containerId, view, view.viewTag)
                    transaction.commit()
                    currentView = view
                    addedFragments.add(view)
                }
            } catch (e: Exception) {
                writeLog(31, "$e")
            }
        } }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.content_main_tab, container, false)
        // tabBar is lateinit and only assigned here, so the code that uses it needs this view to
        // have been created first.
        tabBar = view.findViewById(R.id.main_tab_bar)
        return view
    }

    override fun onResume() {
        super.onResume()
        // Pending push data is handled first and then cleared so it runs only once, and shared
        // content is checked only when no push is waiting.
        NADataStore.shared.fcmPushData?.let { push ->
            writeLog(31, "pushData 를 처리한다.")
            NAMainViewManager.parantVC.handlePushMessage(push)
            NADataStore.shared.fcmPushData = null
        } ?: run {
            ShareDataManager.instance.run {
                if(isActive) {
                    NAMainViewManager.parantVC.handleShareMessage()
                }
            }
        }
    }



    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDownloadRequested(webKitView: NAWebKitView, tab: String, userList: String) {

    }
}
