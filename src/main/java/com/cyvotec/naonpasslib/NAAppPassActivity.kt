/*
 * Hosts the pass flow for register, authentication, deregistration and PC authentication: onCreate
 * reads the intent action, picks a starting fragment and asks the pass manager to begin. The
 * manager and the view model both get this activity's handler, and each step of the flow arrives
 * as a message whose what code picks a branch in the callback. Branches fill the shared
 * PagerViewModel (type, authenticator, allowed list, confirm data), navigate or refresh the
 * current FidoFragment, and some send a follow-up code through viewModel.handler, which loops back
 * into this same callback. Codes 11 and 10 end the flow by finishing the activity and calling the
 * manager's listener.
 */
package com.cyvotec.naonpasslib

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import com.cyvotec.naonpasslib.fido.NAAppPassManager
import com.cyvotec.naonpasslib.fido.common.NAFidoLog
import com.cyvotec.naonpasslib.fido.datastore.FIDO_ACTION
import com.cyvotec.naonpasslib.fido.datastore.FIDO_AUTHENTICATOR
import com.cyvotec.naonpasslib.fido.datastore.FidoError
import com.cyvotec.naonpasslib.fido.fragment.FidoFragment
import com.cyvotec.naonpasslib.fido.http.ResponseInfo
import com.cyvotec.naonpasslib.fido.viewmodel.PagerViewModel

class NAAppPassActivity : AppCompatActivity() {

    /**
     * Set once in onCreate from the intent; a missing action becomes an empty string, which
     * matches no branch, so no flow is started.
     */
    private lateinit var action: String


    val passManager: NAAppPassManager by lazy {
        NAAppPassManager.getInstance(this)
    }

    internal val viewModel by lazy {
        ViewModelProvider(this).get(PagerViewModel::class.java)
    }

    /**
     * Lazy because the nav host only exists after setContentView; touching this before the layout
     * is inflated would fail to find the controller.
     */
    internal val navController by lazy {
        Navigation.findNavController(this, R.id.nav_host_fragment)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // Runs before super.onCreate and setContentView, so the layout inflated below sees
        // whatever configuration this applies for the manager's language.
        updateConfiguration(this, passManager.lang)

        super.onCreate(savedInstanceState)

        NAFidoLog.logT("--------------------NAAppPassActivity onCreate()--------------------")

        setContentView(R.layout.activity_apppass)

        // From here on, state messages posted by the manager land in the callback below.
        passManager.handler = this.handler

        // Because viewModel.handler is this same handler, every message the callback sends through
        // viewModel.handler is handled again by this callback.
        viewModel.handler = this.handler

        progressBar = findViewById(R.id.main_progressBar)

        action = intent.action ?: ""
        NAFidoLog.log(">>> action = $action")

        when(action) {
            FIDO_ACTION.register.action -> {
                passManager.register()
            }
            FIDO_ACTION.authentication.action -> {
                showProgressView()

                // A known aaID opens its matching entry fragment directly; any other value,
                // including an empty one, opens the select fragment instead.
                when(passManager.authenticatorInfo.aaID) {
                    "0000#0002" -> navController.navigate(R.id.fingerprintFragment, null)
                    "0000#0008" -> navController.navigate(R.id.patternFragment, null)
                    "0000#0004" -> navController.navigate(R.id.pinFragment, null)
                    else -> {
                        navController.navigate(R.id.selectFragment, null)
                    }
                }

                passManager.authentication()
            }
            FIDO_ACTION.deregister.action -> {
                showProgressView()

                // Unlike authentication there is no fallback here, so an unmatched aaID leaves the
                // current destination unchanged; deregistration then runs through the same
                // authentication call.
                when(passManager.authenticatorInfo.aaID) {
                    "0000#0002" -> navController.navigate(R.id.fingerprintFragment, null)
                    "0000#0008" -> navController.navigate(R.id.patternFragment, null)
                    "0000#0004" -> navController.navigate(R.id.pinFragment, null)
                }
                passManager.authentication()
            }
            FIDO_ACTION.authenticationForPC.action -> {
                showProgressView()

                navController.navigate(R.id.selectFragment, null)
                // The local list must be filled before retainAll, which keeps only the entries
                // also present in the request's allowed list.
                passManager.getAvailableLocalAuthenticators()
                passManager.allowedAuthenticators.retainAll(passManager.authenticatorInfo.allowedAuthenticators)

                passManager.reqFacetIDLists()
            }
        }
    }

    /**
     * Created during activity construction, so it is bound to the main thread's looper. Each what
     * code is a flow state named in its log line; unknown codes fall through and are still
     * reported as handled.
     */
    internal val handler: Handler = Handler(object : Handler.Callback {
            override fun handleMessage(message: Message): Boolean {
                NAFidoLog.logT("HANDLER MSG = $message")
                when(message.what) {
                    0 -> {
                        NAFidoLog.log(">>> FIDO_STATE.LOADING")
                        navController.navigate(R.id.loadingFragment, null)
                    }
                    1 -> {
                        NAFidoLog.log(">>> FIDO_STATE.SELECT")

                        // Maps the request to the view model type used by later branches: 0 for
                        // register, 1 for either authentication, 2 for anything else such as
                        // deregistration.
                        when(passManager.authenticatorInfo.request) {
                            FIDO_ACTION.register.action -> viewModel.type.value = 0
                            FIDO_ACTION.authentication.action, FIDO_ACTION.authenticationForPC.action -> viewModel.type.value = 1
                            else -> viewModel.type.value = 2
                        }
                        NAFidoLog.log(">>> viewModel.type = ${viewModel.type.value}")


                        // With an aaID already chosen, the select screen is skipped: register
                        // forwards code 3, 4 or 5 and authentication or deregistration forwards
                        // code 8, each carrying the parsed authenticator as obj.
                        if( passManager.authenticatorInfo.aaID.isNotEmpty()) {
                            var code: String = passManager.authenticatorInfo.aaID

                            var message = Message.obtain()

                            val authenticator: FIDO_AUTHENTICATOR = FIDO_AUTHENTICATOR.parse(code)

                            // 등록
                            if (viewModel.type.value == 0) {
                                when (authenticator) {
                                    FIDO_AUTHENTICATOR.FINGERPRINT -> {
                                        message.what = 3
                                        message.obj = FIDO_AUTHENTICATOR.FINGERPRINT
                                        viewModel.handler.sendMessage(message)
                                    }
                                    FIDO_AUTHENTICATOR.PASSCODE -> {
                                        message.what = 4
                                        message.obj = FIDO_AUTHENTICATOR.PASSCODE
                                        viewModel.handler.sendMessage(message)

                                    }
                                    FIDO_AUTHENTICATOR.PATTERN -> {
                                        message.what = 5
                                        message.obj = FIDO_AUTHENTICATOR.PATTERN
                                        viewModel.handler.sendMessage(message)
                                    }
                                }

                            }
                            // 인증 or 해지
                            else {
                                message.what = 8
                                when (authenticator) {
                                    FIDO_AUTHENTICATOR.FINGERPRINT -> {
                                        message.obj = FIDO_AUTHENTICATOR.FINGERPRINT
                                        viewModel.handler.sendMessage(message)
                                    }
                                    FIDO_AUTHENTICATOR.PASSCODE -> {
                                        message.obj = FIDO_AUTHENTICATOR.PASSCODE
                                        viewModel.handler.sendMessage(message)
                                    }
                                    FIDO_AUTHENTICATOR.PATTERN -> {
                                        message.obj = FIDO_AUTHENTICATOR.PATTERN
                                        viewModel.handler.sendMessage(message)
                                    }
                                }
                            }
                        }
                        else {
                            // 등록
                            if (passManager.authenticatorInfo.request == FIDO_ACTION.register.action) {
                                // Without an aaID the select screen needs a list; register uses
                                // the manager's locally filtered list, while the other requests
                                // use the list from the authenticator info.
                                viewModel.allowedAuthenticators.value = passManager.allowedAuthenticators?.let { it.toList() }

                                // The register refresh is delayed by 1000 ms on the handler,
                                // whereas the authentication branch refreshes the current fragment
                                // at once.
                                viewModel.handler.postDelayed(Runnable {
                                    getCurrentFragment()?.update()
                                }, 1000)
                            }
                            // 인증 or 해지
                            else {
                                viewModel.allowedAuthenticators.value = passManager.authenticatorInfo.allowedAuthenticators

                                var fragment: FidoFragment? = getCurrentFragment()

                                fragment?.update()

                            }
                            // The progress bar is hidden only on this select path; the forwarding
                            // path leaves it to branches 3 to 5 and 8.
                            closeProgressView()
                        }
                    }
                    // 인증기 선택
                    14 -> {

                        NAFidoLog.log(">>> FIDO_STATE.SELECT_AUTHENTICATOR")

                        showProgressView()
                        navController.navigate(R.id.selectFragment, null)
                        // Clearing aaID means the next SELECT message (code 1) takes the list path
                        // instead of forwarding straight to a fixed authenticator.
                        passManager.authenticatorInfo.aaID = ""

                        if(passManager.authenticatorInfo.reqType == "PC") {
                            passManager.reqFacetIDLists()
                        }
                        else {
                            // arg1 carries the request kind: 0 restarts registration, 1 restarts
                            // authentication, any other value starts nothing.
                            when (message.arg1) {
                                0 -> passManager.register()
                                1 -> passManager.authentication()
                            }
                        }
                    }
                    // 인증기 재선택
                    13 -> {

                        NAFidoLog.log(">>> FIDO_STATE.RETRY")

                        showProgressView()

                        // The sender must put a FIDO_AUTHENTICATOR in obj; any other object makes
                        // this cast throw.
                        var authenticator:FIDO_AUTHENTICATOR = message.obj as FIDO_AUTHENTICATOR

                        // Storing the code makes the following SELECT message forward straight to
                        // this authenticator.
                        passManager.authenticatorInfo.aaID = authenticator.code

                        NAFidoLog.log(">>> passManager.authenticatorInfo.aaID = ${passManager.authenticatorInfo.aaID}")
                        NAFidoLog.log(">>> viewModel.type = ${viewModel.type.value}")

                        if(passManager.authenticatorInfo.reqType == "PC") {
                            passManager.reqFacetIDLists()
                        }
                        else {
                            when (message.arg1) {
                                0 -> passManager.register()
                                1 -> passManager.authentication()
                                // Deregistration (arg1 2) goes through the same authentication
                                // call, as in onCreate.
                                2 -> passManager.authentication()
                            }
                        }
                    }
                    // 등록
                    3, 4, 5 -> {
                        NAFidoLog.log(">>> FIDO_STATE.REG_FP ...")
                        closeProgressView()

                        // 인증기 저장하고
                        if(message.obj is FIDO_AUTHENTICATOR) {
                            viewModel.authenticator.value = message.obj as FIDO_AUTHENTICATOR
                        }

                        viewModel.type.value = 0

                        var fragment = getCurrentFragment()
                        var tag = fragment?.getName() ?: ""

                        // Fragments are recognised by getName. If none of the three entry screens
                        // is showing, the matching one is opened with update=true; for example obj
                        // PATTERN while the select screen is current navigates to patternFragment.
                        // If one already shows, it is refreshed in place.
                        if(tag != "FingerprintFragment" && tag != "PinFragment" && tag != "PatternFragment") {
                            var bundle = Bundle()
                            bundle.putBoolean("update", true)

                            when(message.obj) {
                                FIDO_AUTHENTICATOR.FINGERPRINT -> navController.navigate(R.id.fingerprintFragment, bundle)
                                FIDO_AUTHENTICATOR.PASSCODE -> navController.navigate(R.id.pinFragment, bundle)
                                FIDO_AUTHENTICATOR.PATTERN -> navController.navigate(R.id.patternFragment, bundle)
                            }
                        }
                        else {
                            fragment?.update()
                        }
                    }
                    // 인증
                    8 -> {

                        NAFidoLog.log(">>> FIDO_STATE.AUTH")

                        closeProgressView()

                        // Prefers the authenticator sent in obj and falls back to the stored aaID,
                        // so the forward from code 1 and a manager message without obj both
                        // resolve a code.
                        var code: String = (message.obj as? FIDO_AUTHENTICATOR)?.code ?: passManager.authenticatorInfo.aaID
                        NAFidoLog.log(">>> aaID = $code")

                        // Local data for the chosen code is loaded before the view model is
                        // filled, so confirmData below is read after this call.
                        passManager.loadLocalData(code)

                        // 해지
                        if(passManager.authenticatorInfo.request == FIDO_ACTION.deregister.action) {
                            viewModel.type.value = 2
                        }
                        // 인증
                        else {
                            viewModel.type.value = 1
                        }
                        viewModel.confirmData.value = passManager.authenticatorInfo.confirmData
                        viewModel.authenticator.value = FIDO_AUTHENTICATOR.parse(code)

                        var fragment = getCurrentFragment()

                        var tag = fragment?.getName() ?: ""

                        if(tag != "FingerprintFragment" && tag != "PinFragment" && tag != "PatternFragment") {

                            var bundle = Bundle()
                            bundle.putBoolean("update", true)

                            when(FIDO_AUTHENTICATOR.parse(code)) {
                                FIDO_AUTHENTICATOR.FINGERPRINT -> navController.navigate(R.id.fingerprintFragment, bundle)
                                FIDO_AUTHENTICATOR.PASSCODE -> navController.navigate(R.id.pinFragment, bundle)
                                FIDO_AUTHENTICATOR.PATTERN -> navController.navigate(R.id.patternFragment, bundle)
                            }
                        }
                        else {
                            fragment?.update()
                        }
                    }
                    // 해지 완료
                    12 -> {
                        NAFidoLog.log(">>> FIDO_STATE.DEREG_COMPLETE")
                        // Deregistration completion goes straight to the success branch (code 11)
                        // through the looping handler.
                        viewModel.handler.sendEmptyMessage(11)
                    }
                    // 등록 / 인증 완료
                    16 -> {
                        NAFidoLog.log(">>> FIDO_STATE.MOVE_COMPLETE")
                        // Registration shows the completion screen with autoClose set; other
                        // requests skip it and finish at once through code 11.
                        if(passManager.authenticatorInfo.request == FIDO_ACTION.register.action) {
                            viewModel.autoClose = true
                            navController.navigate(R.id.completeFragment, null)
                        }
                        else {
                            viewModel.handler.sendEmptyMessage(11)
                        }
                    }
                    // 완료
                    11 -> {
                        NAFidoLog.log(">>> FIDO_STATE.SUCCESS")
                        // finish only schedules the activity to close, so the listener call below
                        // still runs in this same message.
                        finish()

                        passManager.listener.success(FidoError.OX0000.codeText, passManager.mResponseInfo)

                    }
                    // 취소
                    10 -> {
                        NAFidoLog.log(">>> FIDO_STATE.CANCEL")
                        finish()

                        var errorDetail: ResponseInfo = passManager.mResponseInfo

                        NAFidoLog.log(">>> $errorDetail")


                        if(errorDetail.fidoError != null) {
                            NAFidoLog.log(">>> fail ${errorDetail.fidoError}")
                            // The manager's recorded error code is reported when present;
                            // otherwise OX9999 is used as the fail code.
                            passManager.listener.fail(errorDetail.fidoError.codeText, errorDetail)
                        }
                        else {
                            NAFidoLog.log(">>> fail ${FidoError.OX9999}")
                            passManager.listener.fail(FidoError.OX9999.codeText, errorDetail)
                        }
                    }
                    // 알림
                    17 -> {
                        NAFidoLog.log(">>> FIDO_STATE.ALERT")
                        // The alert gets viewModel.handler, which is this activity's handler, so
                        // messages the dialog sends return to this callback.
                        showErrorAlert(this@NAAppPassActivity,
                            passManager.mResponseInfo.toErrorMsg(this@NAAppPassActivity), viewModel.handler)

                    }
                }
                return true
            }
        })

    /**
     * The handler is swapped only if the manager still points at this instance's handler, so a
     * newer activity's handler is not overwritten.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (passManager.handler === this.handler) {
            // A plain main-looper handler has no callback, so later state messages from the
            // manager are ignored instead of reaching this destroyed activity.
            passManager.handler = Handler(Looper.getMainLooper())
        }

        NAFidoLog.logT("NAAppPassActivity onDestroy()")
    }

    /**
     * With back disabled, the activity closes only through finish in the success (11) and cancel
     * (10) branches.
     */
    override fun onBackPressed() {
        // back button is ignored
    }

    /**
     * Reads the first child of the nav host fragment's child manager; returns null when there is
     * no primary navigation fragment or that child is not a FidoFragment.
     */
    fun getCurrentFragment(): FidoFragment? {
        NAFidoLog.log("current fragments = ${supportFragmentManager.primaryNavigationFragment?.getChildFragmentManager()?.fragments}")
        return supportFragmentManager.primaryNavigationFragment?.getChildFragmentManager()?.fragments?.get(0) as? FidoFragment
    }

    /**
     * Assigned in onCreate; calling the progress helpers before that throws because the property
     * is uninitialised.
     */
    lateinit var progressBar: ProgressBar

    fun getProgressVisible(): Int {
        return progressBar.getVisibility()
    }

    fun showProgressView() {
        progressBar.setVisibility(View.VISIBLE)
    }

    /**
     * GONE rather than INVISIBLE, so the bar also gives up its layout space.
     */
    fun closeProgressView() {
        progressBar.setVisibility(View.GONE)
    }
}
