/*
 * Runs the fingerprint step of a FIDO flow inside a data-bound fragment. It sets a title from the
 * view model's type, asks FPManager whether fingerprints can be used, and branches on the result.
 * For result 2 it runs an ENCRYPT command through FingerprintAuth; on success it hands off to
 * check, and on error it calls showErrorAlert with a FidoError. For result 1 it shows a dialog
 * that can open the security settings, and startSettingFP makes onResume run update again when the
 * user comes back. The binding is set in onCreateView and must exist before update, showProgress
 * or hideProgress touch it.
 */
package com.cyvotec.naonpasslib.fido.fragment

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil

import com.cyvotec.naonpasslib.R
import com.cyvotec.naonpasslib.databinding.ContentRegFpBinding
import com.cyvotec.naonpasslib.fido.common.NAFidoLog
import com.cyvotec.naonpasslib.fido.datastore.FIDO_AUTHENTICATOR
import com.cyvotec.naonpasslib.fido.datastore.FidoError
import com.cyvotec.naonpasslib.fido.fingerprint.FPManager
import com.cyvotec.naonpasslib.fido.fingerprint.FingerprintAuth
import com.cyvotec.naonpasslib.fido.fingerprint.FingerprintAuthDelegate
import com.cyvotec.naonpasslib.fido.ui.NAPassDialog

import org.json.JSONException
import org.json.JSONObject

class FingerprintFragment  : FidoFragment("FingerprintFragment") {
    private lateinit var binding: ContentRegFpBinding
    /**
     * One instance is kept for the fragment; it is initialized again on each checkFingerprint
     * call, and its mAction is read back in the success callback.
     */
    private val fingerprintAuth = FingerprintAuth()
    /**
     * Set only when the user leaves for the security settings; onResume uses it once and then
     * clears it.
     */
    private var startSettingFP: Boolean = false

    private fun checkFingerprint() {
        NAFidoLog.logT("FingerprintFragment checkFingerprint()")

        fingerprintAuth.initialize(activity)

        // The availability code picks one of three paths: 2 runs the encrypt command, 1 asks the
        // user to enroll, and any other value is reported as FP_NOT_SUPPORTED.
        when (FPManager.checkFingerprintAvailable(context)) {
            2 -> {
                NAFidoLog.log(">>> TYPE_ENROLL")
                try {
                    val jsonRequest = JSONObject()
                    jsonRequest.put("clientId", "fido")
                    fingerprintAuth.execute(FingerprintAuth.CommandAction.ENCRYPT, jsonRequest, object : FingerprintAuthDelegate {
                        override fun error(errorCode: Int, error: String?) {
                            NAFidoLog.log(">>> errorCode = $errorCode, error = $error")
                            // The numeric code is turned into its string form so that
                            // FidoError.parse can map it to a FidoError.
                            val fidoError : FidoError = FidoError.parse(errorCode.toString())
                            showErrorAlert(this@FingerprintFragment, viewModel.type.value, FIDO_AUTHENTICATOR.FINGERPRINT, fidoError, viewModel.handler)
                        }

                        override fun success(jsuccess: JSONObject) {
                            NAFidoLog.log(">>> success()")
                            NAFidoLog.log(">>> jsuccess = $jsuccess")
                            // Success is handled only when the last action is ENCRYPT; for any
                            // other action it is just logged.
                            if (fingerprintAuth.mAction == FingerprintAuth.CommandAction.ENCRYPT) {
                                // A null type falls back to 0, and the two progress methods are
                                // passed as references so that check can show and hide fpProgress.
                                check(this@FingerprintFragment, ::showProgress, ::hideProgress, viewModel.type.value ?: 0, FIDO_AUTHENTICATOR.FINGERPRINT)
                            }

                        }
                    })
                } catch (e: JSONException) {
                    NAFidoLog.log(">>> $e")
                    // A failure while building the request JSON is reported as the generic OX9999
                    // error.
                    showErrorAlert(this, viewModel.type.value, FIDO_AUTHENTICATOR.FINGERPRINT, FidoError.OX9999, viewModel.handler)
                }

            }
            1 -> {
                NAFidoLog.log(">>> FP_NOT_ENROLL")
                // The dialog is not cancelable, so the user has to press one of its two buttons.
                val dialog = NAPassDialog.Builder(context)
                    .setTitle(R.string.fido_info)
                    .setMessage(R.string.fido_error_not_enroll_fp)
                    .setCancelable(false)
                    .setlabel0(R.string.fingerprint_dialog_ok)
                    .setlabel1(R.string.fingerprint_dialog_cancel)
                    .build()

                dialog.show()

                dialog.setButtonListener(0, View.OnClickListener {
                    val intent = Intent(Settings.ACTION_SECURITY_SETTINGS)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

                    startActivity(intent)
                    // The flag is set after launching settings, so the onResume that follows the
                    // user's return repeats the availability check.
                    startSettingFP = true
                    dialog.dismiss()
                })

                dialog.setButtonListener(1, View.OnClickListener {
                    // Declining enrollment ends this step with FP_NOT_ENROLL.
                    showErrorAlert(this, viewModel.type.value, FIDO_AUTHENTICATOR.FINGERPRINT, FidoError.FP_NOT_ENROLL, viewModel.handler)
                    dialog.dismiss()
                })
            }
            else -> {
                NAFidoLog.log(">>> TYPE_NOT_SUPPORTED")
                showErrorAlert(this, viewModel.type.value, FIDO_AUTHENTICATOR.FINGERPRINT, FidoError.FP_NOT_SUPPORTED, viewModel.handler)
            }
        }
    }

    fun hideProgress() {
        binding.fpProgress.visibility = View.GONE
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Type 0 gets the fp1 title; type 1, any other value and null all get the fp2 title.
        if (viewModel.authenticator.value == FIDO_AUTHENTICATOR.FINGERPRINT) {
            if (viewModel.type.value == 0) {
                binding.regFpBackgroundTitle.text = getText(R.string.fido_authenticator_fp1)
            } else if (viewModel.type.value == 1) {
                binding.regFpBackgroundTitle.text = getText(R.string.fido_authenticator_fp2)
            } else {
                binding.regFpBackgroundTitle.text = getText(R.string.fido_authenticator_fp2)
            }
        }

        // The fingerprint check runs here only when the arguments carry update=true; otherwise
        // only the title is set.
        arguments?.let {
            if (it.getBoolean("update")) {
                update()
            }
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        NAFidoLog.logT("FingerprintFragment onCreateView()")

        // This assigns the lateinit binding, so any binding access before onCreateView throws
        // UninitializedPropertyAccessException.
        binding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.content_reg_fp,container, false)
        val view = binding.root as ViewGroup

        binding.viewmodel = viewModel
        binding.fragment = this

        // Ties the layout's LiveData observation to the view's lifecycle rather than the
        // fragment's.
        binding.lifecycleOwner = viewLifecycleOwner

        return view
    }

    override fun onResume() {
        super.onResume()
        NAFidoLog.log("FingerprintFragment onResume()")
        if (startSettingFP) {
            update()
        }
        // The flag is cleared on every resume, so later resumes do not repeat the check.
        startSettingFP = false
    }

    fun showProgress() {
        binding.fpProgress.visibility = View.VISIBLE
    }

    /**
     * Sets the title the same way onActivityCreated does, but also starts checkFingerprint, and
     * only when the chosen authenticator is FINGERPRINT.
     */
    override fun update() {
        NAFidoLog.logT("FingerprintFragment update()")

        if (viewModel.authenticator.value == FIDO_AUTHENTICATOR.FINGERPRINT) {
            if (viewModel.type.value == 0) {
                binding.regFpBackgroundTitle.text = getText(R.string.fido_authenticator_fp1)
            } else if (viewModel.type.value == 1) {
                binding.regFpBackgroundTitle.text = getText(R.string.fido_authenticator_fp2)
            } else {
                binding.regFpBackgroundTitle.text = getText(R.string.fido_authenticator_fp2)
            }
            checkFingerprint()
        }
    }
}
