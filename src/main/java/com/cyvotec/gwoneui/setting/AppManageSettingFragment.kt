/*
 * Builds and drives the app-management settings list: cache clearing, a developer mode and
 * log-writing options. onInitialize wires the navigation bar and a SettingAdapter over
 * settingItems, and refreshSettingItems rebuilds that list from NAProperties.shared after every
 * change. Clicks arrive through onClick, matched by the view's Int tag, and onItemClick, matched
 * by the item's tag. Each handler updates NAProperties and then rebuilds the list. Sharing a log
 * copies the current log file to a timestamped copy and sends it through a chooser. Clearing the
 * cache deletes cache directories and cookies, and CookieClearCallback logs out when the cookie
 * removal finishes.
 */
package com.cyvotec.gwoneui.setting

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast

import com.google.firebase.iid.FirebaseInstanceId
import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.components.BaseFragment
import com.cyvotec.gwoneui.components.NANavigationBar
import com.cyvotec.gwoneui.components.PositionListener
import com.cyvotec.gwoneui.components.ToolbarBadge
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.DispStatus
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.datastore.NATransition
import com.cyvotec.gwoneui.datastore.SettingItemType
import com.cyvotec.gwoneui.dialog.ThemedAlertBuilder
import com.cyvotec.gwoneui.helper.getLogKinds
import com.cyvotec.gwoneui.helper.writeLog
import kr.co.cyvotec.util.CommonUtil

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar

class AppManageSettingFragment: BaseFragment(), PositionListener, View.OnClickListener, AdapterView.OnItemClickListener {

	lateinit var navigationBar: NANavigationBar
	lateinit var listView: ListView
	lateinit var settingAdapter: SettingAdapter
	/**
	 * The list is mutated in place and followed by notifyDataSetChanged, so the instance passed to
	 * SettingAdapter stays the one being shown.
	 */
	private val settingItems = arrayListOf<SettingItem>()

	/**
	 * Tracks consecutive taps on the disabled developer-mode row; a lastTapTime of 0 means no run
	 * of taps is in progress.
	 */
	private var devTapCount = 0
	private var lastTapTime: Long = 0

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?):

		View? {
		val rootView = inflater.inflate(R.layout.content_setting_list, container, false)

		navigationBar = rootView.findViewById(R.id.setting_navigation_bar)
		listView = rootView.findViewById(R.id.setting_listview)

		return rootView
	}

	/**
	 * Uses the lateinit views set in onCreateView, and must assign settingAdapter before
	 * refreshSettingItems calls notifyDataSetChanged on it.
	 */
	override fun onInitialize() {
		blockTouch()

		navigationBar.setTitle(getParentString(R.string.app_manage_setting_title))
		navigationBar.leftIconProvider = ToolbarBadge("", R.drawable.icon_back, 0, 0)
		navigationBar.rightIconProvider = ToolbarBadge()
		navigationBar.listener = this
		navigationBar.invalidate()

		settingAdapter = SettingAdapter(context, settingItems)
		settingAdapter.setClickListener(this)
		listView.adapter = settingAdapter
		listView.setOnItemClickListener(this)

		refreshSettingItems()
	}

	/**
	 * The developer row is a checkbox only in dev mode; otherwise it is a plain row whose repeated
	 * taps enable dev mode. The log rows appear only while logWriteMode is on.
	 */
	fun refreshSettingItems() {
		val isDevMode = NAProperties.shared.isDevMode
		val isWriteMode = NAProperties.shared.logWriteMode
		settingItems.clear()
		settingItems.add(SettingItem(R.id.app_manage_setting_cashe, SettingItemType.normalSingleText, 0, null, getParentString(R.string.Config_ClearCashe), null, null))
		if(isDevMode) {
			settingItems.add(SettingItem(R.id.app_manage_setting_develop_mode, SettingItemType.btnCheckbox, 0, null, getParentString(R.string.Config_DevMode), null, null, isWriteMode))
		}else {
			settingItems.add(SettingItem(R.id.app_manage_setting_develop_mode_disable, SettingItemType.default_, 0, null, getParentString(R.string.Config_DevMode), null, null, false))
		}

		if(isWriteMode) {
			// 로그 파일이름 접두어 입력창
			settingItems.add(SettingItem(R.id.app_manage_setting_file_prefix, SettingItemType.textField, 0, null, getParentString(R.string.devmode_log_file_prefix), NAProperties.shared.logfilePrefixName, null, false, null, filePrefixWatcher))

			// 로그 파일 저장 종류
			val logKind = NAProperties.shared.logWriteKind
			// logWriteKind is a bit mask of five log kinds, and 31 (0x1f) means all five bits are
			// set. The last argument, 0 to 5, becomes selectedData, which onClick uses as an index
			// into getLogKinds().
			settingItems.add(SettingItem(R.id.app_manage_setting_log_all, SettingItemType.btnCheckbox, 0, null, getParentString(R.string.devmode_log_all), null, null, logKind == 31, 0))

			// The individual rows are hidden when every kind is on; a mask of 0x05 shows the
			// openapi and push rows checked and the other three unchecked.
			if(logKind != 0x1f) {
				settingItems.add(SettingItem(R.id.app_manage_setting_log_openapi, SettingItemType.btnCheckbox, 0, null, getParentString(R.string.devmode_log_openapi), null, null, (logKind and 0x01) > 0, 1))
				settingItems.add(SettingItem(R.id.app_manage_setting_log_login, SettingItemType.btnCheckbox, 0, null, getParentString(R.string.devmode_log_login), null, null, (logKind and 0x02) > 0, 2))
				settingItems.add(SettingItem(R.id.app_manage_setting_log_push, SettingItemType.btnCheckbox, 0, null, getParentString(R.string.devmode_log_push), null, null, (logKind and 0x04) > 0, 3))
				settingItems.add(SettingItem(R.id.app_manage_setting_log_webview, SettingItemType.btnCheckbox, 0, null, getParentString(R.string.devmode_log_webview), null, null, (logKind and 0x08) > 0, 4))
				settingItems.add(SettingItem(R.id.app_manage_setting_log_console, SettingItemType.btnCheckbox, 0, null, getParentString(R.string.devmode_log_console), null, null, (logKind and 0x10) > 0, 5))
			}

			// 로그 파일 공유 화면
			settingItems.add(SettingItem(R.id.app_manage_setting_log_show, SettingItemType.normalSingleText, 0, null, getParentString(R.string.devmode_log_share), getParentString(R.string.devmode_log_go_show), null))
			// 로그 파일 공유
			settingItems.add(SettingItem(R.id.app_manage_setting_log_share, SettingItemType.normalSingleText, 0, null, "", getParentString(R.string.devmode_log_go_share), null))
			// 푸시 토큰 공유
			settingItems.add(SettingItem(R.id.app_manage_setting_token_share, SettingItemType.normalSingleText, 0, null, getParentString(R.string.devmode_push_token_title), getParentString(R.string.devmode_log_go_share), null))
			// 로그 파일 저장 경로
			settingItems.add(SettingItem(R.id.app_manage_setting_log_file_path, SettingItemType.default_, 0, null, getParentString(R.string.devmode_log_file_path), ConstDefine.downloadRoot, null))

		}

		settingAdapter.notifyDataSetChanged()
	}

	override fun onPositionChanged(position: Int) {
		hideKeyboard()
		viewController.onBackPressed()
	}

	/**
	 * A tag that is null or not an Int is ignored.
	 */
	override fun onClick(v: View?) {
		(v?.tag as? Int)?.let {
			when(it) {
				R.id.app_manage_setting_cashe -> showClearCacheDialog()
				R.id.app_manage_setting_develop_mode -> {
					val item = settingItems.find { item -> item.tag == R.id.app_manage_setting_develop_mode }
					item?.let {
						it.checked = !it.checked
						// Both flags take the same value, so unchecking drops back to the non-dev
						// row that has to be tapped again to re-enable.
						NAProperties.shared.logWriteMode = it.checked
						NAProperties.shared.isDevMode = it.checked
						refreshSettingItems()

					}
				}

				R.id.app_manage_setting_log_all -> {
					val item = settingItems.find { item -> item.tag == R.id.app_manage_setting_log_all }
					item?.let {
						it.checked = !it.checked
						// The "all" row sets or clears every bit at once rather than toggling
						// single bits.
						NAProperties.shared.logWriteKind = if(it.checked) 0x1f else 0
						refreshSettingItems()
						settingAdapter.notifyDataSetChanged()
					}
				}

				R.id.app_manage_setting_log_openapi, R.id.app_manage_setting_log_login, R.id.app_manage_setting_log_push, R.id.app_manage_setting_log_webview, R.id.app_manage_setting_log_console -> {
					val item = settingItems.find { item -> item.tag == it }
					item?.let {
						val allCheck = NAProperties.shared.logWriteKind
						// xor toggles only the bits of this row's kind; for example, a mask of
						// 0x05 xor 0x04 gives 0x01. If the result reaches 0x1f, the rebuild
						// replaces the five rows with the checked "all" row.
						val value = getLogKinds()[(it.selectedData as Int)]

						it.checked = !it.checked
						NAProperties.shared.logWriteKind = allCheck xor value
						refreshSettingItems()
						settingAdapter.notifyDataSetChanged()
					}
				}

				// Opens LogShareSettingFragment with the same viewTag/status/transition bundle
				// keys that newInstance uses.
				R.id.app_manage_setting_log_show -> {
					val bundle = Bundle()
					bundle.putString("viewTag", "NALogShareSettingView")
					bundle.putString("status", DispStatus.mainTab_Settings_AppManage_LogShare.name)
					bundle.putString("transition", NATransition.leftToRight.name)
					val fragment = LogShareSettingFragment()
					fragment.arguments = bundle
					addFragment(fragment)
				}

				R.id.app_manage_setting_log_share -> {
					try {
						val prefix = NAProperties.shared.logfilePrefixName
						// A prefix of "test" gives test_mobile_log_android.txt; with no prefix the
						// name is mobile_log_android.txt.
						val logFileName = if (prefix != "") prefix + "_mobile_log_android.txt" else "mobile_log_android.txt"
						val file = File(ConstDefine.downloadRoot, logFileName)
						if (file.exists()) {

							//	첨부파일 이름 작성하기
							val sdf = SimpleDateFormat("yyyyMMdd_HH_mm")
							val emailIntent = Intent(android.content.Intent.ACTION_SEND)

							// Set the subject.
							val fileType = file.name.substring(0,file.name.indexOf("."))
							// The subject is the log name before its first dot plus the formatted
							// time, for example test_mobile_log_android_<yyyyMMdd_HH_mm>.txt. The
							// same string is used as the file name of the shared copy.
							var subject = "$fileType" + "_" + "${sdf.format(Calendar.getInstance().time)}.txt"
							var message = "FROM ${Build.BRAND} ${Build.MODEL}\n     Android( ${Build.VERSION.RELEASE} )"

							// 공유용 임시 파일
							val mCopyFile = File(ConstDefine.downloadRoot, subject)

							// 원본 로그 파일을 임시 파일로 복사
							copyFile(file,mCopyFile)

							// 첨부 파일 URI
							var msgAttachment : Uri?
							msgAttachment = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								androidx.core.content.FileProvider.getUriForFile(viewController,"com.cyvotec.gwoneui.provider", mCopyFile)
							} else {
								Uri.fromFile(mCopyFile)
							}

							// If the copy is missing, only a toast is shown and no chooser is
							// opened.
							if (mCopyFile.exists()) {
								emailIntent.type = "text/*"
								emailIntent.putExtra(Intent.EXTRA_STREAM,msgAttachment)
								emailIntent.putExtra(Intent.EXTRA_SUBJECT,subject)
								emailIntent.putExtra(Intent.EXTRA_TEXT,message)
								startActivity(Intent.createChooser(emailIntent, mCopyFile.name))
							} else {
								Toast.makeText(viewController, "임시 로그파일을 생성할 수 없습니다.",Toast.LENGTH_LONG).show()
							}
						} else {
							Toast.makeText(viewController, "로그파일이 존재하지 않습니다!",Toast.LENGTH_LONG).show()
						}
					}catch (e: Exception) {
						// Any failure in this block, such as an I/O error during the copy, is only
						// logged, so the user sees no message.
						writeLog(31, e.toString())
					}
				}

				R.id.app_manage_setting_token_share -> {
					try {
						// Fetching the token is asynchronous and PushTokenSuccessListener receives
						// the result; this catch covers only exceptions thrown while the request
						// is being started.
						FirebaseInstanceId.getInstance().instanceId
							.addOnSuccessListener(PushTokenSuccessListener(this))

					}catch (e: Exception) {
						Toast.makeText(viewController, "getToken fail!",Toast.LENGTH_LONG).show()
					}

				}
			}
		}
	}

	/**
	 * 파일 카피 함수
	 * @param input
	 * @param output
	 */
	private fun copyFile(input : File, output : File) {
		// Creates any missing parent directories and the output file, then copies the whole input
		// from position 0 with FileChannel.transferFrom. use closes both channels even if the
		// transfer throws, and the exception then reaches the caller's catch.
		val outDir = output.parentFile
		if (outDir != null && !outDir.exists()) {
			outDir.mkdirs()
		}
		if (!output.exists()) {
			output.createNewFile()
		}

		FileInputStream(input).channel.use { inChannel ->
			FileOutputStream(output).channel.use { outChannel -> outChannel.transferFrom(inChannel, 0, inChannel.size()) }
		}
	}
	/**
	 * This path reacts to taps on the whole row, while onClick handles the clickable views inside
	 * a row.
	 */
	override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
		val adapter = parent?.adapter ?: return
		val item = adapter.getItem(position) as SettingItem
		if(item.tag == R.id.app_manage_setting_cashe) {
			showClearCacheDialog()
		}else if(item.tag == R.id.app_manage_setting_develop_mode_disable) {
			// The first tap counts. A gap of 500 ms or more resets both fields to 0 without
			// counting that tap, so ten taps each under 500 ms apart are needed to reach 10.
			val currentTime = System.currentTimeMillis()
			// 500ms 이상 간격이 벌어지면 연속 탭 횟수를 초기화
			if (lastTapTime > 0 && currentTime - lastTapTime >= 500) {
				devTapCount = 0
				lastTapTime = 0
			} else {
				devTapCount++
				lastTapTime = currentTime
			}

			// Only isDevMode is set here; logWriteMode stays as it was, so the log rows still
			// depend on the checkbox.
			if (devTapCount >= 10) {
				NAProperties.shared.isDevMode = true

				// 개발자 모드 활성화 안내 메시지
				Toast.makeText(viewController, "개발자모드가 활성화 되었습니다.", Toast.LENGTH_LONG).show()
			}

			// Rebuilding after dev mode turns on swaps the disabled row for the checkbox row.
			refreshSettingItems()
		}
	}

	/**
	 * On Yes, logs the three configured paths, deletes the app's cacheDir, clears each configured
	 * directory and removes all cookies. CookieClearCallback then ends the session.
	 */
	private fun showClearCacheDialog() {
		val builder = ThemedAlertBuilder(viewController).apply {
			setIcon(R.drawable.pop_warning)
			setTitle(getParentString(R.string.Config_ClearCashe))
			setMessage(getParentString(R.string.setting_delete_contents_database_saved_cash))
			setPositiveButton(getParentString(R.string.Yes),
				DialogInterface.OnClickListener { dialog, which ->
					writeLog(31, "ConstDefine.downloadRoot = ${ConstDefine.downloadRoot}")
					writeLog(31, "ConstDefine.imageCacheDirectory = ${ConstDefine.imageCacheDirectory}")
					writeLog(31, "ConstDefine.mobileImagePath = ${ConstDefine.mobileImagePath}")

					viewController.cacheDir.deleteRecursively()
					// Empty paths are skipped so that no File is built from an empty string.
					if(ConstDefine.downloadRoot.length > 0) {
						CommonUtil.clearCache("cashe", File(ConstDefine.downloadRoot))
					}
					if(ConstDefine.imageCacheDirectory.length > 0) {
						CommonUtil.clearCache("cashe", File(ConstDefine.imageCacheDirectory))
					}
					if(ConstDefine.mobileImagePath.length > 0) {
						CommonUtil.clearCache("cashe", File(ConstDefine.mobileImagePath))
					}

					CookieManager.getInstance().removeAllCookies(CookieClearCallback)
				})
			setNegativeButton(getParentString(R.string.No), null)
		}

		builder.create().show()
	}

	/**
	 * Saves the prefix on every keystroke and mirrors it into the row's value, so a redraw of the
	 * row keeps the typed text. As a property initializer, it is assigned at construction, before
	 * refreshSettingItems reads it.
	 */
	private val filePrefixWatcher = object : TextWatcher {
		override fun afterTextChanged(s: Editable?) {}
		override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
		override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
			val prefix = s.toString()
			NAProperties.shared.logfilePrefixName = prefix
			settingItems.find { item -> item.tag == R.id.app_manage_setting_file_prefix }?.value = prefix
		}
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	companion object {
		/**
		 * Supplies the viewTag, status and transition arguments under the same keys that the
		 * log-share screen's bundle uses.
		 */
		@JvmStatic
		fun newInstance() = AppManageSettingFragment().apply {
			arguments = Bundle().apply {
				putString("viewTag", "NAAppManageSettingView")
				putString("status", DispStatus.mainTab_Settings_AppManage.name)
				putString("transition", NATransition.leftToRight.name)
			}
		}
	}
}
