/*
 * Shows a popup list of stored FIDO logins for the user to pick from, leaving out stored logins
 * that the server no longer reports. onInitialize loads the stored logins on an IO coroutine,
 * reduces them to distinct (userId, empId) pairs and asks the server about the first pair. success
 * and fail each record that pair's server aaIDs in aaidMap and then request the next pair, so the
 * lookups run one after another. After the last callback, updateUI filters the logins, groups them
 * by company and fills items on the main thread. A picked row is reported through the
 * ResultCallback, and the popup then closes.
 */
package com.cyvotec.gwoneui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView

import androidx.constraintlayout.widget.ConstraintLayout

import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.components.BaseFragment
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.helper.writeLog
import com.cyvotec.gwoneui.setting.LoginSettingAdapter
import com.cyvotec.gwoneui.setting.LoginSettingItem
import com.cyvotec.naonpasslib.fido.FidoLoginInfo
import com.cyvotec.naonpasslib.fido.NAAppPassManager
import com.cyvotec.naonpasslib.fido.gson.response.RespAuthenticator
import com.cyvotec.naonpasslib.fido.http.ResponseInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as its own listener for the close button and list rows, and as the callback for each server
 * authenticator lookup.
 */
class LoginMethodPopup : BaseFragment(), View.OnClickListener, AdapterView.OnItemClickListener, NAAppPassManager.NAAppPassAuthenticatorResult {

    lateinit var listView: ListView
    lateinit var closeButton: ImageView

    /**
     * Fixed pixel height of the list, six rows tall, set once in onInitialize.
     */
    private var listHeight = 0
    private var listener: ResultCallback? = null
    /**
     * Backing rows for settingAdapter; rows are only ever appended, and each batch is followed by
     * notifyDataSetChanged on the main thread.
     */
    private val items = ArrayList<LoginSettingItem>()
    lateinit var settingAdapter: LoginSettingAdapter

    /**
     * Distinct (userId, empId) pairs to query, read in order through currentIndex.
     */
    var requestList = listOf<Pair<String, String>>()
    val aaidMap = mutableMapOf<Pair<String, String>, List<String>>()
    /**
     * Once currentIndex reaches requestCount, the chain calls updateUI instead of sending another
     * request.
     */
    private var requestCount = 0
    private var currentIndex = 0
    /**
     * Only the most recently launched coroutine is kept here, so onDestroyView can cancel only
     * that one.
     */
    private var updateJob: Job? = null

    override fun onInitialize() {
        blockTouch()
        NAMainViewManager.getInstance().showProgressBar()
        closeButton.setOnClickListener(this)
        // The ID/password row always comes first and carries no fidoInfo, so picking it reports a
        // default FidoLoginInfo.
        addItem(
            type = 11
            , title = getParentString(R.string.fido_authenticator_id_pw)
            , imageResource = R.drawable.ico_login_id
        )

        settingAdapter = LoginSettingAdapter(context, items)
        settingAdapter.setClickListener(this)
        listView.adapter = settingAdapter
        listView.onItemClickListener = this

        // 아이템 6개 높이만큼 리스트 높이 고정
        listHeight = parentResources.getDimensionPixelSize(R.dimen.list_item_setting_normal_bio_height) * 6
        // The params object is changed in place, assigned back and a layout requested so that the
        // new height takes effect.
        listView.layoutParams.apply {
            height = listHeight
            listView.layoutParams = this
            listView.requestLayout()
        }

        updateJob = GlobalScope.launch(Dispatchers.IO) {
            val loginInfoList = NAMainViewManager.parantVC.passManager.getLoginInfoList(
                viewController,
                NAProperties.shared.gwDomain
            )
            // With no stored logins no server request is made, so only the ID/password row and
            // five filler rows are shown, and the progress bar is hidden here because updateUI
            // never runs.
            if(loginInfoList.isEmpty()) {
                withContext(Dispatchers.Main) {
                    addDummyItems()
                    settingAdapter.notifyDataSetChanged()
                    NAMainViewManager.getInstance().hideProgressBar()
                }
                return@launch
            }
            writeLog("loginInfoList\n$loginInfoList")

            requestList = loginInfoList.map { it.userId to it.empId }.toMutableSet().toMutableList() // 요청정보 리스트로 변환 후, 중복 제거
            writeLog("requestList\n$requestList")

            // Only the first pair is requested here; success or fail requests each following pair
            // until requestCount is reached.
            requestCount = requestList.size
            currentIndex = 0
            val (userId, empId) = requestList[currentIndex]

            withContext(Dispatchers.Main) {
                // The answer comes back through success or fail on this fragment.
                NAMainViewManager.parantVC.requestRegisteredAuthenticators(
                    userId = userId,
                    empId = empId,
                    listener = this@LoginMethodPopup
                )
            }
        }
    }

    /**
     * Hides the progress bar shown in onInitialize; item picks and the close button also leave
     * through this method.
     */
    override fun handleBackPressed() {
        NAMainViewManager.getInstance().hideProgressBar()
        super.handleBackPressed()
    }

    /**
     * Changing the index or the count moves where the success/fail chain reads requestList and
     * when it stops.
     */
    fun setCurrentIndex(index: Int) {
        currentIndex = index
    }

    fun getCurrentIndex(): Int {
        return currentIndex
    }

    fun setListener(listener: ResultCallback?) {
        this.listener = listener
    }

    fun setRequestCount(count: Int) {
        requestCount = count
        /*
        0. 로그인 팝업 오픈
        1. 로그인 된 uid 조회
        2. uid 목록 바탕으로 백그라운드에서 각각 aaid 요청 (전체 요청 종료시, ui 업데이트 및 프로그래스바 종료)
        3. 요청 결과 리스트를 시나리오에 따라 후가공
        4. uid 별 서버결과 aaid와 db 조회 결과 비교 (db 에는 있지만 서버응답에는 없는 aaid 인증장치만 추출)
        5. 추출된 인증장치 삭제
        6. 3 에 의해 차단된 'uid 별 aaid 서버 조회 결과'(아이디+비밀번호 계정 제외) 생성
        7. 사용자 인증장치와 함께 표시
         */
    }

    /**
     * aaidMap : 서버에서 응답받은 uid 별 aaid 리스트
     */
    fun updateUI() {
        writeLog("updateUI()")
        writeLog("serverAAIDMap = $aaidMap")

        // Reads the stored logins again and filters this fresh copy instead of reusing the list
        // from onInitialize.
        updateJob = GlobalScope.launch(Dispatchers.IO) {
            // 5. 추출된 인증장치 삭제
            val loginInfoList = NAMainViewManager.parantVC.passManager.getLoginInfoList(
                viewController,
                NAProperties.shared.gwDomain
            ).toMutableList()
            writeLog("loginInfoList\n$loginInfoList")

            val removalList = mutableListOf<FidoLoginInfo>()
            // A pair with no entry in aaidMap adds nothing here, so all of its stored logins stay
            // visible.
            aaidMap.forEach { (first, second) ->
                // first - uid, empId pair / second - 서버에서 응답받은 aaid 리스트

                // 3. 단말에 등록된 aaid 와 서버에서 응답받은 aaid 중 없는 단말 aaid 만 추출하여 6에서 필터링 조건 값으로 활용
                val removeTarget = mutableListOf<FidoLoginInfo>()
                loginInfoList.forEach {
                    if (it.userId == first.first
                        && it.empId == first.second
                        && !second.contains(it.aaID)) {
                        removeTarget.add(it)
                    }
                }
                removalList.addAll(removeTarget)
            }

            // Logins are removed only from this local list used for display; removeAll matches
            // entries by equals.
            loginInfoList.removeAll(removalList)

            val itemMap = mutableMapOf<Pair<String, String>, List<FidoLoginInfo>>() // 아이디 + 비밀번호 + 인증장치 표시용 리스트

            // Distinct (cmpId, cmpName) pairs, ordered by cmpName through comparator key 2.
            val companies = loginInfoList.map{ it.cmpId to it.cmpName}
                .distinct().sortedWith(FidoInfoComparator(2))

            companies.forEach {
                val (first, second) = it
                // Both sorts are stable, so each group ends up ordered by userId, with aaID order
                // kept among logins that share a userId; for example (userId, aaID) entries (b,x),
                // (a,y), (a,x) become (a,x), (a,y), (b,x).
                val cmpIdGroup = loginInfoList.filter {item ->
                    item.cmpId == first
                }.sortedWith(FidoInfoComparator(0))
                    .sortedWith(FidoInfoComparator(1))
                // mutableMapOf keeps insertion order, so the groups are drawn in cmpName order.
                itemMap[first to second] = cmpIdGroup
            }

            writeLog("itemMap = $itemMap")

            // ui update
            withContext(Dispatchers.Main) {
                // Group rows are appended after the ID/password row, then filler rows bring the
                // total up to six if it is lower.
                addItemsFromMap(itemMap)
                addDummyItems()
                settingAdapter.notifyDataSetChanged()
                NAMainViewManager.getInstance().hideProgressBar()
            }
        }
    }

    private fun addItemsFromMap(itemMap : MutableMap<Pair<String, String>, List<FidoLoginInfo>>) {
        itemMap.forEach{ (uidEmpId, loginInfoList) ->
            val (_, grpName) = uidEmpId
            var groupName = grpName

                // An empty company name falls back to the first login's gwDomain, or stays empty;
                // each group holds at least one login because the companies come from the same
                // list.
                if (grpName.isEmpty()) {
                    groupName = if(loginInfoList.first().gwDomain.isNotEmpty())
                        loginInfoList.first().gwDomain
                    else
                        ""
                }

                // Type 10 rows act as group headers, and onItemClick ignores them because it
                // reacts only to type 11.
                addItem(
                    type = 10
                    , title = groupName
                    , imageResource = 0
                )

                loginInfoList.forEach {
                    // Any aaID not listed gets the same icon as the ID/password row.
                    val imageResource =
                        when(it.aaID) {
                            "0000#0002" -> R.drawable.ico_login_finger
                            "0000#0004" -> R.drawable.ico_login_pin
                            "0000#0008" -> R.drawable.ico_login_pattern
                            else -> R.drawable.ico_login_id
                        }

                    // Each login row carries its FidoLoginInfo so that onItemClick can hand it
                    // back.
                    addItem(
                        type = 11
                        , title = it.userId
                        , imageResource = imageResource
                        , fidoInfo = it
                    )
                }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.content_login_popup, container, false)

        view.apply {
            val root = this.findViewById<ConstraintLayout>(R.id.login_popup_root)
            closeButton = this.findViewById(R.id.login_popup_close)
            listView = this.findViewById(R.id.login_popup_listview)
        }

        return view
    }

    override fun onDestroyView() {
        // Cancels the most recent load or update coroutine when the view goes away.
        updateJob?.cancel()
        super.onDestroyView()
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        writeLog("onItemClick() position = $position")
        parent?.adapter?.let {
            // Only type 11 rows (the ID/password row and the login rows) report a result; header
            // and filler rows do nothing.
            if (it.getItemViewType(position) == 11){
                writeLog("인증장치 클릭 !!")
                val item = it.getItem(position) as LoginSettingItem
                if (listener != null) {
                    // The callback gets the login under the key "loginInfo"; the ID/password row,
                    // having no fidoInfo, yields a newly constructed FidoLoginInfo.
                    listener?.onResult(mapOf("loginInfo" to (item.fidoInfo ?: FidoLoginInfo())))
                }
                handleBackPressed()
            }
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.login_popup_close -> {
                // Closing reports onClosed rather than onResult before leaving.
                listener?.onClosed()
                handleBackPressed()
            }
        }
    }

    override fun success(
        resultCode: String,
        authenticator: List<RespAuthenticator>,
        serverAAID: List<String>
    ) {
        writeLog("success() ---")
        // A callback that arrives after the view is gone is dropped, which also ends the request
        // chain.
        if (view == null) return
        writeLog("resultCode = $resultCode, authenticator = $authenticator, serverAAID = $serverAAID")

        // currentIndex still points at the pair just requested, so the result is filed under that
        // pair.
        val (uid, empId) = requestList[currentIndex]
        aaidMap[uid to empId] = serverAAID
        // The index advances before the bound check, so requestCount callbacks in total trigger
        // updateUI() exactly once.
        currentIndex++

        if (currentIndex >= requestCount) {
            updateUI()
        } else {
            // Requests the next pair; its answer comes back into success or fail again.
            val (userId, userEmpId) = requestList[currentIndex]
            NAMainViewManager.parantVC.requestRegisteredAuthenticators(
                userId = userId
                , empId = userEmpId
                , listener = this@LoginMethodPopup
            )
        }
    }

    override fun fail(resultCode: String, responseInfo: ResponseInfo) {
        writeLog("fail() ---")
        if (view == null) return
        val (uid, empId) = requestList[currentIndex]
        // A failed lookup is stored as an empty list, so updateUI() drops every stored
        // authenticator for this account.
        aaidMap[uid to empId] = listOf()
        currentIndex++

        if (currentIndex >= requestCount) {
            // A failure moves the chain on just like a success, so one failed account does not
            // stop the remaining lookups.
            updateUI()
        } else {
            val (userId, userEmpId) = requestList[currentIndex]
            NAMainViewManager.parantVC.requestRegisteredAuthenticators(
                userId = userId
                , empId = userEmpId
                , listener = this@LoginMethodPopup
            )
        }
    }

    /**
     * 아이템이 6개 미만이면 더미 아이템을 추가
     */
    private fun addDummyItems() {
        writeLog("addDummyItem()")
        val baseSize = 6
        if (items.size < baseSize) {
            writeLog("${baseSize - items.size} 더미 생성")
            // The range end is computed once before the loop, so adding items does not shorten it;
            // for example, 4 existing rows get 2 type 13 filler rows.
            for (i in 0 until (baseSize - items.size)) {
                val item = LoginSettingItem()
                item.type = 13
                items.add(item)
            }
        }
    }

    /**
     * Rows start unselected; fidoInfo stays null for the ID/password row and the header rows.
     */
    private fun addItem(type: Int, title: String, imageResource: Int, fidoInfo: FidoLoginInfo? = null) {
        val item = LoginSettingItem()
        item.title = title
        item.type = type
        item.selected = false
        item.imageResource = imageResource
        item.fidoInfo = fidoInfo
        items.add(item)
    }
}
