/*
 * Shows the app's log file and its path, and lets the user delete it after confirming.
 * onCreateView binds the views into the lateinit fields. onInitialize then fills them: it builds
 * the file name from the optional prefix under the download root, loads the text, and wires the
 * buttons. Share clicks go to an enclosing AppManageSettingFragment when there is one; otherwise
 * they go to this fragment. The file name is built identically in onInitialize and onClick, so
 * both must change together.
 */
package com.cyvotec.gwoneui.setting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.components.BaseFragment
import com.cyvotec.gwoneui.components.NANavigationBar
import com.cyvotec.gwoneui.components.PositionListener
import com.cyvotec.gwoneui.components.ToolbarBadge
import com.cyvotec.gwoneui.dialog.ThemedAlertBuilder
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.helper.writeLog
import java.io.BufferedReader
import java.io.File
import java.io.FileReader

/**
 * 로그 확인 및 공유를 위한 화면
 */
class LogShareSettingFragment : BaseFragment(), PositionListener, View.OnClickListener {

    lateinit var navigationBar: NANavigationBar
    lateinit var logView: TextView
    lateinit var logPathView: TextView
    lateinit var shareLogButton: Button
    lateinit var deleteLogButton: Button

    override fun onDestroyView() {

        super.onDestroyView()

    }

    /**
     * Every line, including the last, is returned followed by "\n". A missing file gives "". A
     * read error is only logged, and the text appended before it is still returned.
     */
    internal fun readFileText(file: File): String {
        val lineSeparator = "\n"

        val text = StringBuffer()

        if (file.exists())
        {
            try {
                val fileReader = FileReader(file)
                val bufferedReader = BufferedReader(fileReader)

                while (true) {
                    // readLine gives null at end of file, which is the only exit from the loop.
                    val line = bufferedReader.readLine() ?: break
                    text.append(line).append(lineSeparator)
                }

                bufferedReader.close()
                fileReader.close()
            }
            catch (e: Exception) {
                writeLog(31, e.toString())
            }
        }

        return text.toString()
    }

    override fun onInitialize() {
        blockTouch()

        navigationBar.setTitle(getParentString(R.string.devmode_share_file_title))
        navigationBar.leftIconProvider = ToolbarBadge("", R.drawable.icon_back)
        navigationBar.rightIconProvider = ToolbarBadge()
        navigationBar.listener = this
        navigationBar.invalidate()

        val prefixName = NAProperties.logfilePrefixName
        // For example, prefix "abc" gives "abc_mobile_log_android.txt", and an empty prefix gives
        // "mobile_log_android.txt".
        val fileName = if (prefixName != "") {
            "${prefixName}_mobile_log_android.txt"
        }
        else {
            "mobile_log_android.txt"
        }
        val logFile = File(ConstDefine.downloadRoot, fileName)

        logPathView.text = "File path : ${logFile.absolutePath}"
        // With no file, logView keeps whatever text the layout gave it.
        if (logFile.exists()) {
            logView.text = readFileText(logFile)
        }

        // Sharing is the app management screen's log-share job: the button is handed on to it.
        shareLogButton.tag = R.id.app_manage_setting_log_share
        // If no AppManageSettingFragment parent exists, this onClick receives the click. Its when
        // has no branch for the share button, so nothing happens.
        shareLogButton.setOnClickListener(parentFragment as? AppManageSettingFragment ?: this)
        deleteLogButton.setOnClickListener(this)
    }

    override fun onPositionChanged(position: Int) {
        // The reported position is ignored, so any navigation bar icon press goes back.
        viewController.onBackPressed()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The lateinit fields are assigned only here, and reading one before this runs throws
        // UninitializedPropertyAccessException.
        val view = inflater.inflate(R.layout.content_setting_log_share, container, false)

        navigationBar = view.findViewById(R.id.setting_navigation_bar)
        logView = view.findViewById(R.id.tv_share_log_data)
        logPathView = view.findViewById(R.id.tv_share_log_file_path)
        shareLogButton = view.findViewById(R.id.bt_share_log_file)
        deleteLogButton = view.findViewById(R.id.bt_share_log_file_delete)

        return view
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.bt_share_log_file_delete -> {

                val prefixName = NAProperties.logfilePrefixName
                val fileName = if (prefixName != "") {
                    "${prefixName}_mobile_log_android.txt"
                }
                else {
                    "mobile_log_android.txt"
                }
                val logFile = File(ConstDefine.downloadRoot, fileName)
                // Nothing is deleted yet. The runnable is run only through the Yes button's
                // RunnableClickListener, while No has a null listener and just closes the dialog
                // asking whether to delete the log file.
                val deleteLogFile = DeleteLogFileRunnable(this, logFile)
                val builder = ThemedAlertBuilder(viewController)
                    .setMessage("로그파일을 삭제하시겠습니까?")
                    .setPositiveButton(R.string.Yes, RunnableClickListener(deleteLogFile))
                builder.setNegativeButton(R.string.No, null)
                builder.create().show()
            }
        }
    }


}
