/*
 * Shows a QR scanning screen built on the barcode scanner's CaptureActivity, with the app's
 * navigation bar laid over it. The bar reports taps through onPositionChanged: the left button
 * closes the screen with a slide-down animation, and the right button switches the scanner torch
 * on and off, marking the button selected while it is on. The views are looked up in onCreate, so
 * taps are handled only after it has run.
 */
package com.cyvotec.gwoneui.main

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.components.NANavigationBar
import com.cyvotec.gwoneui.components.PositionListener
import com.cyvotec.gwoneui.components.ToolbarBadge

class NAQRCodeViewController : CaptureActivity(), PositionListener {
    /**
     * Null until onCreate finds it; torch calls are skipped while it is null.
     */
    private var barcodeView: DecoratedBarcodeView? = null
    /**
     * Assigned in onCreate before the bar's listener is set, so callbacks always find it.
     */
    private lateinit var navigationBar: NANavigationBar
    /**
     * Starts true, so the first right-button press turns the torch on and selects the button.
     */
    private var torchOn = true

    override fun finish() {
        super.finish()
        // Applied after super.finish() so closing slides the screen down.
        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out)
    }

    // Position 0 closes the screen, position 1 toggles the scanner button state.
    override fun onPositionChanged(position: Int) {
        when (position) {
            0 -> finish()
            1 -> {
                if (torchOn) {
                    barcodeView?.setTorchOn()
                    torchOn = false
                    navigationBar.rightButton.isSelected = true
                } else {
                    barcodeView?.setTorchOff()
                    torchOn = true
                    navigationBar.rightButton.isSelected = false
                }

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The capture layout is added on top of the activity's existing content and fills the
        // window.
        addContentView((getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.capture, null), FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        navigationBar = findViewById<NANavigationBar>(R.id.login_setting_navigation_bar)
        navigationBar.setTitle(getString(R.string.More_QRCode))
        // ToolbarBadge's count parameter carries a drawable resource for each button.
        navigationBar.leftIconProvider = ToolbarBadge(count = R.drawable.icon_back)
        navigationBar.rightIconProvider = ToolbarBadge(count = R.drawable.btn_shot)
        navigationBar.listener = this
        navigationBar.setBackgroundColor(Color.WHITE)
        navigationBar.invalidate()
        barcodeView = findViewById<DecoratedBarcodeView>(R.id.zxing_barcode_scanner)
        if (barcodeView != null) {
            // Clears the scanner's status text so none is shown.
            barcodeView!!.setStatusText("")
        }
    }
}
