/*
 * Shows a popup menu for picking or capturing photos, videos or files, uploads the chosen items to
 * the server one at a time, and returns the server results to the caller. A menu tap in
 * onItemClick starts a picker or camera activity with a request code. onActivityResult collects
 * the returned paths in selectedPaths, and scheduleUpload then hides the popup, shows progressView
 * and calls startFileUpload. A launch with the "share" extra skips the menu: setupContent builds
 * uploadList from ShareDataManager and starts a UriUploadThread at once. Each task uploads the
 * item at index nowNum, appends its result to uploadResult and, on success, starts the next task.
 * The activity finishes with RESULT_OK and an "upload_result" extra after the last item, and
 * finishes early on a failure, a null result or a cancel.
 */
package com.cyvotec.gwoneui.upload

import android.app.Activity
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider

import com.cyvotec.framework.FrameworkUtils
import com.cyvotec.framework.activity.fileexplorer.filebrowser.NAFileExplorerActivity
import com.cyvotec.framework.activity.imageloader.NAGridImageLoaderActivity
import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.components.NAViewController
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.helper.SessionManager
import com.cyvotec.gwoneui.helper.ShareDataManager
import com.cyvotec.gwoneui.helper.parseVersionCheck
import com.cyvotec.gwoneui.helper.requestCameraStoragePermission
import com.cyvotec.gwoneui.helper.requestStoragePermission
import com.cyvotec.gwoneui.helper.writeLog
import com.cyvotec.gwoneui.http.ServerResponseInfo
import com.cyvotec.gwoneui.main.CancelListener
import com.cyvotec.gwoneui.main.FileSendRecvStatusView
import com.cyvotec.gwoneui.setting.LoginSettingAdapter
import com.cyvotec.gwoneui.setting.LoginSettingItem
import com.cyvotec.naonpasslib.fido.FidoLoginInfo
import kr.co.cyvotec.util.CommonUtil
import kr.co.cyvotec.util.ThreadedAsyncTask

import org.json.JSONObject

import java.io.File

/**
 * Acts as the screen and as three listeners: the close button (onClick), menu rows (onItemClick)
 * and cancel requests from progressView (onCancel).
 */
class NAFileUploadViewController : NAViewController(),
    View.OnClickListener,
    AdapterView.OnItemClickListener,
    CancelListener {

    /**
     * Returned by containerId, so fragments such as progressView are shown inside this view.
     */
    private val uploadContainerId: Int = R.id.upload_container

    /**
     * Created once per controller and wired to this class as its CancelListener in setupContent,
     * so a cancel in the progress screen reaches onCancel; both task types push file name, size,
     * percentage and count into it.
     */
    private val progressView: FileSendRecvStatusView = FileSendRecvStatusView.newInstance()

    lateinit var uploadPopupRoot : ConstraintLayout
    lateinit var uploadPopupClose : ImageView

    /**
     * settingItems is filled by addMenuItem before the adapter is built, so a row's position is
     * its index in that list, and onItemClick's cases 0 to 4 depend on that order.
     */
    lateinit var listView : ListView
    lateinit var settingAdapter : LoginSettingAdapter
    private val settingItems : ArrayList<LoginSettingItem> = ArrayList<LoginSettingItem>()

    /**
     * Each menu branch in onItemClick replaces this with a fresh list before launching, so picks
     * from an earlier attempt do not carry over; onActivityResult appends the returned paths and
     * startFileUpload reads them.
     */
    private var selectedPaths : ArrayList<String> = ArrayList<String>()
    /**
     * Assigned in the take-photo branch before the camera starts and read in the TAKE_CAMERA
     * result on API N and later; if it was never assigned in this instance, the read throws and
     * the surrounding catch shows the load-failure toast.
     */
    private lateinit var cameraFile : File
    private var cameraUri : Uri? = null
    private var pendingPath : String = ""
    /**
     * Index into uploadList of the item being uploaded; onPreExecute, the uploaders and
     * onPostExecute all read it, and only onPostExecute advances it, after a successful result.
     */
    private var nowNum : Int = 0
    /**
     * Holds the running task so onCancel and onBackPressed can cancel it; each successful
     * onPostExecute replaces it with the task for the next item.
     */
    private var uploadTask : ThreadedAsyncTask<String, Int, String>? = null
    /**
     * Collects one entry per finished item as a bracketed, comma-separated list, closed with "]"
     * after the last item.
     */
    private val uploadResult = StringBuilder()
    /**
     * One FileUploadItem per file or URI, in upload order; nowNum and the first value of each
     * progress update index into it.
     */
    private var uploadList = ArrayList<FileUploadItem>()

    /**
     * Cancelling the task makes a later onPostExecute take its isCancelled branch, which only
     * logs, so it neither chains another upload nor sets its own result.
     */
    override fun onCancel() {
        if (uploadTask != null) {
            uploadTask!!.cancel(true)
        }
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * Builds the popup, fills the menu and wires the list before handling a share launch, because
     * that path hides the popup and shows progressView in the same container.
     */
    override fun setupContent() {
        setContentView(R.layout.content_upload_popup)

        uploadPopupRoot = findViewById<ConstraintLayout>(R.id.upload_popup_root)
        uploadPopupClose = findViewById<ImageView>(R.id.upload_popup_close)

        listView = findViewById<ListView>(R.id.upload_popup_listview)

        // The listener is set before the fragment is shown so that a cancel tapped in the progress
        // screen reaches onCancel.
        progressView.setListener(this)
        progressView.setPendingTitle(getString(R.string.uploading))
        progressView.showTitle(getString(R.string.uploading))

        uploadPopupClose.setOnClickListener(this)

        // The "addr" module gets two rows (photo album and take photo); any other value gets five
        // rows, adding video album, video capture and the file explorer.
        if(NAProperties.shared.uploadFileModuleName == "addr") {
            addMenuItem(12, getString(R.string.upload_photos), R.drawable.ico_pic_album)
            addMenuItem(12, getString(R.string.upload_takephoto), R.drawable.ico_pic_shoot)
        } else {
            addMenuItem(12, getString(R.string.upload_photos), R.drawable.ico_pic_album)
            addMenuItem(12, getString(R.string.upload_takephoto), R.drawable.ico_pic_shoot)
            addMenuItem(12, getString(R.string.upload_videos), R.drawable.ico_mov_album)
            addMenuItem(12, getString(R.string.upload_takevideo), R.drawable.ico_mov_shoot)
            addMenuItem(12, getString(R.string.my_file), R.drawable.ico_file_add)
        }

        // The adapter also gets this class as its click listener; onClick only reacts to the
        // upload_popup_close id and ignores any other view.
        settingAdapter = LoginSettingAdapter(this, settingItems)
        settingAdapter.setClickListener(this)
        listView.adapter = settingAdapter

        listView.onItemClickListener = this

        val intent = intent
        // In share mode each ShareDataManager entry becomes an item whose path is its URI string,
        // with its byte size and display name; the name is later shown as the label by
        // UriUploadThread.
        if (intent != null && intent.getBooleanExtra("share", false)) {
            uploadPopupRoot.visibility = View.GONE
            uploadList = ArrayList()
            // If an entry throws, the loop stops, but the items added before it stay in uploadList
            // and are still uploaded.
            try {
                for (data in ShareDataManager.dataList) {
                    writeLog(31, data.uri.toString())
                    uploadList.add(
                        FileUploadItem(
                            data.uri.toString(),
                            getString(R.string.Upload_Waiting),
                            data.byteSize.toLong(),
                            data.name
                        )
                    )
                }
            } catch (e: Exception) {
                writeLog(31,"$e")
            }
            // With no usable shared entries the activity shows a toast and finishes without
            // calling setResult.
            if (uploadList.isEmpty()) {
                Toast.makeText(this, R.string.upload_failed, Toast.LENGTH_SHORT).show()
                finish()
                return
            }
            val sPath: String = uploadList[0].path
            writeLog(31,"==============================================")
            writeLog(31,"============ check URL + $sPath ")
            writeLog(31,"==============================================")
            // Only the first URI is started here; each UriUploadThread starts the next one itself
            // after a success.
            uploadTask = UriUploadThread()
            uploadTask?.executeTask(sPath)
            nowNum = 0
            showFragment(progressView)
        }
    }

    override val containerId: Int
        get() = uploadContainerId

    /**
     * Every exit goes through here, including those from the upload tasks, so each one gets the
     * fade transition.
     */
    override fun finish() {
        super.finish()

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Request codes: SELECT_FILE file explorer, SELECT_IMAGE gallery photos, TAKE_CAMERA camera
     * photo, TAKE_VIDEO video capture, SELECT_VIDEO_FILE video picker.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        writeLog(31, "NAFileUploadViewController onActivityResult requestCode = " + requestCode + ", resultCode = " + resultCode + "\ndata = " + data)

        // TAKE_CAMERA is handled before the data null test because the photo is written to the
        // EXTRA_OUTPUT target, so the result does not need a returned intent; every other code
        // needs data.
        if (requestCode == ConstDefine.RequestCode.TAKE_CAMERA) // 촬영으로 사진 가져오기
        {
            try
            {
                if (resultCode == RESULT_OK)
                {
                    // Below API N the path comes from the companion field cameraFilePath, set when
                    // the camera was launched, and is checked for existence; on N and later
                    // cameraFile is used without that check.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                    {
                        if (cameraFilePath != null)
                        {
                            if (CommonUtil.fileExists(this, cameraFilePath!!))
                            {
                                selectedPaths.add(cameraFilePath!!)
                                var paths : Array<String> = arrayOf(cameraFilePath!!)
                                // Scanning the new file adds it to the media store so other apps
                                // can see it; no MIME types or callback are given.
                                MediaScannerConnection.scanFile(applicationContext, paths, null, null)
                                scheduleUpload()
                            } else {
                                Toast.makeText(this, getString(R.string.error_loading_image_failed), Toast.LENGTH_LONG).show()
                            }
                        }
                    } else {
                        selectedPaths.add(cameraFile.path)
                        val path = arrayOf(cameraFile.absolutePath)
                        MediaScannerConnection.scanFile(applicationContext, path,
                                null, null)
                        scheduleUpload()
                    }
                }
            }
            catch (e1: Exception)
            {
                try
                {
                    Toast.makeText(this, getString(R.string.error_loading_image_failed), Toast.LENGTH_LONG).show()
                }
                catch (e2: Exception)
                {
                    writeLog(31, "$e2")
                }

            }
        }
        else if (data != null)
        {
            if (requestCode == ConstDefine.RequestCode.SELECT_IMAGE) // 갤러리에서 사진 가져오기
            {
                try
                {
                    // The image picker returns its paths under "filenames"; a missing extra counts
                    // as empty, and an empty selection shows the no-file alert instead of starting
                    // an upload.
                    var filenames = data.getStringArrayListExtra("filenames")

                    if (filenames == null) {
                        filenames = ArrayList()
                    }
                    selectedPaths.addAll(filenames)
                    if (selectedPaths.size == 0) {
                        showNoFileDialog()
                    } else {
                        scheduleUpload()
                    }
                }
                catch (e1: Exception)
                {
                    Toast.makeText(this, getString(R.string.error_loading_image_failed), Toast.LENGTH_LONG).show()
                }

            }
            else if (requestCode == ConstDefine.RequestCode.TAKE_VIDEO) // 촬영으로 동영상 가져오기
            {
                try
                {
                    // The capture app returns a content URI, which is resolved to a file path
                    // through the DATA column; a null column value becomes "" and is still added,
                    // and any exception is silently dropped.
                    val uri = data.data
                    if (uri != null) {
                        val projection = arrayOf(MediaStore.MediaColumns.DATA)

                        // managedQuery ties the cursor to the activity's lifecycle, so it is not
                        // closed here.
                        val cursor = managedQuery(uri, projection, null, null, null)

                        val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
                        cursor.moveToFirst()

                        val mFilePath = cursor.getString(columnIndex) ?: ""
                        selectedPaths.add(mFilePath)
                        // scheduleUpload only posts a delayed runnable, so the scan below still
                        // runs before the upload starts.
                        scheduleUpload()

                        MediaScannerConnection.scanFile(applicationContext, arrayOf(mFilePath), null, null)
                    }
                }
                catch (e1: Exception)
                {
                    // ignored
                }

            }
            else if (requestCode == ConstDefine.RequestCode.SELECT_VIDEO_FILE) // 단말영상 가져오기
            {
                try
                {
                    // The picked video is resolved to a file path through its DATA column; the
                    // path is also stored in the companion cameraFilePath, and a null path leaves
                    // selectedPaths unchanged and starts nothing.
                    val selectedImageUri = data.data

                    // MEDIA GALLERY
                    val filePathColumn = arrayOf(MediaStore.Video.Media.DATA)

                    // A null URI or null cursor throws through !!, and the catch below turns that
                    // into the load-failure toast.
                    val cursor = contentResolver.query(selectedImageUri!!, filePathColumn, null, null, null)
                    cursor!!.moveToFirst()

                    val columnIndex = cursor.getColumnIndex(filePathColumn[0])
                    val picturePath = cursor.getString(columnIndex)
                    cursor.close()
                    cameraFilePath = picturePath
                    if (picturePath != null)
                    {
                        selectedPaths.add(cameraFilePath.toString())

                        if(selectedPaths.size == 0) {
                            showNoFileDialog()
                        } else {
                            scheduleUpload()
                        }
                    }
                }
                catch (e1: Exception)
                {
                    Toast.makeText(this, getString(R.string.error_loading_image_failed), Toast.LENGTH_LONG).show()
                }

            }
            else if (requestCode == ConstDefine.RequestCode.SELECT_FILE) // 파일탐색기에서 파일 선택
            {
                try
                {
                    // The file explorer returns its selection under the same "filenames" extra as
                    // the image picker; exceptions here are silently dropped.
                    var filePaths = data.getStringArrayListExtra("filenames")

                    if (filePaths == null) {
                        filePaths = ArrayList()
                    }
                    selectedPaths.addAll(filePaths)
                    if(selectedPaths.size == 0) {
                        showNoFileDialog()
                    } else {
                        scheduleUpload()
                    }
                }
                catch (e1: Exception)
                {
                    // ignored
                }

            }
        }
    }

    /**
     * Runs the default back handling first, then cancels the running upload and finishes with
     * RESULT_CANCELED, as onCancel does.
     */
    public override fun onBackPressed() {
        super.onBackPressed()
        if (uploadTask != null) {
            uploadTask!!.cancel(true)
        }

        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onClick(v: View) {
        if (v.id == R.id.upload_popup_close)
        {
            onCancel()
        }
    }

    /**
     * Positions follow the row order from setupContent; each branch launches only when the
     * permission helper returns true, and otherwise does nothing on this tap.
     */
    override fun onItemClick(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
        writeLog(31, "onItemClick() position = $position")
        when (position) {
            0 -> {
                if (requestStoragePermission(this)) {
                    selectedPaths = ArrayList()
                    val intent = Intent(this, NAGridImageLoaderActivity::class.java)
                    intent.putExtra("fileMode", "image")
                    // The "addr" module limits the gallery to one image; other modules allow up to
                    // ten.
                    if(NAProperties.uploadFileModuleName == "addr") {
                        intent.putExtra("maxSelectCount", 1)
                    } else {
                        intent.putExtra("maxSelectCount", 10)
                    }
                    intent.putExtra("langCode", NAProperties.currLanguage.code)
                    startActivityForResult(intent, ConstDefine.RequestCode.SELECT_IMAGE)
                }
            }
            1 -> {
                if (requestCameraStoragePermission(this)) {
                    selectedPaths = ArrayList()

                    // The target photo file is named by the current time string under
                    // downloadRoot, and mkdirs creates its parent folder if it is missing.
                    val tmpFile = File(ConstDefine.downloadRoot, CommonUtil.currentTimeString() + ".jpg")
                    tmpFile.parentFile?.mkdirs()
                    cameraFile = tmpFile

                    val intent = Intent()
                    intent.action = MediaStore.ACTION_IMAGE_CAPTURE

                    // On N and later the camera gets a content URI from FileProvider, whose
                    // authority must match a provider declared for the app; earlier versions pass
                    // a file URI and keep its path in cameraFilePath for onActivityResult.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        val cameraUri = FileProvider.getUriForFile(this, "com.cyvotec.gwoneui.provider", cameraFile)
                        this.cameraUri = cameraUri
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
                        startActivityForResult(intent, ConstDefine.RequestCode.TAKE_CAMERA)
                    } else {
                        val uri = Uri.fromFile(cameraFile)
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                        cameraFilePath = uri.path ?: ""
                        writeLog(31,"mFilePath : $cameraFilePath")
                        startActivityForResult(intent, ConstDefine.RequestCode.TAKE_CAMERA)
                    }
                }
            }
            2 -> {
                if (requestStoragePermission(this)) {
                    selectedPaths = ArrayList()

                    val videoIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    videoIntent.type = "video/*"
                    startActivityForResult(videoIntent, ConstDefine.RequestCode.SELECT_VIDEO_FILE)
                }
            }
            3 -> {
                if (requestCameraStoragePermission(this)) {
                    selectedPaths = ArrayList()

                    // No EXTRA_OUTPUT is given, so the capture app chooses the location and
                    // returns its URI, which onActivityResult resolves to a path.
                    val videoCaptureIntent = Intent()
                    videoCaptureIntent.action = MediaStore.ACTION_VIDEO_CAPTURE
                    startActivityForResult(videoCaptureIntent, ConstDefine.RequestCode.TAKE_VIDEO)
                }
            }
            4 -> {
                if (requestStoragePermission(this)) {
                    selectedPaths = ArrayList()
                    // The explorer starts at downloadRoot and allows up to ten files.
                    val fileexIntent = Intent(this, NAFileExplorerActivity::class.java)
                    fileexIntent.putExtra("langCode", NAProperties.currLanguage.code)
                    fileexIntent.putExtra("maxSelectCount", 10)
                    fileexIntent.putExtra("projectHomeDir", ConstDefine.downloadRoot)
                    startActivityForResult(fileexIntent, ConstDefine.RequestCode.SELECT_FILE)
                }
            }
        }
    }

    /**
     * Builds uploadList from the selected paths, taking each size from File.length(), which is 0
     * for a file that does not exist, and then starts a FileUploadThread on the first path. No
     * label is given, so FileUploadThread derives the displayed name from the path.
     */
    fun startFileUpload() {
        var fileList : ArrayList<String> = ArrayList()
        uploadList = ArrayList()
        try {
            pendingPath = ""
            fileList = if (pendingPath.length == 0) { // 단일/다중 파일
                selectedPaths
            } else { // 사진/동영상/녹화영상
                fileList.add(pendingPath)
                fileList
            }
            writeLog(31, "filename = $fileList")
            for (i in fileList.indices) {
                val file = File(fileList[i])
                uploadList.add(
                    FileUploadItem(
                        fileList[i],
                        getString(R.string.Upload_Waiting),
                        file.length()
                    )
                )
                writeLog(31, "Add List : " + fileList[i] + ":대기중:" + file.length())
            }
        } catch (e: Exception) {
            writeLog(31, "" + e)
        }

        // uploadList[0] is read outside the try, after the list has been built.
        val sPath = uploadList[0].path

        writeLog(31, "==============================================")
        writeLog(31, "============ check URL + $sPath ")
        writeLog(31, "==============================================")
        uploadTask = FileUploadThread()
        uploadTask?.executeTask(sPath)
        nowNum = 0
    }

    /**
     * Posts the work 100 ms later on a Handler for the calling thread's looper, so it runs after
     * onActivityResult has returned; it hides the menu, shows progress and starts the upload. Each
     * call posts its own runnable.
     */
    fun scheduleUpload() {
        Handler().postDelayed({
            uploadPopupRoot.visibility = View.GONE
            showFragment(progressView)
            startFileUpload()
        }, 100)
    }

    /**
     * Shown when a picker returns an empty selection; the popup stays open, so the user can choose
     * again.
     */
    fun showNoFileDialog() {
        SessionManager.showAlert(this, getString(R.string.Information),
            getString(R.string.Upload_NotAttachedFile))
    }

    /**
     * Items are appended, so the call order sets each row's position in onItemClick; fidoInfo
     * defaults to null, and every call here leaves it null.
     */
    fun addMenuItem(type : Int, title : String, imageResource : Int, fidoInfo : FidoLoginInfo? = null) {
        val item = LoginSettingItem()
        item.title = title
        item.type = type
        item.selected = false
        item.imageResource = imageResource
        item.fidoInfo = fidoInfo
        settingItems.add(item)
    }

    /**
     * Uploads one local file per instance; a successful onPostExecute creates a new instance for
     * the next index instead of reusing this one.
     */
    inner class FileUploadThread : ThreadedAsyncTask<String, Int, String>() {

        private var uploader: FileUploader? = null
        private var fileName: String = ""
        private var fileSize: String = ""
        private var progressText: String = ""

        /**
         * Exposes publishProgress to FileUploadProgressListener; values are expected as (item
         * index, percent), matching how onProgressUpdate reads them.
         */
        fun publishProgressValues(vararg progress : Int) {
            publishProgress(*progress.toTypedArray())
        }

        override fun doInBackground(vararg arrFileNamePath: String): String? {
            val f: File = File(arrFileNamePath[0])
            // The URL is mobileDomain placed in front of the upload path through the "%s" prefix.
            val sURL = String.format("%s"+ ConstDefine.GW_URL_FILE_UPLOAD, ConstDefine.mobileDomain)
            writeLog(31, "FileUploadThread  :: sURL $sURL")

            // nowNum is read here on the background thread, so it must not change while this
            // upload runs; only onPostExecute advances it.
            uploader = FileUploader(this@NAFileUploadViewController, sURL, nowNum)
            uploader!!.listener = FileUploadProgressListener(this)
            return uploader?.uploadFile(f)
        }

        /**
         * Runs after the upload. A null result shows a toast and finishes without setting a
         * result. Otherwise parseVersionCheck fills res; code "00" counts as success and its
         * message becomes this item's entry, and any other code is treated as "FAIL".
         */
        override fun onPostExecute(result: String?) {
            writeLog(31, "result = $result")
            if (isCancelled) {
                writeLog(31, "FileUploadThread Cancelled")
            } else if (result == null) {
                Toast.makeText(this@NAFileUploadViewController, R.string.upload_failed, Toast.LENGTH_SHORT).show()
                finish()
            } else {
                val res = ServerResponseInfo()
                parseVersionCheck(result, res)
                val sFlag = if(res.resultCode == "00") {
                    res.resultMsg
                } else {
                    "FAIL"
                }

                // On failure the item is marked as an error and the whole batch stops; the
                // remaining items are not tried, and no result is set.
                if (sFlag == "FAIL") {
                    if(TextUtils.isEmpty(res.resultMsg)) {
                        res.resultMsg = getString(R.string.upload_failed)
                    }
                    uploadList[nowNum].state = getString(R.string.Upload_Error)
                    Toast.makeText(this@NAFileUploadViewController, res.resultMsg, Toast.LENGTH_LONG).show()
                    finish()
                } else {
                    uploadList[nowNum].state = getString(R.string.Upload_SendComplete)

                    // For three files with messages a, b and c, the buffer grows "[a", then
                    // "[a,b", then "[a,b,c", and the closing "]" below gives "[a,b,c]".
                    if (nowNum == 0) {
                        uploadResult.append("[$sFlag")
                    } else {
                        uploadResult.append(",$sFlag")
                    }

                    nowNum = nowNum + 1

                    // nowNum has just been advanced, so it equals the list size only after the
                    // last item succeeds; for a single file, 0 becomes 1, which equals the size of
                    // 1.
                    if (nowNum == uploadList.size) {
                        writeLog(31,"==============================================")
                        writeLog(31,"============ UpLoad Complete   ===============")
                        writeLog(31,"==============================================")
                        uploadResult.append("]")

                        writeLog(31, "handleMessage Const.MSG.nowNum==arItem.size() $uploadResult")

                        val it = Intent()
                        it.putExtra("upload_result", uploadResult.toString())
                        setResult(Activity.RESULT_OK, it)
                        finish()
                    } else {
                        val sPath: String = uploadList[nowNum].path
                        uploadTask = FileUploadThread()
                        uploadTask?.executeTask(sPath)
                    }
                }
            }
        }

        /**
         * Runs before the background work. The name is the text after the last '/', so
         * "/sdcard/x/photo.jpg" shows as "photo.jpg", and the counter for nowNum 1 of 5 items
         * reads "2/5".
         */
        override fun onPreExecute() {
            val item = uploadList[nowNum]
            val filePath = item.path
            fileName = if (filePath != null) {
                filePath.substring(filePath.lastIndexOf("/") + 1)
            } else {
                ""
            }
            progressText = "${nowNum + 1}/${uploadList.size}"
            fileSize = FrameworkUtils.formatFileSize(item.size)

            progressView.setFileName(fileName)
            progressView.setSizeAndPercentage(fileSize, "(0%)")
            progressView.setProgress(0)
            progressView.setCount(progressText)
        }

        /**
         * A missing index or percent falls back to 0; the stored progress goes to the item named
         * by the reported index, and the labels come from the values cached in onPreExecute.
         */
        override fun onProgressUpdate(vararg progress: Int?) {
            val nNum = progress[0] ?: 0
            val currProgress = progress[1] ?: 0
            uploadList[nNum].progress = currProgress

            progressView.setFileName(fileName)
            progressView.setSizeAndPercentage(fileSize, "(" + currProgress + "%)")
            progressView.setProgress(currProgress)
            progressView.setCount(progressText)
        }
    }

    /**
     * Same chained, one-at-a-time upload as FileUploadThread, but for the content URIs from a
     * share launch. The displayed name comes from the item label, and each successful message is
     * stored as a JSON object.
     */
    inner class UriUploadThread : ThreadedAsyncTask<String, Int, String>() {

        private var uploader : UriFileUploader? = null
        private var fileName : String = ""
        private var fileSize : String = ""
        private var progressText : String = ""

        /**
         * Used by UriUploadProgressListener with the same (item index, percent) order that
         * onProgressUpdate reads.
         */
        fun publishProgressValues(vararg progress : Int) {
            publishProgress(*progress.toTypedArray())
        }

        override fun doInBackground(vararg arrFiles : String) : String? {
            val sURL = String.format("%s"+ ConstDefine.GW_URL_FILE_UPLOAD, ConstDefine.mobileDomain)
            writeLog(31,"UriUploadThread  :: sURL $sURL")

            uploader = UriFileUploader(this@NAFileUploadViewController, sURL, nowNum)
            uploader!!.listener = UriUploadProgressListener(this)
            // The stored path is the URI string built in setupContent, so it is parsed back into a
            // Uri here.
            return uploader?.uploadUri(Uri.parse(arrFiles[0]))
        }

        override fun onPostExecute(result : String?) {
            if (isCancelled) {
                writeLog(31,"UriUploadThread Cancelled")
            } else if (result == null) {
                Toast.makeText(this@NAFileUploadViewController, R.string.upload_failed, Toast.LENGTH_SHORT).show()
                finish()
            } else {
                val res = ServerResponseInfo()
                parseVersionCheck(result, res)

                val sFlag = if(res.resultCode == "00") {
                    res.resultMsg
                } else {
                    "FAIL"
                }
                if (sFlag == "FAIL") {
                    if(TextUtils.isEmpty(res.resultMsg)) {
                        res.resultMsg = getString(R.string.upload_failed)
                    }
                    uploadList[nowNum].state = getString(R.string.Upload_Error)
                    Toast.makeText(this@NAFileUploadViewController, res.resultMsg, Toast.LENGTH_LONG).show()
                    finish()
                } else {
                    // If the message does not parse as JSON, data stays an empty JSONObject, and
                    // "{}" is appended for this item.
                    var data : JSONObject = JSONObject()
                    try {
                        data = JSONObject(sFlag!!)
                        writeLog(31,"return = \n$data")
                    } catch (e: Exception) {
                        writeLog(31, e.toString())
                    }
                    uploadList[nowNum].state = getString(R.string.Upload_SendComplete)

                    if (nowNum == 0) {
                        // Entries are the JSON text of each object, so two uploads give
                        // "[{...},{...}]" once the closing bracket is added.
                        uploadResult.append("[$data")
                    } else {
                        uploadResult.append(",$data")
                    }
                    nowNum = nowNum + 1

                    if (nowNum == uploadList.size) {
                        writeLog(31,"==============================================")
                        writeLog(31,"============ UpLoad Complete   ===============")
                        writeLog(31,"==============================================")
                        uploadResult.append("]")
                        writeLog(31,"mUploadFileInfoList = $uploadResult")

                        val it = Intent()
                        it.putExtra("upload_result", uploadResult.toString())
                        setResult(Activity.RESULT_OK, it)
                        finish()
                    } else {
                        val sPath: String = uploadList[nowNum].path
                        uploadTask = UriUploadThread()
                        uploadTask?.executeTask(sPath)
                    }
                }

            }
        }

        /**
         * Uses the item label, which is the display name from ShareDataManager, because a content
         * URI's last segment need not be a file name.
         */
        override fun onPreExecute() {
            val item = uploadList[nowNum]
            fileName = item.label
            progressText = "${nowNum + 1}/${uploadList.size}"
            fileSize = FrameworkUtils.formatFileSize(item.size)

            progressView.setFileName(fileName)
            progressView.setSizeAndPercentage(fileSize, "(0%)")
            progressView.setProgress(0)
            progressView.setCount(progressText)
        }

        /**
         * A missing index or percent falls back to 0; the labels come from the values cached in
         * onPreExecute.
         */
        override fun onProgressUpdate(vararg values: Int?) {
            val nNum = values[0] ?: 0
            val currProgress = values[1] ?: 0
            uploadList[nNum].progress = currProgress

            progressView.setFileName(fileName)
            progressView.setSizeAndPercentage(fileSize, "(" + currProgress + "%)")
            progressView.setProgress(currProgress)
            progressView.setCount(progressText)
        }
    }

    /**
     * cameraFilePath is a companion field, so all instances share it and it outlives a single
     * activity object; it is set by the camera launch below API N and by the SELECT_VIDEO_FILE
     * result.
     */
    companion object {
        private var cameraFilePath : String? = null
    }
}
