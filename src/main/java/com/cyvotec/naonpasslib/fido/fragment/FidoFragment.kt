package com.cyvotec.naonpasslib.fido.fragment

import android.os.Handler
import android.os.Message
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.cyvotec.naonpasslib.R
import com.cyvotec.naonpasslib.fido.NAAppPassManager
import com.cyvotec.naonpasslib.fido.common.NAFidoLog
import com.cyvotec.naonpasslib.fido.datastore.FIDO_AUTHENTICATOR
import com.cyvotec.naonpasslib.fido.datastore.FidoError
import com.cyvotec.naonpasslib.fido.http.ResponseInfo
import com.cyvotec.naonpasslib.fido.ui.NAPassDialog
import com.cyvotec.naonpasslib.fido.viewmodel.PagerViewModel

/**
 * A screen of NAAppPassActivity. name tells the activity which screen is current.
 */
open class FidoFragment(private val name: String = "") : Fragment() {

    internal val viewModel: PagerViewModel by lazy {
        ViewModelProvider(requireActivity()).get(PagerViewModel::class.java)
    }

    internal val passManager: NAAppPassManager by lazy {
        NAAppPassManager.getInstance(requireContext())
    }

    fun getName(): String = name

    /** Refreshes the screen from the view model. */
    open fun update() {
    }
}

/**
 * The user passed the local check of authenticator: finish the request at the server.
 * type 0 makes the key pair and registers it, then saves the local data (message 16);
 * type 2 deregisters and deletes the local data (message 12); any other type signs the
 * authentication (message 16). A server failure shows its message (17).
 */
internal fun check(fragment: FidoFragment, showProgress: () -> Unit, hideProgress: () -> Unit, type: Int, authenticator: FIDO_AUTHENTICATOR) {
    NAFidoLog.logT("check() type = $type, authenticator = $authenticator")

    val passManager = fragment.passManager
    val handler = fragment.viewModel.handler
    val info = passManager.authenticatorInfo

    val result = object : NAAppPassManager.NAAppPassResult {
        override fun success(result: String, responseInfo: ResponseInfo) {
            hideProgress()
            when (type) {
                0 -> {
                    passManager.saveLocalData()
                    handler.sendEmptyMessage(16)
                }
                2 -> {
                    passManager.deleteLocalData(info.userID, info.empId, listOf(info.aaID))
                    handler.sendEmptyMessage(12)
                }
                else -> handler.sendEmptyMessage(16)
            }
        }

        override fun fail(result: String, responseInfo: ResponseInfo) {
            hideProgress()
            handler.sendEmptyMessage(17)
        }
    }

    showProgress()
    when (type) {
        0 -> {
            info.aaID = authenticator.code
            info.confirmData = authenticator.data ?: ""
            if (!passManager.createCertificate(passManager.getUserAAIDKey())) {
                hideProgress()
                showErrorAlert(fragment, type, authenticator, FidoError.OX9999, handler)
                return
            }
            passManager.registerResponse(authenticator.code, result)
        }
        2 -> passManager.deRegister(result)
        else -> passManager.authenticationResponse(authenticator.code, result)
    }
}

/**
 * Reports error of authenticator's screen. A user cancel ends the flow (message 10). Otherwise a
 * dialog shows the error and offers, beside cancelling, another authenticator (message 14) after
 * the fingerprint is unusable or the tries ran out, or a retry (message 13) after other errors.
 */
internal fun showErrorAlert(fragment: FidoFragment, type: Int?, authenticator: FIDO_AUTHENTICATOR, error: FidoError, handler: Handler) {
    NAFidoLog.logT("showErrorAlert() error = $error")

    fragment.passManager.mResponseInfo.fidoError = error
    if (error == FidoError.USER_CANCEL) {
        handler.sendEmptyMessage(10)
        return
    }

    val reselect = error == FidoError.FP_NOT_ENROLL || error == FidoError.FP_NOT_SUPPORTED
            || error == FidoError.PIN_AUTH_COUNT || error == FidoError.PATTERN_AUTH_COUNT
    val builder = NAPassDialog.Builder(fragment.context)
        .setTitle(R.string.fido_info)
        .setMessage(error.messageRes)
        .setCancelable(false)
    // Deregistration verifies one given authenticator: it can only end.
    if (type != 2) {
        builder.setlabel0(if (reselect) R.string.fido_select_other else R.string.fido_retry)
            .setlabel1(R.string.fingerprint_dialog_cancel)
    }
    val dialog = builder.build()
    dialog.show()

    dialog.setButtonListener(0, android.view.View.OnClickListener {
        dialog.dismiss()
        val message = Message.obtain()
        if (type == 2) {
            message.what = 10
        } else {
            message.what = if (reselect) 14 else 13
            message.obj = authenticator
            message.arg1 = type ?: 0
        }
        handler.sendMessage(message)
    })
    dialog.setButtonListener(1, android.view.View.OnClickListener {
        dialog.dismiss()
        handler.sendEmptyMessage(10)
    })
}
