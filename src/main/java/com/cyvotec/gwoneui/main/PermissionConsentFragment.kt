/*
 * Fragment that blocks touch behind it and offers consent controls. The detail button records
 * personal-info consent and closes with consent given, while both consent buttons open
 * PersonalInfoConsentFragment. Selecting navigation position 0 or pressing back reports no
 * consent. Every result goes to an optional ConsentListener, and applyConsent notifies it and then
 * pops the back stack. Buttons are bound in onCreateView, and the ?. calls in onInitialize attach
 * nothing to buttons that are not yet bound.
 */
package com.cyvotec.gwoneui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.components.BaseFragment
import com.cyvotec.gwoneui.components.PositionListener
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.helper.writeLog

class PermissionConsentFragment : BaseFragment(), PositionListener {
    
    private var permissionDetailButton: TextView? = null
    private var consentButton: TextView? = null
    private var consentDescButton: TextView? = null
    
    /**
     * Receives the consent result; when null, results are dropped and only navigation happens.
     */
    private var consentListener: ConsentListener? = null
    
    interface ConsentListener {
        fun onConsentChanged(consented: Boolean)
    }
    
    companion object {}
    
    override fun onInitialize() {
        // touchBlock 활성화
        blockTouch()

        // Saves consent in NAProperties.shared before applyConsent(true), so the stored flag is
        // set even with no listener.
        permissionDetailButton?.setOnClickListener {
            val settings = NAProperties.shared
            settings.personalInfoConsent = true
            applyConsent(true)
        }
        
        consentButton?.setOnClickListener {
            viewController.showFragment(PersonalInfoConsentFragment.newInstance())
        }
        
        consentDescButton?.setOnClickListener {
            viewController.showFragment(PersonalInfoConsentFragment.newInstance())
        }
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.content_permission, container, false)
        
        // permissionDetailButton
        permissionDetailButton = view.findViewById(R.id.btnPermissionDetailSetting)
        
        consentButton = view.findViewById(R.id.btnConsent)
        consentDescButton = view.findViewById(R.id.btnConsentDesc)
        
        return view
    }
    
    /**
     * Only position 0 is acted on: the keyboard is hidden, consent is reported as false, and then
     * the fragment pops.
     */
    override fun onPositionChanged(position: Int) {
        writeLog(31, "didSelectNavigationBarItem selectedIndex = " + position)
        if (position == 0) {
            hideKeyboard()
            applyConsent(false)
        }
    }
    
    /**
     * Reports false before the base back handling runs.
     */
    override fun handleBackPressed() {
        consentListener?.onConsentChanged(false)
        super.handleBackPressed()
    }
    
    fun applyConsent(consented: Boolean) {
        // The listener is notified before popBackStack. With no listener set, only the pop
        // happens.
        consentListener?.onConsentChanged(consented)
        popBackStack()
    }
    
    fun setConsentListener(listener: ConsentListener?) {
        consentListener = listener
    }
}
