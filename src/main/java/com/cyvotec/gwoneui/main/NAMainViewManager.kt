/*
 * Singleton through which screens reach the main activity's fragment stack and progress bar via
 * parantVC. parantVC must be assigned before any method runs, or the lateinit access throws. Views
 * are NAView fragments looked up by tag. openWebBrowserView reuses the single browser fragment or
 * builds one from Bundle arguments, and gotoHome unwinds the stack back to the main tab. The print
 * helpers only write to the debug log.
 */
package com.cyvotec.gwoneui.main

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentManager
import com.cyvotec.framework.closeWebViewAndGotoHome
import com.cyvotec.framework.requestLoadURL
import com.cyvotec.gwoneui.browser.NAWebBrowserView
import com.cyvotec.gwoneui.components.NAView
import com.cyvotec.gwoneui.datastore.DispStatus
import com.cyvotec.gwoneui.datastore.NATransition
import com.cyvotec.gwoneui.helper.SessionManager
import com.cyvotec.gwoneui.helper.logDebug
import com.cyvotec.gwoneui.helper.writeLog
import com.cyvotec.gwoneui.tab.MainTabFragment

object NAMainViewManager {
    @JvmField
    val instance = this
    lateinit var parantVC: NAMainViewController

    @JvmStatic
    fun getInstance(): NAMainViewManager {
        return instance
    }

    fun hideProgressBar() {
        parantVC.progressBar.visibility = View.GONE
    }

    fun showProgressBar() {
        parantVC.progressBar.visibility = View.VISIBLE
    }

    @JvmStatic
    fun addView(naView: NAView) {
        parantVC.showFragment(naView)
    }

    @JvmStatic
    inline fun <reified T: Any> findView(tag: String): T? {
        return parantVC.findFragment(tag) as? T
    }

    fun gotoHome() {
        writeLog("gotoHome()")
        // An open browser view is told to close and go home before the stack is unwound.
        findView<NAWebBrowserView>("NAWebBrowserView")?.closeWebViewAndGotoHome(false)
        val targets = arrayOf("NAMainTabView", "NABioPersonanlAuthView")
        // Remove views from the top until the main tab or the bio auth view is reached
        val fragments = parantVC.supportFragmentManager.fragments.map { it as NAView }.reversed()
        loop@ for (fragment in fragments) {
            // Matching uses the fragment tag, while removal uses viewTag. Stopping at the first
            // target keeps that target and everything below it.
            if (targets.contains(fragment.tag)) break@loop
            writeLog("removeChildView() ${fragment.viewTag}")
            parantVC.removeFragment(fragment.viewTag)
        }
        // However the loop ended, the first tab is selected. Nothing happens if no main tab view
        // is found.
        selectMainTab(0)
    }

    fun selectMainTab(index: Int = 0, fromMultiViewer: Boolean = false) {
        val tabView = findView<MainTabFragment>("NAMainTabView")
        tabView?.selectTab(index)
    }

    @JvmStatic
    fun openWebBrowserView(
        url: String,
        postData: String = "",
        headers: HashMap<String, String>? = null
    ) {
        writeLog("openWebBrowserView()")
        val view = findView<NAWebBrowserView>("NAWebBrowserView")
        if (view != null) {
            // An existing browser fragment loads the new URL instead of a second browser being
            // added.
            view.requestLoadURL(null, url, postData, headers)
        } else {
            val bundle = Bundle()
            bundle.putString("viewTag", "NAWebBrowserView")
            bundle.putString("status", DispStatus.webBrowser.name)
            bundle.putString("transition", NATransition.leftToRight.name)
            bundle.putBoolean("toBackStack", false)
            bundle.putString("url", url)
            bundle.putString("postData", postData)
            // Headers are stored only when at least one is present, so the key is absent for null
            // or empty maps.
            if (!headers.isNullOrEmpty()) {
                bundle.putSerializable("headers", headers)
            }
            val newView = NAWebBrowserView()
            newView.arguments = bundle
            addView(newView)
        }
    }

    /** A web shortcut (bookmark) of a page opens in the browser. */
    fun openShortcut(url: String) {
        openWebBrowserView(url)
    }

    fun getProgressVisibility(): Int {
        return parantVC.progressBar.visibility
    }

    fun printFragments() {
        logDebug("\nNAMainViewManager getFragments()")
        logDebug("\n-----------------")
        parantVC.supportFragmentManager.fragments.map { it as NAView }.forEach {
            printFragmentTree(it)
        }
        logDebug("-----------------\n")
    }

    /**
     * Logs a fragment and its children recursively. Each nesting level adds two tabs before the
     * marker, so a child of a top-level view is printed after two tab characters.
     */
    private fun printFragmentTree(baseFragment: NAView?, tabCount: Int = 0) {
        if (baseFragment == null) return
        var depth = ""
        for (i in 0 until tabCount) {
            depth += "\t\t"
        }
        depth += "ㄴ "
        logDebug(depth + "${baseFragment.viewTag} isVisible = ${baseFragment.isVisible}\n")
        baseFragment.childFragmentManager.fragments.map { it as NAView }.forEach {
            printFragmentTree(it, tabCount + 1)
        }
    }

    fun popAllViews() {
        parantVC.clearFragments()
    }

    fun printBackStack() {
        logDebug("\nNAMainViewManager getBackStack()")
        logDebug("\n-----------------")
        val fragManager = parantVC.supportFragmentManager
        for (i in 0 until fragManager.backStackEntryCount) {
            printBackStackEntry(fragManager.getBackStackEntryAt(i))
        }
        logDebug("-----------------\n")
    }

    private fun printBackStackEntry(backStackEntry: FragmentManager.BackStackEntry?, tabCount: Int = 0) {
        if (backStackEntry == null) return
        var depth = ""
        for (i in 0 until tabCount) {
            depth += "\t\t"
        }
        depth += "ㄴ "
        logDebug(depth + "${backStackEntry.id} ${backStackEntry.name}\n")
        // The entry's name is used as a fragment tag to find the fragment whose own back stack is
        // printed one level deeper.
        val fragment = parantVC.supportFragmentManager.findFragmentByTag(backStackEntry.name)
        fragment?.apply {
            val fm = childFragmentManager
            for (i in 0 until fm.backStackEntryCount) {
                printBackStackEntry(fm.getBackStackEntryAt(i), tabCount + 1)
            }
        }
    }

    @JvmStatic
    fun attachToParent() {
        // Shows SessionManager's logout confirmation on the main activity.
        SessionManager.showLogoutConfirm(parantVC)
    }
}
