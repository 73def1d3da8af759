/*
 * Runs one fingerprint prompt per execute call. initialize must have supplied an activity first;
 * otherwise the delegate gets HW_UNAVAILABLE at once. execute shows a non-cancelable dialog and
 * starts FingerprintManager.authenticate with a CancellationSignal. It reports success with a copy
 * of the request marked withFingerprint, the platform's error, or USER_CANCELED from the dialog
 * button. The shared signal keeps a button cancel from also being reported through the platform's
 * error callback. mAction only records the last requested action.
 */
package com.cyvotec.naonpasslib.fido.fingerprint

import android.app.Activity
import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.CancellationSignal
import com.cyvotec.naonpasslib.R
import com.cyvotec.naonpasslib.fido.common.NAFidoLog
import com.cyvotec.naonpasslib.fido.ui.NAPassDialog
import org.json.JSONObject

/**
 * Asks for a fingerprint with the platform's FingerprintManager while a dialog tells the user to
 * touch the sensor. The delegate gets the request back on success, or the error code.
 */
@Suppress("DEPRECATION")
class FingerprintAuth {

    enum class CommandAction {
        ENCRYPT
    }

    var mAction: CommandAction? = null

    private var activity: Activity? = null

    fun initialize(activity: Activity?) {
        this.activity = activity
    }

    fun execute(action: CommandAction, request: JSONObject, delegate: FingerprintAuthDelegate) {
        NAFidoLog.logT("FingerprintAuth execute($action)")
        mAction = action

        val activity = this.activity
        // The as? cast gives null where no FingerprintManager service exists, and that case takes
        // the error path below.
        val manager = activity?.getSystemService(Context.FINGERPRINT_SERVICE) as? FingerprintManager
        if (activity == null || manager == null) {
            delegate.error(FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE, null)
            return
        }

        val signal = CancellationSignal()

        val dialog = NAPassDialog.Builder(activity)
            .setTitle(R.string.fido_info)
            .setMessage(R.string.fido_fingerprint_touch)
            .setCancelable(false)
            .setlabel0(R.string.fingerprint_dialog_cancel)
            .build()
        dialog.setButtonListener(0, android.view.View.OnClickListener {
            dialog.dismiss()
            // Cancelling the signal makes the platform end the scan with an error callback, which
            // the isCanceled check below ignores.
            signal.cancel()
            delegate.error(FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED, null)
        })
        dialog.show()

        // With a null crypto object the scan only checks that an enrolled finger matched; no key
        // is unlocked.
        manager.authenticate(null, signal, 0, object : FingerprintManager.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                // The cancel that the dialog's own button caused is already reported.
                if (signal.isCanceled) return
                dialog.dismiss()
                delegate.error(errorCode, errString?.toString())
            }

            override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult?) {
                dialog.dismiss()
                // Copying through the JSON text leaves the caller's request object unchanged.
                val response = JSONObject(request.toString())
                response.put("withFingerprint", true)
                delegate.success(response)
            }
        }, null)
    }
}
