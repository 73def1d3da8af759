/*
 * Pushes a web view fragment into the browser's child container. It picks an animation from the
 * view's transition, then adds the fragment and puts it on the back stack under its view tag. It
 * then records the fragment in webViewList and refreshes the count on the multi toolbar button.
 */
package com.cyvotec.gwoneui.browser

import androidx.fragment.app.FragmentTransaction
import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.datastore.NATransition
import com.cyvotec.gwoneui.datastore.ToolbarButtonName
import com.cyvotec.gwoneui.helper.writeLog
import com.cyvotec.gwoneui.webkit.NAWebKitView

internal class AddWebViewRunnable(val fragment: NAWebBrowserView, val naView: NAWebKitView) : Runnable {

    override fun run() {
        writeLog(31, "addWebKitView")
        writeLog(31, "naView = $naView")

        val ft = fragment.childFragmentManager.beginTransaction()

        // Only fadeIn, leftToRight and bottomToTop set an animation; any other transition adds the
        // view with none.
        when(naView.transition) {
            NATransition.fadeIn -> ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            NATransition.leftToRight ->
                ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_left_in, R.anim.push_left_out)
            NATransition.bottomToTop ->
                ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_in_down, R.anim.slide_out_up, R.anim.slide_out_down)
            else -> {}
        }

        ft.add(fragment.containerId, naView, naView.viewTag)
        ft.addToBackStack(naView.viewTag)
        ft.commit()

        // The list grows at once even though commit() only schedules the transaction, so with two
        // views open the button shows 3 right after this runs.
        fragment.webViewList.add(naView)

        val naButton = fragment.toolBar.findButton(ToolbarButtonName.multi)
        naButton?.setCount(fragment.webViewList.size.toString())
    }
}
