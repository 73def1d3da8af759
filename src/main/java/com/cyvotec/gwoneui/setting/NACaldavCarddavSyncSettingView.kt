/*
 * Lets the user sign in to a CalDAV/CardDAV server, shows the Android account that results, starts
 * a manual sync and deletes the account. onCreateView binds the views, then onInitialize styles
 * the fields, registers one receiver for five sync broadcasts and asks for permissions, and
 * checkBackgroundDataAccess ends in refreshAccountState, which shows either the login layout or
 * the account layout. A login is checked in onClick, clears earlier accounts of the same type, and
 * runs LoginProgressTask; the name the server returns goes to saveLoginAccount, which adds the
 * account. The synchronizing flag, set by the receiver and by refreshAccountState, blocks a second
 * manual sync. A manual sync asks only for contacts, and the receiver asks for the calendar once
 * the contacts end broadcast arrives.
 */
package com.cyvotec.gwoneui.setting

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AccountManagerFuture
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat

import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.components.BaseFragment
import com.cyvotec.gwoneui.components.CEditText
import com.cyvotec.gwoneui.components.NANavigationBar
import com.cyvotec.gwoneui.components.PositionListener
import com.cyvotec.gwoneui.components.ToolbarBadge
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.DispStatus
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.datastore.NATransition
import com.cyvotec.gwoneui.dialog.ThemedAlertBuilder
import com.cyvotec.gwoneui.helper.AppLauncher
import com.cyvotec.gwoneui.helper.DisplayUtil
import com.cyvotec.gwoneui.helper.isBackgroundRestrictionOff
import com.cyvotec.gwoneui.helper.SessionManager.showAlert
import com.cyvotec.gwoneui.helper.writeLog
import com.cyvotec.gwoneui.main.NAMainViewManager
import com.cyvotec.gwoneui.sync.SyncAccountManager
import com.cyvotec.gwoneui.api.sync.APIHelper
import com.cyvotec.gwoneui.api.sync.SyncPreferences
import com.cyvotec.gwoneui.contact.dao.CalendarDbHelper

/**
 * The navigation bar reports through PositionListener: position 0 is the left back icon and any
 * other position is the right settings icon. The login, delete and sync buttons report through
 * OnClickListener.
 */
class NACaldavCarddavSyncSettingView : BaseFragment(), PositionListener, View.OnClickListener  {
    lateinit var navigationBar: NANavigationBar
    lateinit var syncButton: Button
    lateinit var deleteButton: Button
    lateinit var loginButton: Button
    lateinit var mainLayout: LinearLayout
    private lateinit var addressTextView: TextView
    private lateinit var addressEdit: CEditText
    private lateinit var idTextView: TextView
    private lateinit var idEdit: CEditText
    private lateinit var passwordTextView: TextView
    internal lateinit var passwordEdit: CEditText
    /**
     * Root of the read-only row that shows the signed-in account name; refreshAccountState fills
     * it.
     */
    private lateinit var loginIdRoot: View
    private lateinit var loginIdTextView: TextView
    private lateinit var loginIdEdit: EditText
    /**
     * One receiver handles all five actions registered in onInitialize and is removed in
     * onDestroy. It is registered without a Handler, so it runs on the main thread and can change
     * views directly.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action: String? = intent?.getAction()
            // An intent without an action is ignored.
            if (action != null) {
                when (action) {
                    "com.cyvotec.naongw.broadcast.SYNC_AUTH_ERROR" -> {
                        writeLog(31, ">>>> SYNC_AUTH_ERROR")
                        // An auth error also ends the sync, so the flag is cleared here and the
                        // sync button works again.
                        synchronizing = false
                        mainLayout.setVisibility(View.GONE)
                        // When the app is in the background the state is still updated, but the
                        // toast is skipped.
                        if (AppLauncher.isAppInBackground(viewController.getApplicationContext())) return
                        Toast.makeText(viewController, R.string.davserver_sync_error_content, Toast.LENGTH_LONG).show()
                    }
                    "com.cyvotec.naongw.broadcast.CALDAV_START_SYNC" -> {
                        // requireView throws IllegalStateException if the fragment has no view, so
                        // this broadcast is only handled while the view exists.
                        writeLog(31, ">>>> CaldavStartSync")
                        (requireView().findViewById<View>(R.id.txt_status) as TextView).setText(
                                getParentString(
                                        R.string.davserver_syncing_schedule
                                )
                        )
                        synchronizing = true
                        mainLayout.setVisibility(View.VISIBLE)
                    }
                    "com.cyvotec.naongw.broadcast.CALDAV_END_SYNC" -> {
                        writeLog(31, ">>>> CaldavEndSync")
                        synchronizing = false
                        mainLayout.setVisibility(View.GONE)
                    }
                    "com.cyvotec.naongw.broadcast.CARDDAV_START_SYNC" -> {
                        writeLog(31, ">>>> CarddavStartSync")
                        (requireView().findViewById<View>(R.id.txt_status) as TextView).setText(
                                getParentString(
                                        R.string.davserver_syncing_contacts
                                )
                        )
                        synchronizing = true
                        mainLayout.setVisibility(View.VISIBLE)
                    }
                    "com.cyvotec.naongw.broadcast.CARDDAV_END_SYNC" -> {
                        // Contacts end first, and this step starts the calendar sync, so the order
                        // of a manual sync is contacts, then calendar.
                        run {
                            writeLog(31, ">>>> CarddavEndSync")
                            mainLayout.setVisibility(View.GONE)
                            synchronizing = false
                            // contacts are done, continue with the calendar
                            val applicationContext = viewController.getApplicationContext()
                            Log.d("SyncAdapterManager", "explicit caldav sync")
                            val syncAccount = SyncAccountManager.getAccount(applicationContext)
                            if (syncAccount != null) {
                                // These keys are the ContentResolver values for ignoring the
                                // auto-sync setting and the backoff, so the calendar sync runs
                                // even when auto-sync is off or a backoff is pending.
                                val extras = Bundle(2)
                                extras.putBoolean("ignore_settings", true)
                                extras.putBoolean("ignore_backoff", true)
                                // "com.android.calendar" is the CalendarContract authority. If
                                // there is no sync account, nothing is asked for.
                                ContentResolver.requestSync(syncAccount, "com.android.calendar", extras)
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * True between a start broadcast and its end or error broadcast, or while refreshAccountState
     * finds a sync enabled. While it is true, btn_sync_now does nothing.
     */
    private var synchronizing = false
    /**
     * Each of the three input rows and the account row inflate the same included layout, so
     * item_setting_title and item_setting_edittext are looked up inside each include root, not in
     * the whole view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v: View = inflater.inflate(R.layout.content_davserver_login, container, false)
        navigationBar = v.findViewById(R.id.setting_navigation_bar)
        syncButton = v.findViewById<Button>(R.id.btn_sync_now)
        deleteButton = v.findViewById<Button>(R.id.btn_delete)
        loginButton = v.findViewById<Button>(R.id.btn_login)
        mainLayout = v.findViewById(R.id.ll_status_main)
        var view: View = v.findViewById(R.id.edit_host_domain_include)
        addressTextView = view.findViewById(R.id.item_setting_title)
        addressEdit = view.findViewById(R.id.item_setting_edittext)
        view = v.findViewById(R.id.edit_user_name_include)
        idTextView = view.findViewById(R.id.item_setting_title)
        idEdit = view.findViewById(R.id.item_setting_edittext)
        view = v.findViewById(R.id.edit_user_password_include)
        passwordTextView = view.findViewById(R.id.item_setting_title)
        passwordEdit = view.findViewById(R.id.item_setting_edittext)
        loginIdRoot = v.findViewById(R.id.txt_host_domain_include)
        view = loginIdRoot
        loginIdTextView = view.findViewById(R.id.item_setting_title)
        loginIdEdit = view.findViewById(R.id.item_setting_edittext)
        return v
    }

    /**
     * Must run after onCreateView, because it uses every lateinit view. It ends in the permission
     * request or in checkBackgroundDataAccess, so the account state is only drawn once permissions
     * are settled.
     */
    override fun onInitialize() {
        blockTouch()
        navigationBar.setTitle(getParentString(R.string.davserver_sync_contacts_schedule))
        navigationBar.leftIconProvider = ToolbarBadge("", R.drawable.icon_back, 0, 0)
        navigationBar.rightIconProvider = ToolbarBadge("", R.drawable.btn_top_setting_on, 0, 0)
        navigationBar.setRightButtonVisibility(View.GONE)
        navigationBar.listener = this
        navigationBar.invalidate()
        // Converts dp to px and rounds to the nearest pixel. At density 2.0 the left padding is
        // 8*2+0.5=16.5, which gives 16, and the right padding is 22*2+0.5=44.5, which gives 44.
        val leftPadding: Int = (8 * viewController.getResources().getDisplayMetrics().density + 0.5f).toInt()
        val rightPadding: Int = (22 * viewController.getResources().getDisplayMetrics().density + 0.5f).toInt()
        val sizes: DisplayUtil.TextSizes = DisplayUtil.getTextSizes(viewController)
        writeLog(31, "leftPadding = $leftPadding")
        writeLog(31, "rightPadding = $rightPadding")
        writeLog(31, "textfieldsize = " + sizes.primarySize)
        addressEdit.setSingleLine(true)
        // Instance state is not saved for these fields, so after recreation they do not come back
        // with earlier input.
        addressEdit.setSaveEnabled(false)
        addressEdit.setInnerPadding(leftPadding, 0, rightPadding, 0)
        // COMPLEX_UNIT_PX takes primarySize as raw pixels, with no further scaling.
        addressEdit.getEditText().setTextSize(TypedValue.COMPLEX_UNIT_PX, sizes.primarySize)
        addressTextView.setText(getParentString(R.string.Login_Domain))
        idEdit.setSingleLine(true)
        idEdit.setSaveEnabled(false)
        idEdit.setInnerPadding(leftPadding, 0, rightPadding, 0)
        idEdit.getEditText().setTextSize(TypedValue.COMPLEX_UNIT_PX, sizes.primarySize)
        idTextView.setText(getParentString(R.string.Login_ID))
        passwordEdit.setSingleLine(true)
        passwordEdit.setPasswordMode()
        passwordEdit.setSaveEnabled(false)
        passwordEdit.setInnerPadding(leftPadding, 0, rightPadding, 0)
        passwordEdit.getEditText().setTextSize(TypedValue.COMPLEX_UNIT_PX, sizes.primarySize)
        passwordTextView.setText(getParentString(R.string.Login_Password))
        loginIdRoot.setBackgroundColor(parentResources.getColor(R.color.WHITE))
        loginIdTextView.setText(getParentString(R.string.davserver_account))
        loginIdEdit.setSingleLine(true)
        // Disabled so the row only shows the account name and cannot be edited.
        loginIdEdit.setEnabled(false)
        // Chosen once here and later passed as the first LoginProgressTask parameter.
        SyncAccountManager.protocol = if (NAProperties.sslSupport) "https" else "http"
        mainLayout.setVisibility(View.GONE)
        loginButton.setOnClickListener(this)
        syncButton.setOnClickListener(this)
        deleteButton.setOnClickListener(this)
        // Each action gets its own filter, but all go to the same receiver. A single
        // unregisterReceiver call in onDestroy removes all five.
        val caldavStartFilter: IntentFilter = IntentFilter("com.cyvotec.naongw.broadcast.CALDAV_START_SYNC")
        (viewController).registerReceiver(broadcastReceiver, caldavStartFilter)
        val caldavEndFilter: IntentFilter = IntentFilter("com.cyvotec.naongw.broadcast.CALDAV_END_SYNC")
        (viewController).registerReceiver(broadcastReceiver, caldavEndFilter)
        val carddavStartFilter: IntentFilter = IntentFilter("com.cyvotec.naongw.broadcast.CARDDAV_START_SYNC")
        (viewController).registerReceiver(broadcastReceiver, carddavStartFilter)
        val carddavEndFilter: IntentFilter = IntentFilter("com.cyvotec.naongw.broadcast.CARDDAV_END_SYNC")
        (viewController).registerReceiver(broadcastReceiver, carddavEndFilter)
        val authErrorFilter: IntentFilter = IntentFilter("com.cyvotec.naongw.broadcast.SYNC_AUTH_ERROR")
        (viewController).registerReceiver(broadcastReceiver, authErrorFilter)
        // Runtime permissions exist only from Android M. Below that, the flow goes straight to
        // checkBackgroundDataAccess.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissions = arrayOf<String>(
                    Manifest.permission.GET_ACCOUNTS,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.READ_CALENDAR,
                    Manifest.permission.WRITE_CONTACTS,
                    Manifest.permission.WRITE_CALENDAR,
                    Manifest.permission.ACCESS_NETWORK_STATE
            )
            // The first missing permission triggers a request for the whole array and returns.
            // checkBackgroundDataAccess then runs from onRequestPermissionsResult, and only if no
            // permission was denied.
            for (permission in permissions) {
                if (ContextCompat.checkSelfPermission(viewController, permission) != PackageManager.PERMISSION_GRANTED) {
                    // Asked through the fragment, so the answer comes back to its onRequestPermissionsResult.
                    requestPermissions(permissions, 1000)
                    return
                }
            }
        }
        checkBackgroundDataAccess()
    }

    override fun onPositionChanged(pos: Int) {
        // Going back also hides the main progress bar.
        if (pos == 0) {
            viewController.onBackPressed()
            NAMainViewManager.getInstance().hideProgressBar()
        } else {
            // The settings screen is pushed with a view tag, the sync-settings status and a
            // left-to-right transition, all passed as enum names or strings.
            val setting = SyncSettingFragment()
            val arguments: Bundle = Bundle()
            arguments.putString("viewTag", "NASyncSettingView")
            arguments.putString("status", DispStatus.mainTab_Settings_Sync_Setting.name)
            arguments.putString("transition", NATransition.leftToRight.name)
            setting.setArguments(arguments)
            pushView(setting)
        }
    }

    /**
     * One denied result is enough to leave the screen. If grantResults is empty, as with a
     * cancelled request, the loop finds no denial and the flow goes on to
     * checkBackgroundDataAccess.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1000) {
            for (pmr in grantResults) {
                if (pmr == PackageManager.PERMISSION_DENIED) {
                    onPermissionDenied()
                    return
                }
            }
            checkBackgroundDataAccess()
        }
    }

    /**
     * Without the account, contacts and calendar permissions nothing here can work: says so and
     * leaves the screen.
     */
    private fun onPermissionDenied() {
        Toast.makeText(viewController, getParentString(R.string.davserver_permission_denied), Toast.LENGTH_LONG).show()
        viewController.onBackPressed()
    }

    /**
     * From Android N, the data-saver check waits one second before it runs. refreshAccountState is
     * not delayed, so it runs at once, before that check.
     */
    private fun checkBackgroundDataAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Handler() binds to the current thread's looper, which is the main thread here, so
            // the delayed block can start an activity and show a toast.
            Handler().postDelayed({
                if (!isBackgroundRestrictionOff(viewController)) {
                    val intent: Intent = Intent()
                    intent.setAction(ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS)
                    // The package: data URI opens the data-saver exception setting for this app
                    // only.
                    intent.setData(Uri.parse("package:" + viewController.getPackageName()))
                    startActivity(intent)
                    val toast: Toast = Toast.makeText(
                            viewController,
                            getParentString(R.string.davserver_request_datasaver_setting_msg),
                            Toast.LENGTH_SHORT
                    )
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                }
            }, 1000)
        }
        refreshAccountState()
    }

    /**
     * Gives outside code the status layout that the receiver and the login task show and hide.
     */
    val mainRoot: LinearLayout
        get() = mainLayout

    /**
     * Removes every device account whose type equals the davserver account type string and resets
     * the stored sync preferences for each one. Other account types are left alone.
     */
    internal fun removeSyncAccounts() {
        val accountType = getParentString(R.string.davserver_account_type)
        val dbHelper = CalendarDbHelper(viewController)
        val manager = viewController!!.getSystemService(Context.ACCOUNT_SERVICE) as AccountManager
        val accounts = manager.accounts
        val sp = SyncPreferences.getInstance(viewController.getApplicationContext())
        for (i in accounts.indices) {
            when (accounts[i].type.intern()) {
                accountType -> {
                    // From API 22, the removal is synchronous and needs no confirmation. On older
                    // versions it goes through a future, and the UI is refreshed once that future
                    // finishes.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        manager.removeAccountExplicitly(accounts[i])
                        writeLog(31, " remove account explicitly")
                    } else {
                        // Kept in the companion so that refreshAccountState skips redrawing while
                        // this removal is still pending.
                        removeAccount = manager.removeAccount(accounts[i], null, null) as AccountManagerFuture<Boolean>
                        Thread(Runnable {
                            try {
                                if (removeAccount != null) {
                                    // getResult blocks until the account manager finishes, which
                                    // is why it runs on its own thread and not on the UI thread.
                                    // The Boolean result is not used.
                                    val result = removeAccount!!.getResult()
                                }
                            } catch (e: Exception) {
                                writeLog(31, e.toString())
                            }
                            // Back on the UI thread, the UI is refreshed first and then the future
                            // is cleared. The future is already done at this point, so
                            // refreshAccountState goes ahead.
                            viewController.runOnUiThread(Runnable run@{
                                refreshAccountState()
                                removeAccount = null
                            })
                        }).start()
                    }
                    // Clears the stored domain and id, both sync status flags and the
                    // first-account flag, so the next screen state starts with no account.
                    sp.setDomain(null)
                    sp.setAccount(null)
                    sp.putBoolean("syncServerCaldavSyncStatus", false)
                    sp.putBoolean("syncServerCarddavSyncStatus", false)
                    sp.putBoolean("davServerCreateFirstAccount", false)
                }
                else -> {}
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Unregistered in onDestroy, not onDestroyView, so the five registrations made in onInitialize
     * are paired with this single call.
     */
    override fun onDestroy() {
        viewController.unregisterReceiver(broadcastReceiver)
        writeLog(31, "onDestroy()-----")
        super.onDestroy()
    }

    /**
     * Does nothing while a removal future is still pending. Otherwise it hides both layouts and
     * then shows only one: the account layout if a sync account exists, the login layout if not.
     */
    fun refreshAccountState() {
        if (removeAccount == null || removeAccount!!.isDone()) {
            var accountLayout = requireView().findViewById<LinearLayout>(R.id.ll_login_mode)
            accountLayout.setVisibility(View.GONE)
            accountLayout = requireView().findViewById<LinearLayout>(R.id.ll_account_mode)
            accountLayout.setVisibility(View.GONE)
            // The account and its name are stored in the companion object, so other instances of
            // this fragment see the same values.
            account = SyncAccountManager.getAccount(viewController)
            if (account != null) {
                accountName = account!!.name
                SyncAccountManager.initAccountSettings(viewController)
                navigationBar.setRightButtonVisibility(View.VISIBLE)
                loginIdEdit.setText(accountName.toString())
                accountLayout = requireView().findViewById(R.id.ll_account_mode)
                accountLayout.setVisibility(View.VISIBLE)
                val sp: SyncPreferences = SyncPreferences.getInstance(viewController.getApplicationContext())
                // If either sync is enabled, the status bar is shown. When both are enabled, the
                // calendar message is set last and wins. For example, contacts on and calendar off
                // shows the contacts message.
                if (sp.isCarddavSyncEnabled() || sp.isCaldavSyncEnabled()) {
                    mainLayout.setVisibility(View.VISIBLE)
                    if (sp.isCarddavSyncEnabled()) (requireView().findViewById<View>(R.id.txt_status) as TextView).setText(
                            getParentString(
                                    R.string.davserver_syncing_contacts
                            )
                    )
                    if (sp.isCaldavSyncEnabled()) (requireView().findViewById<View>(R.id.txt_status) as TextView).setText(
                            getParentString(
                                    R.string.davserver_syncing_schedule
                            )
                    )
                    synchronizing = true
                } else {
                    mainLayout.setVisibility(View.GONE)
                    synchronizing = false
                }
            } else {
                // With no account, the password field is cleared and the settings icon is hidden,
                // although it still takes up its space.
                passwordEdit.setText("")
                navigationBar.setRightButtonVisibility(View.INVISIBLE)
                accountLayout = requireView().findViewById<LinearLayout>(R.id.ll_login_mode)
                accountLayout.setVisibility(View.VISIBLE)
                accountName = null
            }
        }
    }

    /**
     * Dispatches on the view id. Clicks from views other than these three buttons are ignored.
     */
    override fun onClick(v: View?) {
        when (v?.getId()) {
            R.id.btn_login -> {run {
                val id = idEdit.getText().toString()
                val password = passwordEdit.getText().toString()
                val domain = addressEdit.getText().toString()
                val sp = SyncPreferences.getInstance(viewController.getApplicationContext())
                // Domain and id are stored before validation, so even empty or half-filled values
                // replace the stored ones.
                sp.setDomain(domain)
                sp.setAccount(id)
                // Fields are checked in the order domain, id, password. Only the first empty one
                // raises an alert and gets focus.
                if (domain.length == 0) {
                    showAlert(viewController, getParentString(R.string.Information), getParentString(R.string.Login_InputURL), null, false)
                    addressEdit.requestFocus()
                } else if (id.length == 0) {
                    showAlert(viewController, getParentString(R.string.Information), getParentString(R.string.Login_InputId), null, false)
                    idEdit.requestFocus()
                } else if (password.length == 0) {
                    showAlert(viewController, getParentString(R.string.Information), getParentString(R.string.Login_InputPw), null, false)
                    passwordEdit.requestFocus()
                } else {
                    // Earlier accounts of this type are removed before the login starts, so a
                    // successful login replaces them. Before API 22 that removal finishes
                    // asynchronously, in parallel with the task.
                    removeSyncAccounts()
                    // Parameter order must match doInBackground: protocol, domain, port (empty
                    // here), id, password.
                    LoginProgressTask().execute(SyncAccountManager.protocol, domain, "", id, password)
                }
            }}
            R.id.btn_delete -> {run {
                val dialog: AlertDialog.Builder = ThemedAlertBuilder(viewController)
                dialog.setIcon(R.drawable.pop_warning)
                dialog.setTitle(getParentString(R.string.davserver_account_delete_title))
                dialog.setMessage(getParentString(R.string.davserver_account_delete_msg))
                // Yes hands this fragment to SyncResetClickListener, and No closes the dialog
                // through NoOpClickListener.
                dialog.setPositiveButton(getParentString(R.string.Yes), SyncResetClickListener(this))
                dialog.setNegativeButton(getParentString(R.string.No), NoOpClickListener)
                dialog.create().show()
            }}
            R.id.btn_sync_now -> {run {
                writeLog(31, "onClickSynchornizingButton()")
                // A click during a sync is only logged.
                if (synchronizing) {
                    writeLog(31, "isSynchronizing = $synchronizing")
                } else {
                    // With Wi-Fi-only enabled, the network type is 0 for Wi-Fi, 1 for mobile and 2
                    // for none. For example, Wi-Fi down and mobile up gives 1, which is not 0, so
                    // the toast appears and no sync is asked for.
                    if (SyncAccountManager.isWifiOnly(viewController)) {
                        val cm: ConnectivityManager = viewController.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                        val wifiNetwork: NetworkInfo? = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                        val mobileNetwork: NetworkInfo? = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
                        // 0: wifi, 1: mobile, 2: no connection
                        val networkType = if (wifiNetwork!!.isConnected()) 0 else if (mobileNetwork?.isConnected() == true) 1 else 2
                        if (networkType != 0) {
                            val toast: Toast = Toast.makeText(viewController, getParentString(R.string.davserver_request_wifi_connection), Toast.LENGTH_SHORT)
                            toast.setGravity(Gravity.CENTER, 0, 0)
                            toast.show()
                            // return@run leaves only the run block, which skips the sync request
                            // and the info toast.
                            return@run
                        }
                    }
                    val applicationContext = viewController.getApplicationContext()
                    writeLog(31, "explicit carddav sync")
                    val syncAccount = SyncAccountManager.getAccount(applicationContext)
                    if (syncAccount != null) {
                        val extras = Bundle(2)
                        extras.putBoolean("ignore_settings", true)
                        extras.putBoolean("ignore_backoff", true)
                        // Only the contacts authority is asked for here. The calendar sync follows
                        // from the CARDDAV_END_SYNC broadcast.
                        ContentResolver.requestSync(syncAccount, ConstDefine.Sync.CONTACTS_AUTHORITY, extras)
                    }
                    // The info toast appears even when no sync account was found and no sync was
                    // asked for.
                    val toast: Toast = Toast.makeText(viewController, getParentString(R.string.davserver_sync_info_msg), Toast.LENGTH_SHORT)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                }
            }}
        }
    }

    /**
     * Runs the server login off the UI thread. The inputs are kept in fields because onPostExecute
     * passes them on to saveLoginAccount.
     */
    inner class LoginProgressTask() : AsyncTask<Any?, Any?, Any?>() {
        private var url: String? = null
        private var userId: String? = null
        private var password: String? = null
        private var protocol: String? = null
        private var port: String? = null

        /**
         * Any failure, such as a wrong parameter type or an exception from the server call, is
         * caught and gives null. saveLoginAccount treats null as a failed login.
         */
        protected override fun doInBackground(vararg params: Any?): Any? {
            var accountName: String? = null
            try {
                protocol = params[0] as String
                url = params[1] as String
                port = params[2] as String
                userId = params[3] as String
                password = params[4] as String
                // The value returned by selectEmail becomes the Android account name.
                accountName = APIHelper.getInstance(protocol!!, url!!, port!!).selectEmail(userId!!, password!!)
                writeLog(31, "sign in accountName : " + accountName)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return accountName
        }

        /**
         * Runs on the UI thread before the background work and shows the login message in the
         * status bar.
         */
        protected override fun onPreExecute() {
            super.onPreExecute()
            (requireView().findViewById<View>(R.id.txt_status) as TextView).setText(getParentString(R.string.Login_LoginMessage))
            mainLayout.setVisibility(View.VISIBLE)
        }

        /**
         * Hides the status bar, saves or rejects the result, and then redraws. The order matters:
         * refreshAccountState reads the account that saveLoginAccount just added.
         */
        protected override fun onPostExecute(result: Any?) {
            super.onPostExecute(result)
            mainLayout.setVisibility(View.GONE)
            saveLoginAccount(result as String?, protocol, url, port, userId, password)
            refreshAccountState()
        }
    }

    /**
     * A non-empty name becomes an account of the davserver type, and its name is stored. A null or
     * empty name clears the stored domain, id and name and shows a fixed failure toast.
     */
    private fun saveLoginAccount(accountName: String?, protocol: String?, url: String?, port: String?, userId: String?, password: String?) {
        val type = getParentString(R.string.davserver_account_type)
        val sp: SyncPreferences = SyncPreferences.getInstance(viewController.getApplicationContext())
        val manager = viewController!!.getSystemService(Context.ACCOUNT_SERVICE) as AccountManager
        if (!TextUtils.isEmpty(accountName)) {
            NACaldavCarddavSyncSettingView.Companion.account = Account(accountName, type)
            sp.setAccountName(accountName)
            // addAccountExplicitly returns false when an account with this name and type already
            // exists. In that case protocol, url and port are not written again, but the account
            // settings are still initialised.
            if (manager.addAccountExplicitly(account, password, null)) {
                manager.setUserData(account, "protocol", protocol)
                manager.setUserData(account, "url", url)
                manager.setUserData(account, "port", port)
            }
            SyncAccountManager.initAccountSettings(viewController)
        } else {
            sp.setDomain(null)
            sp.setAccount(null)
            sp.setAccountName(null)
            Toast.makeText(viewController, "로그인 실패", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Companion fields outlive any one fragment instance, so the account, its name and a pending
     * removal survive when the screen is recreated.
     */
    companion object {
        private var accountName: String? = null
        private var account: Account? = null
        private var removeAccount: AccountManagerFuture<Boolean>? = null
    }
}
