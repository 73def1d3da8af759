package com.cyvotec.naonpasslib

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import com.cyvotec.naonpasslib.fido.ui.NAPassDialog
import java.util.Locale

/**
 * Applies the library's language code (ko, en, jp, cn, vi) to context's resources.
 */
fun updateConfiguration(context: Context, lang: String) {
    val locale = when (lang) {
        "en" -> Locale.ENGLISH
        "jp" -> Locale.JAPANESE
        "cn" -> Locale.CHINESE
        "vi" -> Locale("vi")
        else -> Locale.KOREAN
    }
    Locale.setDefault(locale)
    val configuration = Configuration(context.resources.configuration)
    configuration.setLocale(locale)
    @Suppress("DEPRECATION")
    context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
}

/**
 * Shows a server or policy error; confirming it ends the flow as cancelled (message 10).
 */
fun showErrorAlert(activity: Activity, message: String, handler: Handler) {
    val dialog = NAPassDialog.Builder(activity)
        .setTitle(R.string.fido_info)
        .setMessage(message)
        .setCancelable(false)
        .build()
    dialog.show()
    dialog.setButtonListener(0, android.view.View.OnClickListener {
        dialog.dismiss()
        handler.sendEmptyMessage(10)
    })
}
