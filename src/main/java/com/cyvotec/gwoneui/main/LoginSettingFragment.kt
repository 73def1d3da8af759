/*
 * Runs the login settings screen, where the user edits the gateway address, picks a plain or
 * secure connection with an optional port, chooses a language and opens app management.
 * onCreateView binds every lateinit view, so it must run before onInitialize, which loads stored
 * values from NAProperties.shared and then attaches the listeners. Changing the address or the
 * connection type sends a language-list request to the URL from buildUrl(). A successful reply for
 * the current domain sets canSave and shows a language, while an error clears both. The fields
 * domain, sslEnabled, sslPort, languageCode and canSave carry the edits until saveSettings copies
 * them back to NAProperties.shared.
 */
package com.cyvotec.gwoneui.main

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.cyvotec.framework.FrameworkUtils
import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.components.BaseFragment
import com.cyvotec.gwoneui.components.CEditText
import com.cyvotec.gwoneui.components.NANavigationBar
import com.cyvotec.gwoneui.components.PositionListener
import com.cyvotec.gwoneui.components.ToolbarBadge
import com.cyvotec.gwoneui.datastore.DispStatus
import com.cyvotec.gwoneui.datastore.NADataStore
import com.cyvotec.gwoneui.datastore.NALanguage
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.datastore.NATransition
import com.cyvotec.gwoneui.dialog.DialogListener
import com.cyvotec.gwoneui.dialog.LanguageSelectDialog
import com.cyvotec.gwoneui.helper.writeLog
import com.cyvotec.gwoneui.http.ServerResponseInfo
import com.cyvotec.gwoneui.http.ResultListenerAdapter
import com.cyvotec.gwoneui.http.ServerApi
import com.cyvotec.gwoneui.setting.AppManageSettingFragment
import kr.co.cyvotec.util.DisplayUtil

/**
 * Acts as its own navigation-bar listener (PositionListener), row click handler (OnClickListener)
 * and receiver of the language dialog's result (DialogListener).
 */
class LoginSettingFragment : BaseFragment(), PositionListener , View.OnClickListener, DialogListener {
    private lateinit var navigationBar: NANavigationBar
    private lateinit var addressEdit : CEditText
    private lateinit var generalPortRadio: Button
    private lateinit var securePortRadio: Button
    private lateinit var securePortEdit: EditText
    private lateinit var languageRoot: LinearLayout
    private lateinit var languageText: TextView
    private lateinit var languageIcon: ImageView
    private lateinit var addressTextView: TextView
    private lateinit var generalPortTextView: TextView
    private lateinit var securePortTextView: TextView
    private lateinit var securePortSubTextView: TextView
    private lateinit var languageTextView: TextView


    private lateinit var managementRoot: LinearLayout
    private lateinit var managementTextView : TextView
    private lateinit var managementSubText : TextView

    /**
     * Holds the address that the newest language request was made for, or the stored address.
     * languageListener compares replies against it to drop stale ones.
     */
    var domain : String = ""
    /**
     * Mirrors which connection radio is selected and decides between https and http in buildUrl.
     */
    private var sslEnabled = false
    /**
     * Starts as the current language's code and changes only when a language is picked in the
     * dialog; saveSettings falls back to the first language when it is empty.
     */
    private var languageCode: String = ""
    /**
     * Holds the port text; buildUrl appends it only for secure connections and only when it is not
     * "443".
     */
    private var sslPort : String = ""
    /**
     * Becomes true after a successful language list for the current domain, or at start-up when
     * the stored settings are already complete. It is cleared whenever the domain or connection
     * type changes, so saving waits for a fresh reply.
     */
    private var canSave = false

    companion object {
        /**
         * Builds the argument bundle with the same viewTag, status and transition keys that
         * onClick uses when it opens AppManageSettingFragment.
         */
        fun newInstance(transition : NATransition) : LoginSettingFragment {

            val data = Bundle()
            data.putString("viewTag", "NALoginSettingView")
            val status = DispStatus.loginSetting
            data.putString("status", status.name)
            data.putString("transition", transition.name)


            val transaction = LoginSettingFragment()
            transaction.arguments = data
            return transaction
        }
    }


    override fun onInitialize() {
        blockTouch()
        val padding8 = FrameworkUtils.dpToPx(viewController, 8)
        val padding22 = FrameworkUtils.dpToPx(viewController, 22)
        val activity: Activity = viewController
        val displayUtil = DisplayUtil()
        val metrics: DisplayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)


        Log.d("DisplayUtil", "metrics.density : " + metrics.density)
        Log.d("DisplayUtil", "metrics.densityDpi : " + metrics.densityDpi)
        Log.d("DisplayUtil", "metrics.widthPixels : " + metrics.widthPixels)
        Log.d("DisplayUtil", "metrics.heightPixels : " + metrics.heightPixels)
        Log.d("DisplayUtil", "metrics.xdpi : " + metrics.xdpi)
        Log.d("DisplayUtil", "metrics.ydpi : " + metrics.ydpi)

        // Starts at the 14dp dimension and is overridden only for an exact densityDpi match. A
        // device reporting DENSITY_XXHIGH gets the 18dp dimension, and a density missing from the
        // when, such as 420 dpi, keeps 14dp.
        var textSize = activity.resources.getDimension(R.dimen.txtsize_14dp )
        var textSize_Large = activity.resources.getDimension(R.dimen.txtsize_14dp )
        when (metrics.densityDpi)
        {
            DisplayMetrics.DENSITY_LOW      ->
            {
                Log.d("DisplayUtil", "DisplayMetrics.DENSITY_LOW : " + metrics.densityDpi )
            }
            DisplayMetrics.DENSITY_MEDIUM   ->
            {
                Log.d("DisplayUtil", "DisplayMetrics.DENSITY_MEDIUM : " + metrics.densityDpi )
                textSize = activity.resources.getDimension(R.dimen.txtsize_20dp)
                textSize_Large = activity.resources.getDimension(R.dimen.txtsize_20dp)
            }
            DisplayMetrics.DENSITY_TV       ->
            {
                Log.d("DisplayUtil", "DisplayMetrics.DENSITY_TV : " + metrics.densityDpi )
                textSize = activity.resources.getDimension(R.dimen.txtsize_18dp)
                textSize_Large = activity.resources.getDimension(R.dimen.txtsize_18dp)
            }
            DisplayMetrics.DENSITY_HIGH     ->
            {
                Log.d("DisplayUtil", "DisplayMetrics.DENSITY_HIGH : " + metrics.densityDpi )
                textSize = activity.resources.getDimension(R.dimen.txtsize_14dp)
                textSize_Large = activity.resources.getDimension(R.dimen.txtsize_14dp)
            }
            DisplayMetrics.DENSITY_XHIGH ->
            {
                Log.d("DisplayUtil", "DisplayMetrics.DENSITY_HIGH : " + metrics.densityDpi )
                textSize = activity.resources.getDimension(R.dimen.txtsize_16dp)
                textSize_Large = activity.resources.getDimension(R.dimen.txtsize_16dp)
            }
            DisplayMetrics.DENSITY_XXHIGH ->
            {
                Log.d("DisplayUtil", "DisplayMetrics.DENSITY_XXHIGH : " + metrics.densityDpi )
                textSize = activity.resources.getDimension(R.dimen.txtsize_18dp)
                textSize_Large = activity.resources.getDimension(R.dimen.txtsize_18dp)
            }
        }

        // getDimension already returns pixels, so the size is applied with COMPLEX_UNIT_PX to
        // avoid scaling it a second time.
        displayUtil.textSize = textSize
        addressEdit.setInnerPadding(padding8,0,padding22,0)
        addressEdit.editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayUtil.textSize)
        // Uses the email-address variation with suggestions turned off, so host names are typed
        // without autocorrect changing them.
        addressEdit.editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS

        securePortEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayUtil.textSize)


        navigationBar.setTitle(getParentString(R.string.login_setting_title))

        val left = ToolbarBadge("", R.drawable.icon_back, 0, 0)
        navigationBar.leftIconProvider = left

        // The right badge has no icon and shows text instead; onPositionChanged treats index 1
        // from this bar as the save action.
        val right = ToolbarBadge("", 0, 0, 0)
        navigationBar.rightIconProvider = right
        navigationBar.listener = this
        navigationBar.setRightTextVisibility(View.VISIBLE)
        navigationBar.invalidate()


        addressTextView.setText(R.string.login_setting_address_title)
        generalPortTextView.setText(R.string.login_setting_general_port_title)
        securePortTextView.setText(R.string.login_setting_security_port_title)
        languageTextView.setText(R.string.login_setting_languege_title)

        securePortSubTextView.setText(R.string.login_setting_security_port_subtitle)
        securePortSubTextView.visibility = View.VISIBLE

        //managment
        managementTextView.setText(R.string.app_manage_setting_title)
        managementSubText.setText("")




        // Radio selection, port-row visibility and sslEnabled are set together here from the
        // stored sslSupport. The radio branches of onClick change the same group together.
        val prop: NAProperties = NAProperties.shared
        if(prop.sslSupport == true)
        {
            generalPortRadio.isSelected = false
            securePortRadio.isSelected = true
            securePortSubTextView.visibility = View.VISIBLE
            securePortEdit.visibility = View.VISIBLE
            sslEnabled = true
        }
        else
        {
            generalPortRadio.isSelected = true
            securePortRadio.isSelected = false
            securePortSubTextView.visibility = View.GONE
            securePortEdit.visibility = View.GONE
            sslEnabled = false
        }
        // The stored port is written before portWatcher is attached, so loading it does not run
        // the watcher.
        securePortEdit.setText(NAProperties.shared.sslPort)
        sslPort = NAProperties.shared.sslPort




        languageText.setText(NAProperties.shared.currLanguage.name)
        languageCode = NAProperties.shared.currLanguage.code
        languageRoot.setOnClickListener(this)
        generalPortRadio.setOnClickListener(this)
        securePortRadio.setOnClickListener(this)
        languageText.setOnClickListener(this)


        //management
        managementRoot.setOnClickListener(this)
        managementTextView.setOnClickListener(this)

        // The address is filled before addressWatcher is attached, so opening the screen does not
        // send a language request.
        addressEdit.setText(NAProperties.shared.gwDomain)
        domain = NAProperties.shared.gwDomain
        addressEdit.editText.addTextChangedListener(addressWatcher)

        securePortEdit.addTextChangedListener(portWatcher)

        // Allows saving without a new request when the stored domain is valid, a language list is
        // already held, and the current language has a code.
        val langList = NADataStore.shared.languageList
        if (FrameworkUtils.isValid(domain) && langList.isNotEmpty() && NAProperties.shared.currLanguage.code.length > 0) {
            canSave = true
        }
    }

    /**
     * Runs on each edit of the address. Empty text clears the language and blocks saving, and text
     * equal to the current domain or "my.na" is ignored. Any other text becomes the new domain,
     * blocks saving, and sends a request if it is valid. Typing "ab" after "a" therefore sends a
     * separate request for "ab".
     */
    private var addressWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {

        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            writeLog(31,  "onTextChanged " + s)
            val domain = s?.toString()
            if (domain.isNullOrEmpty()) {
                onLanguageListError()

            } else if (domain == this@LoginSettingFragment.domain || domain == "my.na") {

            } else {
                // domain is updated first because buildUrl reads this.domain when it builds the
                // request URL.
                this@LoginSettingFragment.domain = domain
                this@LoginSettingFragment.canSave = false
                if (FrameworkUtils.isValid(domain)) {

                    // The listener captures the domain as it was when the request was sent, so a
                    // reply can be matched to the text that caused it.
                    ServerApi.getInstance().requestLanguageList(this@LoginSettingFragment.domain, buildUrl(), languageListener(this@LoginSettingFragment.domain))
                }
            }

        }
    }

    private var portWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {

        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        // An empty field stores "443" in sslPort while the field itself stays empty. Text that is
        // not a number maps to Int.MAX_VALUE. Any value above 65535 resets the field to the stored
        // port and returns without changing sslPort; for example, "70000" is reset to the stored
        // value. The reset's setText runs this watcher again with that value.
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            writeLog(31,  "onTextChanged")
            var value: String = s.toString()

            if (value.isEmpty()) {
                value = "443"

            } else {
                val port: Int = value.toIntOrNull() ?: Int.MAX_VALUE
                if (port > 65535) {
                    val defaultPort = NAProperties.shared.sslPort
                    securePortEdit.setText(defaultPort)
                    securePortEdit.setSelection(defaultPort.length)
                    return
                }
            }
            sslPort = value
        }
    }

    fun buildUrl(): String {
        val sb = StringBuilder()
        val protocol = if (this.sslEnabled) "https" else "http"
        sb.append(protocol).append("://").append(this.domain)
        if (this.sslEnabled && sslPort.length > 0 && "443" != sslPort) {
            sb.append(":").append(sslPort)
        }
        return sb.toString()
    }

    /**
     * A success counts only if requestDomain still equals domain, so a late reply for earlier text
     * cannot set canSave. An error is applied whichever domain it was for.
     */
    private fun languageListener(requestDomain: String) = object: ResultListenerAdapter() {
        override fun onSuccess(responseInfo: ServerResponseInfo) {
            if (requestDomain == domain) {
                onLanguageListSuccess()
            }
        }

        override fun onError(responseInfo: ServerResponseInfo) {
            onLanguageListError()
        }
    }

    /**
     * Shows the current language if the freshly held list contains its code, otherwise the first
     * entry. showLanguage ignores null, and languageCode is left unchanged.
     */
    fun onLanguageListSuccess() {
        writeLog(31, "successLanguageList()")
        canSave = true
        val langCode = NAProperties.shared.currLanguage.code
        val lang = NADataStore.shared.findLangauge(langCode)
        if (lang != null) {
            showLanguage(lang)
        } else {
            showLanguage(NADataStore.shared.findLangauge(0))
        }
    }


    /**
     * An empty languageText also disables the language picker, because onClick returns early when
     * that text is empty.
     */
    fun onLanguageListError() {
        canSave = false
        writeLog(31, "errorLanguageList()")
        languageText.setText("")
    }


    /**
     * Writes the pending edits to NAProperties.shared. The language is found by languageCode,
     * falling back to the first listed language and then to a new NALanguage(), so currLanguage is
     * always set to some language.
     */
    fun saveSettings() {
        NAProperties.shared.gwDomain = domain
        NAProperties.shared.sslPort = sslPort

        NAProperties.shared.sslSupport = sslEnabled

        var lang: NALanguage = if (languageCode.length == 0) {
            NADataStore.shared.findLangauge(0) ?: NALanguage()
        } else {
            NADataStore.shared.findLangauge(languageCode) ?: NADataStore.shared.findLangauge(0) ?: NALanguage()
        }
        NAProperties.shared.currLanguage = lang
    }

    /**
     * Index 0 hides the keyboard before going back. Index 1 asks for confirmation with
     * LogoutRunnable(this) as the action only when a language reply has allowed saving and the
     * domain is valid. Otherwise it shows an input-error dialog that has no action.
     */
    override fun onPositionChanged(selectedIndex: Int) {
        writeLog(31,  "didSelectNavigationBarItem selectedIndex = " + selectedIndex)
        when (selectedIndex) {
            0 -> {
                hideKeyboard()
                handleBackPressed()
            }
            1 -> {
                if (canSave && FrameworkUtils.isValid(domain)) {
                    viewController.showDialog(getParentString(R.string.Information), getParentString(R.string.login_info_setting_save_info), LogoutRunnable(this), false)
                } else {
                    viewController.showDialog(getParentString(R.string.Information), getParentString(R.string.login_info_setting_save_input_error), null , false)
                }

            }
        }
    }

    /**
     * The address is read from the field on every click, but only the two radio branches use it.
     */
    override fun onClick(v: View) {
        writeLog(31,  "onClick")

        val inputDomain = addressEdit.text.toString()
        writeLog(31,  "inputDomain = " + inputDomain)
        when (v) {
            // Switching the connection type changes the protocol, and for secure connections the
            // port, in buildUrl. A non-empty valid address is therefore re-requested and saving
            // stays blocked until the reply.
            generalPortRadio -> {
                sslEnabled = false
                generalPortRadio.isSelected = true
                securePortRadio.isSelected = false
                securePortSubTextView.visibility = View.GONE
                securePortEdit.visibility = View.GONE
                if (inputDomain.length > 0 && FrameworkUtils.isValid(inputDomain)) {
                    domain = inputDomain
                    canSave = false
                    ServerApi.getInstance().requestLanguageList(inputDomain, buildUrl(), languageListener(inputDomain))
                }
            }
            securePortRadio -> {
                sslEnabled = true
                generalPortRadio.isSelected = false
                securePortRadio.isSelected = true
                securePortSubTextView.visibility = View.VISIBLE
                securePortEdit.visibility = View.VISIBLE
                if (inputDomain.length > 0 && FrameworkUtils.isValid(inputDomain)) {
                    domain = inputDomain
                    canSave = false
                    ServerApi.getInstance().requestLanguageList(inputDomain, buildUrl(), languageListener(inputDomain))
                }
            }

            // Opens the picker only once a language name is shown, which happens after a list has
            // loaded. The choice comes back through onDialogAction with action 5.
            languageRoot, languageIcon, languageText -> {

                if ((languageText.text ?: "").length <= 0){ return }
                LanguageSelectDialog(context, this)
            }

            // Opens app management with a left-to-right transition, using the same argument keys
            // as newInstance.
            managementRoot, managementTextView -> {
                val data = Bundle()
                data.putString("viewTag", "NAAppManageSettingView")
                val status = DispStatus.mainTab_Settings_AppManage
                data.putString("status", status.name)
                data.putString("transition", NATransition.leftToRight.name)


                val transaction = AppManageSettingFragment()
                transaction.arguments = data
                addFragment(transaction)
            }
        }
    }


    /**
     * Only action 5 is handled, and only when obj is an NALanguage. The code is kept for
     * saveSettings and the name is shown at once.
     */
    override fun onDialogAction(action: Int, obj: Any?) {
        when (action) {
            5 -> {
                val lang: NALanguage? = obj as? NALanguage
                if (lang != null) {
                    languageCode = lang.code
                    showLanguage(lang)
                }
            }
        }
    }

    fun showLanguage(lang: NALanguage?) {
        if (lang == null) {
            return
        }
        languageText.setText(lang.name)
    }


    /**
     * Each row is an include that reuses child IDs such as item_setting_title, so every child is
     * looked up inside its own include root rather than the whole view.
     */
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.content_login_setting, container, false)
        navigationBar = view.findViewById<NANavigationBar>(R.id.login_setting_navigation_bar)

        val addressInclude : View  = view.findViewById<View>(R.id.login_setting_address_include)
        addressTextView = addressInclude.findViewById<TextView>(R.id.item_setting_title)
        addressEdit  = addressInclude.findViewById<CEditText>(R.id.item_setting_edittext)

        val connectInclude : View  = view.findViewById<View>(R.id.login_setting_connect_include)
        generalPortTextView = connectInclude.findViewById<TextView>(R.id.item_setting_title)
        generalPortRadio = connectInclude.findViewById<Button>(R.id.btn_radio)


        val portInclude : View  = view.findViewById<View>(R.id.login_setting_port_include)
        securePortTextView = portInclude.findViewById<TextView>(R.id.item_setting_title)
        securePortSubTextView = portInclude.findViewById<TextView>(R.id.item_setting_sub_value)
        securePortRadio =  portInclude.findViewById<Button>(R.id.btn_radio)
        securePortEdit = portInclude.findViewById<EditText>(R.id.edittext)


        languageRoot = view.findViewById<LinearLayout>(R.id.login_setting_languege_root)
        val languageInclude: View  = view.findViewById<View>(R.id.login_setting_languege_include)
        languageTextView = languageInclude.findViewById<TextView>(R.id.item_setting_title)
        languageText = languageInclude.findViewById<TextView>(R.id.item_setting_value)
        languageIcon = languageInclude.findViewById<ImageView>(R.id.item_setting_navi)


        managementRoot = view.findViewById<LinearLayout>(R.id.login_setting_management_root)
        val managementInclude: View  = view.findViewById<View>(R.id.login_setting_management_include)
        managementTextView = managementInclude.findViewById<TextView>(R.id.item_setting_title)
        managementSubText = managementInclude.findViewById<TextView>(R.id.item_setting_value)


        return view
    }


    override fun onDestroyView() {
        super.onDestroyView()

    }


}
