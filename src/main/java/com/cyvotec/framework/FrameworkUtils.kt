package com.cyvotec.framework

import android.content.Context
import android.util.TypedValue
import com.cyvotec.gwoneui.browser.NAWebBrowserView
import com.cyvotec.gwoneui.browser.RemoveAllViewsRunnable
import com.cyvotec.gwoneui.webkit.NAWebKitView
import com.cyvotec.gwoneui.webkit.WebViewListener
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Small helpers shared by the app: text, size and date formats, hashes and checks.
 */
object FrameworkUtils {

    /** A host name or IPv4 address with an optional port, e.g. "gw.example.com:8080". */
    private val DOMAIN = Regex("^[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*(:[0-9]{1,5})?$")

    @JvmStatic
    fun isValidDomain(domain: String?): Boolean = domain != null && DOMAIN.matches(domain.trim())

    @JvmStatic
    fun isValid(domain: String?): Boolean = isValidDomain(domain)

    /** Lower-case hex SHA-256 of the UTF-8 text. */
    @JvmStatic
    fun sha256(text: String?): String {
        val digest = MessageDigest.getInstance("SHA-256").digest((text ?: "").toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { String.format("%02x", it.toInt() and 0xFF) }
    }

    @JvmStatic
    fun getSHA256(text: String?): String = sha256(text)

    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()

    /** "Confirm" on a web page error: the delegate closes that web view. */
    @JvmStatic
    fun closeWebView(listener: WebViewListener, view: NAWebKitView?) {
        listener.closeWebView(view)
    }

    @JvmStatic
    fun decode(text: String?, charset: String): String? = if (text == null) null else URLDecoder.decode(text, charset)

    @JvmStatic
    fun decodeUrl(text: String): String = URLDecoder.decode(text, "UTF-8")

    @JvmStatic
    fun formatDate(millis: Long, pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(Date(millis))

    /** "512 B", "1.5 KB", "2.0 MB", "1.1 GB". */
    @JvmStatic
    fun formatFileSize(size: Long?): String = formatBytes(size ?: 0L)

    /** The text after the last '.', or "" when there is none. */
    @JvmStatic
    fun getFileExtension(name: String?): String {
        val n = name ?: return ""
        val i = n.lastIndexOf('.')
        return if (i < 0 || i == n.length - 1) "" else n.substring(i + 1)
    }

    @JvmStatic
    fun join(items: Collection<*>?, separator: String): String = items?.joinToString(separator) ?: ""
}

fun formatBytes(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    val units = arrayOf("KB", "MB", "GB", "TB")
    var value = bytes / 1024.0
    var unit = 0
    while (value >= 1024 && unit < units.size - 1) {
        value /= 1024
        unit++
    }
    return String.format(Locale.US, "%.1f %s", value, units[unit])
}

/**
 * Closes every tab at once. Its caller NAMainViewManager.gotoHome then removes the browser and
 * selects the first tab, so the delayed webBrowserViewClose would find the browser gone.
 */
fun NAWebBrowserView.closeWebViewAndGotoHome(gotoHome: Boolean) = RemoveAllViewsRunnable(this).run()

fun NAWebBrowserView.closeAllWebViews(gotoHome: Boolean) = webBrowserViewClose(gotoHome, null)

/** Opens the URL as a new tab of the browser that is already open. */
fun NAWebBrowserView.requestLoadURL(source: NAWebKitView?, url: String, postData: String, headers: HashMap<String, String>?) =
    onPostRequested(source, url, postData, headers)

fun NAWebBrowserView.loadUrl(source: NAWebKitView?, url: String, postData: String) = onPostRequested(source, url, postData, null)
