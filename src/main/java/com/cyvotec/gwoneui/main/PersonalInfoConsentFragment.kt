/*
 * Web view fragment that shows the privacy consent page. newInstance packs the view tag, display
 * status and bottom-to-top transition into the arguments. initWebView turns off reload and loads a
 * fixed page, and closing the window removes the fragment from parantVC by its viewTag.
 */
package com.cyvotec.gwoneui.main

import android.os.Bundle
import com.cyvotec.gwoneui.datastore.DispStatus
import com.cyvotec.gwoneui.datastore.NATransition
import com.cyvotec.gwoneui.webkit.NAWebKitView

class PersonalInfoConsentFragment : NAWebKitView() {

    companion object {
        @JvmStatic
        fun newInstance(): PersonalInfoConsentFragment {
            val args = Bundle()

            args.putString("viewTag", "NAPersonalInfoConsentView")
            args.putString("status", DispStatus.personal_info_consent.name)
            args.putString("transition", NATransition.bottomToTop.name)

            val newFragment = PersonalInfoConsentFragment()
            newFragment.arguments = args
            return newFragment
        }
    }

    override fun initWebView() {
        super.initWebView()

        reloadable = false

        load(string = "https://www.vendor.example/html/pop_privacy.html")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onWindowClose() {
        NAMainViewManager.parantVC.removeFragment(tag = viewTag)
    }
}
