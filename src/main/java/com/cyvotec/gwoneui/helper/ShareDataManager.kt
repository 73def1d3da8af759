/*
 * Collects what another app shares through an Android share intent into one process-wide list of
 * ShareData, and turns that list into JSON. handleIntent is the entry point: it stores the
 * ContentResolver that the private helpers read, clears the list, and sends each stream URI by
 * MIME type to the image, video or plain-file builder, or sends plain text to createTextData.
 * After that, filterSelectFile narrows the list to the names a user picked, createSharedInfo
 * serializes it, and reset empties it. Because contentResolver is lateinit, the private helpers
 * throw if they run before the first handleIntent call.
 */
package com.cyvotec.gwoneui.helper

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Base64
import com.cyvotec.framework.FrameworkUtils
import com.cyvotec.gwoneui.webkit.plugins.FileUploadHandler
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL

/**
 * The object keeps a ContentResolver taken from a Context in a static field, and this annotation
 * silences lint's warning about that.
 */
@SuppressLint("StaticFieldLeak")
object ShareDataManager {
    /**
     * This is reassigned on every handleIntent call; reading it before the first call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var contentResolver: ContentResolver
    /**
     * This becomes true for ACTION_SEND or ACTION_SEND_MULTIPLE even when no item is added, and
     * only reset sets it back to false.
     */
    var isActive = false
    /**
     * filterSelectFile swaps in a new list object, so a reference taken before that call stops
     * tracking later changes.
     */
    var dataList = mutableListOf<ShareData>()
        private set

    /**
     * Gives Java callers a static getInstance() accessor for the singleton.
     */
    @JvmStatic
    val instance = this

    /**
     * Clears the items and the active flag but leaves contentResolver as it is.
     */
    fun reset(){
        isActive = false
        dataList.clear()
    }

    /**
     * Builds {"sharedType", "body": [...]} with one object per item, in dataList order. Each item
     * overwrites sharedType, so the last item decides it: [TEXT, FILE] gives "file". An empty list
     * yields only "body": []. If a put throws, the exception is logged and the partly built object
     * is returned.
     */
    fun createSharedInfo(): JSONObject{
        writeLog(31, "createSharedInfo()")
        val sharedInfo = JSONObject()
        try {
            val array = JSONArray()
            dataList.forEach {
                val item = JSONObject()
                when(it.type){
                    ContentType.TEXT -> {
                        sharedInfo.put("sharedType", "text")
                        item.put("text", it.text)
                    }
                    // URL items use the key "url" rather than "text", yet they report the same
                    // "text" sharedType.
                    ContentType.URL -> {
                        sharedInfo.put("sharedType", "text")
                        item.put("url", it.text)
                    }
                    ContentType.THUMBNAIL -> {
                        sharedInfo.put("sharedType", "file")
                        item.put("name", it.name)
                        item.put("ext", it.ext)
                        // size is the original content's byte count, not the thumbnail's.
                        item.put("size", it.byteSize)
                        if(it.base64Data.isNotEmpty()){
                            item.put("thumbnail", it.base64Data)
                        }
                    }
                    ContentType.FILE -> {
                        sharedInfo.put("sharedType", "file")
                        item.put("name", it.name)
                        item.put("ext", it.ext)
                        item.put("size", it.byteSize)
                    }
                }
                array.put(item)
            }
            sharedInfo.put("body", array)
        }catch (e: Exception){
            writeLog(31, e.toString())
        }
        return sharedInfo
    }

    /**
     * For each selected entry, the first dataList item with an equal name is kept, in selection
     * order. Duplicate names in dataList collapse to the first match, a name selected twice adds
     * that item twice, and unmatched names are dropped. A null or empty selection empties the list
     * and returns it.
     */
    fun filterSelectFile(selectedList: List<FileUploadHandler.ShareFileItem>?): MutableList<ShareData> {
        writeLog(31, "filterSelectFile()")
        writeLog(31, "dataList = ${dataList}")
        writeLog(31, "selectedList = ${selectedList}")
        if(selectedList.isNullOrEmpty()){
            writeLog(31, "selectedList isNullOrEmpty")
            dataList.clear()
            return dataList
        }

        val selectedData = mutableListOf<ShareData>()

        selectedList.forEach {
            var shareData: ShareData? = null
            for (data in dataList) {
                writeLog(31, "${it.name} == ${data.name}")
                if(it.name == data.name){
                    shareData = data
                    break
                }
            }
            if(shareData != null) {
                selectedData.add(shareData)
            }
        }

        // The old list object is not modified; only the property points elsewhere.
        dataList = selectedData

        dataList.forEachIndexed { index, it ->
            writeLog(31, "[$index] ${it.name} ${it.byteSize}")
        }

        return dataList
    }

    /**
     * The resolver is stored first so the helpers below can use it. A null intent changes nothing
     * else and returns the current isActive, which may still be true from an earlier call. Any
     * other action clears dataList but leaves isActive unchanged.
     */
    fun handleIntent(receivedIntent: Intent?, context: Context): Boolean {
        contentResolver = context.contentResolver

        receivedIntent?.apply {
            // The intent's declared type is only a fallback; the resolver's type for each URI wins
            // when it is known.
            var mime: String? = receivedIntent.type
            val action: String? = receivedIntent.action

            dataList.clear()

            if (Intent.ACTION_SEND == action) {
                val extra = getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                isActive = true

                if (extra == null && mime in listOf(
                                "text/*",
                                "text/plain",
                                "text/location"
                        )
                ) {
                    val textData = getStringExtra(Intent.EXTRA_TEXT) ?: ""
                    createTextData(textData)
                } else if (extra != null && !isPrivateFileUri(context, extra)) {
                    writeLog(31, "uri = $extra")
                    val mimeCr = contentResolver.getType(extra)
                    // The resolver's type is preferred, with the intent's type as fallback and ""
                    // when both are null, so the prefix checks never see null.
                    mime = mimeCr ?: mime
                    mime = mime ?: ""
                    writeLog(31, "최종 mime = $mime")
                    if(mime.startsWith("image/")){
                        val thumbnail = createImageThumbnail(extra)
                        addImageData(extra, thumbnail)
                    }
                    else if(mime.startsWith("video/")){
                        val thumbnail = createVideoThumbnail(extra)
                        addImageData(extra, thumbnail)
                    }
                    else {
                        addFileData(extra)
                    }
                }
            } else if (Intent.ACTION_SEND_MULTIPLE == action) {
                isActive = true
                val list = getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                if (list != null) {
                    // Null entries and file URIs inside the app's own data directory are removed.
                    // Each remaining URI is then classified on its own.
                    val uris = list.filterNotNull().filterNot { isPrivateFileUri(context, it) }
                    for (uri in uris) {
                        writeLog(31, "-------------------------")
                        writeLog(31, "uri = $uri")
                        val mimeCr = contentResolver.getType(uri)
                        val uriMime = mimeCr ?: mime ?: ""
                        writeLog(31, "최종 mime = $uriMime")
                        if(uriMime.startsWith("image/")){
                            val thumbnail = createImageThumbnail(uri)
                            addImageData(uri, thumbnail)
                        }
                        else if(uriMime.startsWith("video/")){
                            val thumbnail = createVideoThumbnail(uri)
                            addImageData(uri, thumbnail)
                        }
                        else {
                            addFileData(uri)
                        }
                    }
                }
            }
        }

        return isActive
    }

    /**
     * A true result means the URI is skipped. Only the file: scheme is examined, so content: URIs
     * always pass. A missing path or a failed canonicalization also counts as private. Canonical
     * paths resolve ".." and symlinks. The separator check keeps "/data/data/pkg2" from matching a
     * data dir of "/data/data/pkg".
     */
    private fun isPrivateFileUri(context: Context, uri: Uri): Boolean {
        if (uri.scheme != ContentResolver.SCHEME_FILE) return false
        val path = uri.path ?: return true
        return try {
            val target = File(path).canonicalPath
            val dataDir = File(context.applicationInfo.dataDir).canonicalPath
            target == dataDir || target.startsWith(dataDir + File.separator)
        } catch (e: IOException) {
            writeLog(31, e.toString())
            true
        }
    }

    private fun createTextData(data: String){
        writeLog(31, "createTextData()")
        if(data.isNotEmpty()) {
            var isUrl = true
            try {
                URL(data)
            } catch (urlException: MalformedURLException) {
                writeLog(31, urlException.toString())
                isUrl = false
            }

            dataList.add(
                    ShareData(
                            type = if (isUrl) ContentType.URL else ContentType.TEXT,
                            text = data
                    )
            )
        }
    }

    /**
     * A size of zero or less drops the item even when a thumbnail exists. A null thumbnail still
     * adds the item, just without base64Data.
     */
    private fun addImageData(uri: Uri, thumbnail: Bitmap?){
        writeLog(31, "createImageData()")
        if(thumbnail == null){
            writeLog(31, "thumbnail == null")
        }
        val (name, originSize) = getMetaData(contentResolver, uri)
        if(originSize <= 0) return
        var thumbnailArray: ByteArray
        var thumbnailSize = 0
        var thumbnailBase64 = ""
        if(thumbnail != null) {
            val stream = ByteArrayOutputStream()
            // Encodes as JPEG at quality 60. Base64.DEFAULT inserts line breaks every 76
            // characters, and those breaks end up in the JSON string.
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 60, stream)
            thumbnailArray = stream.toByteArray()
            thumbnailSize = thumbnailArray.size
            if(thumbnailArray.isNotEmpty()){
                thumbnailBase64 = Base64.encodeToString(thumbnailArray, Base64.DEFAULT)
            }
        }
        writeLog(31, "thumbnail bitmapArray = ${thumbnailSize}")
        writeLog(31, "thumbnail size = ${thumbnailSize / 1024} KB")
        writeLog(31, "originSize = $originSize")
        // Integer division truncates: 1500 bytes gives 1 KB, and 1000 bytes gives 0.
        val sizeKb = originSize / 1024
        val ext = FrameworkUtils.getFileExtension(name)
        // This is empty when the provider exposes no DATA column.
        val path = getPathFromUri(contentResolver, uri)
        dataList.add(
                ShareData(
                        type = ContentType.THUMBNAIL,
                        name = name,
                        ext = ext,
                        byteSize = originSize,
                        kbSize = sizeKb,
                        uri = uri,
                        filePath = path,
                        base64Data = thumbnailBase64
                )
        )
    }

    /**
     * Works like addImageData but has no thumbnail, and kbSize stays 0.
     */
    private fun addFileData(uri: Uri){
        writeLog(31, "getFileData() uri = $uri")
        val (name, originSize) = getMetaData(contentResolver, uri)
        if(originSize <= 0) return
        val ext = FrameworkUtils.getFileExtension(name)
        val path = getPathFromUri(contentResolver, uri)
        dataList.add(
                ShareData(
                        type = ContentType.FILE,
                        name = name,
                        ext = ext,
                        byteSize = originSize,
                        uri = uri,
                        filePath = path
                )
        )
    }

    /**
     * Decodes the full image from a read-only descriptor, then crops and scales it to 100x100.
     * Open or decode failures are logged and leave bitmap null. The descriptor is closed in
     * finally after decoding.
     */
    private fun createImageThumbnail(uri: Uri): Bitmap? {
        var bitmap: Bitmap? = null
        var image: ParcelFileDescriptor? = null
        try {
            image = contentResolver.openFileDescriptor(uri, "r")
            val fd = image?.fileDescriptor
            bitmap = BitmapFactory.decodeFileDescriptor(fd)
        } catch (e: Exception) {
            writeLog(31, e.toString())
        } finally {
            image?.close()
        }
        return ThumbnailUtils.extractThumbnail(bitmap, 100, 100)
    }

    /**
     * Needs a real filesystem path from the DATA column; without one, no thumbnail is made.
     */
    private fun createVideoThumbnail(uri: Uri): Bitmap? {
        val path = getPathFromUri(contentResolver, uri)
        if(path.isEmpty()) return null
        val bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND)
        return ThumbnailUtils.extractThumbnail(bitmap, 100, 100)
    }

    /**
     * Reads the DATA column of the first row. The result stays "" when the query throws, returns
     * no cursor or no rows, or lacks the column.
     */
    private fun getPathFromUri(contentResolver: ContentResolver, uri: Uri): String{
        writeLog(31, "getPathFromUri uri = $uri")
        var cursor: Cursor? = null
        var path = ""
        try {
            cursor = contentResolver.query(uri, null, null, null, null)
        } catch (e: Exception) {
            writeLog(31, e.toString())
        }
        cursor?.use {
            if (it.moveToNext()) {
                val index = it.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
                if (index >= 0) {
                    path = it.getString(index)
                }
            }
            writeLog(31, "path = $path")
        }
        return path
    }

    @JvmStatic
    fun getMetaData(cr: ContentResolver, uri: Uri): Pair<String, Int> {
        writeLog(31, "getMetaData uri: $uri")
        val uriStr = uri.toString()
        if(uriStr.startsWith("file://")){
            val file = File(uri.path)
            writeLog(31, "file.size = ${file.length()}")
            writeLog(31, "file.name = ${file.name}")
            return file.name to file.length().toInt()
        }

        var displayName = ""
        var size = 0

        var cursor: Cursor? = null
        try {
            cursor = cr.query(uri, null, null, null, null, null)
        }catch (e: Exception){
            writeLog(31, e.toString())
        }

        cursor?.use { cursor ->
            if (cursor.moveToFirst()) {
                displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                writeLog(31, "Display Name: $displayName")
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                size = if (!cursor.isNull(sizeIndex)) {
                    // SIZE is parsed from a string; a non-numeric value throws
                    // NumberFormatException out of this method.
                    // Parsed as Long, then toInt keeps the low 32 bits as in the file branch.
                    cursor.getString(sizeIndex).toLong().toInt()
                } else {
                    0
                }
            }
        }

        // Returns early only when both the name and a positive size are known.
        if(displayName.isNotEmpty() && size > 0){
            return displayName to size
        }
        else if(displayName.isEmpty()){
            displayName = uriStr.substring(uriStr.lastIndexOf("/") + 1)
        }

        try {
            val fileDescriptor: ParcelFileDescriptor? = cr.openFileDescriptor(uri, "r")
            // statSize is -1 for a descriptor that is not a regular file, which fails the
            // positive-size check below.
            fileDescriptor?.use { size = it.statSize.toInt() }
        }catch (e: Exception){
            writeLog(31, e.toString())
        }

        if(displayName.isNotEmpty() && size > 0){
            return displayName to size
        }

        // This is the last resort, and it overwrites size; declaredLength can be -1 when the
        // length is unknown.
        try {
            val assetFileDescriptor: AssetFileDescriptor? = cr.openAssetFileDescriptor(uri, "r")
            assetFileDescriptor?.use { size = it.declaredLength.toInt() }
        }catch (e: Exception){
            writeLog(31, e.toString())
        }

        return displayName to size
    }
}
