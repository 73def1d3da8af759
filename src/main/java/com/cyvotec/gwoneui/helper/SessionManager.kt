/*
 * Holds session logout flows and their dialogs. Confirmed logout (showLogoutConfirm, then
 * LogoutClickListener) and clearSession both empty the stored session id and access token, then
 * ask CookieManager to remove session cookies. When removal reports back, ValueCallbackAdapter
 * calls LogoutCallback, which unregisters push, cancels notifications and a scheduled job, resets
 * and saves the login flags and shows the login screen. logout and logoutForSessionTimeout skip
 * the cookie step and rebuild the UI directly. Every flow writes to the shared NAProperties state.
 */
package com.cyvotec.gwoneui.helper

import android.app.Activity
import android.app.job.JobScheduler
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.webkit.CookieManager
import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NADataStore
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.dialog.ThemedAlertBuilder
import com.cyvotec.gwoneui.http.ServerApi
import com.cyvotec.gwoneui.main.LoginFragment
import com.cyvotec.gwoneui.main.NAMainViewController
import com.cyvotec.gwoneui.main.NAMainViewManager
import com.cyvotec.gwoneui.push.PushManager
import com.cyvotec.gwoneui.push.PushNotifier

object SessionManager {
    @JvmStatic
    fun logout(deleteAccount: Boolean) {
        NAProperties.isLogin = false

        // Saved credentials and auto-login are wiped only when deleteAccount is true; otherwise
        // only isLogin changes.
        if (deleteAccount) {
            NAProperties.userId = ""
            NAProperties.password = ""
            NAProperties.autoLogin = false
        }

        NAMainViewManager.getInstance().popAllViews()

        val mIntent = Intent(NAMainViewManager.parantVC, NAMainViewController::class.java)
        // NEW_TASK with CLEAR_TASK removes every activity already in the task, so
        // NAMainViewController starts fresh, with parantVC as the launching context.
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        NAMainViewManager.parantVC.startActivity(mIntent)
        // Passing 0 and 0 turns off the transition animation for the restart.
        NAMainViewManager.parantVC.overridePendingTransition(0, 0)
    }

    fun clearSession(act: Activity, loginFlag: Boolean) {
        val logout = LogoutCallback(act, loginFlag)
        writeLog(31, "AccessTokenManager removeSessionInfo")

        // After these are emptied, CookieHelper.getCookies skips the token path and reads
        // CookieManager instead.
        NAProperties.JSESSOINID = ""
        NAProperties.accessToken = ""
        // LogoutCallback runs only from the removal callback, so the login screen appears after
        // the session cookies are gone.
        CookieManager.getInstance().removeSessionCookies(ValueCallbackAdapter(logout))
    }

    // Session timeout logout
    @JvmStatic
    fun logoutForSessionTimeout(activity: Activity?, errorCode: Int, jwtErrorMessage: String?) {
        writeLog(31, "serverLogoutForSessionTimeout")

        // Here the error code only picks a log line; it goes unchanged to LoginFragment along with
        // the JWT message.
        when (errorCode) {
            ConstDefine.LogoutResult.GW_SESSION_TIMEOUT -> writeLog(31, "GW_SESSION_TIMEOUT")
            ConstDefine.LogoutResult.APP_SESSION_TIMEOUT -> writeLog(31, "APP_SESSION_TIMEOUT")
            ConstDefine.LogoutResult.GW_MOBILE_JWT_ERROR -> writeLog(31, "GW_MOBILE_JWT_ERROR")
            else -> writeLog(31, "default")
        }

        writeLog(31, "로그인 화면으로 이동")

        NAProperties.isLogin = false
        // Unlike logout(true), this keeps the saved user id and password and clears only the login
        // and auto-login flags.
        NAProperties.autoLogin = false

        NAMainViewManager.getInstance().popAllViews()
        // The login screen receives the error code and the JWT error message.
        NAMainViewManager.addView(LoginFragment.create(true, errorCode, jwtErrorMessage))
    }

    @JvmStatic
    fun showAlert(act: Activity, title: String?, message: String?, run: Runnable? = null, cancelable: Boolean = true) {
        try {
            // A dialog is shown only for an activity that is not finishing. Any exception from
            // building or showing it is printed instead of thrown.
            if (!act.isFinishing) {
                ThemedAlertBuilder(act)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.Ok, RunnableClickListener(run))
                    .setCancelable(cancelable)
                    .create()
                    .show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun showQuitConfirm(act: Activity, run: Runnable? = null) {
        val activitySP = act

        try {
            if (!activitySP.isFinishing) {
                val caption = act.getString(R.string.Quit)
                val msg = act.getString(R.string.QuitConfirm)

                val alertDlgBtn = ThemedAlertBuilder(act)
                alertDlgBtn.setIcon(R.drawable.pop_confirm)
                alertDlgBtn.setCancelable(false)
                alertDlgBtn.setTitle(caption)
                alertDlgBtn.setMessage(msg)

                // ExitClickListener gets null here, so Yes always takes its default exit path.
                alertDlgBtn.setPositiveButton(act.getString(R.string.Yes), ExitClickListener(null, act))
                // A null listener means No only dismisses the dialog.
                alertDlgBtn.setNegativeButton(act.getString(R.string.No), null)

                alertDlgBtn.create().show()
            }
        } catch (e: Exception) {
            writeLog(31, e.toString())
        }
    }

    fun showLogoutConfirm(act: Activity) {
        try {
            if (act.isFinishing) {
                return
            }
            val msg = act.getString(R.string.LogoutConfirm)

            val alertDlgBtn = ThemedAlertBuilder(act)
            alertDlgBtn.setIcon(R.drawable.pop_confirm)
            alertDlgBtn.setTitle(act.getString(R.string.Logout))
            alertDlgBtn.setCancelable(false)
            alertDlgBtn.setMessage(msg)

            alertDlgBtn.setPositiveButton(act.getString(R.string.Yes), LogoutClickListener(act))
            alertDlgBtn.setNegativeButton(act.getString(R.string.No), CancelClickListener)

            alertDlgBtn.create().show()
        } catch (e: Exception) {
            writeLog(31, e.toString())
        }
    }

    private class LogoutClickListener(private val activity: Activity) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            // The server is told about the logout, then local state is cleared as clearSession
            // does, with loginFlag true.
            ServerApi.logout(NAProperties.gwDomain, null)

            val logout = LogoutCallback(activity, true)
            writeLog(31, "AccessTokenManager removeSessionInfo")

            NAProperties.JSESSOINID = ""
            NAProperties.accessToken = ""
            CookieManager.getInstance().removeSessionCookies(ValueCallbackAdapter(logout))
        }
    }

    /**
     * Its loginFlag goes to LoginFragment.create together with APP_LOGOUT.
     */
    class LogoutCallback(private val act: Activity, val loginFlag: Boolean) : CookieHelper.Callback {
        override fun onComplete() {
            PushManager.getInstance().unregister()

            val notifier = PushNotifier.getInstance(act)
            notifier.cancelBioNotification()

            val ctx = act.applicationContext
            val jobScheduler = ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // Cancels the job with id 100 through the application context, so the job is cancelled
            // even though act may be finishing.
            jobScheduler.cancel(100)
            PushNotifier.getInstance(ctx).cancelSilentNotification()

            ShareDataManager.isActive = false

            val SharedPrefData = NADataStore
            SharedPrefData.fcmPushData = null

            NAProperties.prevLoginDomain = ""
            NAProperties.prevLoginEmpId = ""
            NAProperties.isLogin = false
            NAProperties.autoLogin = false
            NAProperties.autoLoginFido = false

            // With FIDO enabled and a mode above INIT selected, the choice drops back to ID_PW.
            if (NAProperties.fidoAuthYN && NAProperties.fidoSelectInit > ConstDefine.FidoMode.INIT) {
                NAProperties.fidoSelectInit = ConstDefine.FidoMode.ID_PW
            }

            // This runs after every flag above is reset, so it saves the cleared values.
            NAProperties.saveLoginInfo()

            // popAllViews runs before addView, so the login fragment is added after the earlier
            // views are popped.
            NAMainViewManager.getInstance().popAllViews()
            NAMainViewManager.addView(LoginFragment.create(loginFlag, ConstDefine.LogoutResult.APP_LOGOUT))
        }
    }

    /**
     * Does nothing, so No only closes the logout dialog.
     */
    private object CancelClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
        }
    }
}
