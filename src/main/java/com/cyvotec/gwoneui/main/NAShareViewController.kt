/*
 * Receives content shared to the app and hands it on to NAMainViewController, then closes itself
 * without animation. handleIntent runs when the screen is set up and again for each new intent. It
 * clears any stored push data, then either shows an information dialog whose action closes the
 * screen, or copies the action, type, text and stream extras into a new-task intent for the main
 * screen.
 */
package com.cyvotec.gwoneui.main

import android.content.Intent
import android.os.Parcelable
import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.components.NAViewController
import com.cyvotec.gwoneui.datastore.NADataStore
import com.cyvotec.gwoneui.helper.writeLog

class NAShareViewController : NAViewController() {

    override fun setupContent() {
        writeLog(31, "NAShareView createView()")
        handleIntent()
    }

    override fun finish() {
        super.finish()
        // Zero animation resources make the hand-off to the main screen show no transition.
        overridePendingTransition(0, 0)
    }

    // Forwards shared content to the main screen; more than 10 files are refused with a dialog.
    fun handleIntent() {
        // Stored push data is cleared on every share, including refused ones.
        NADataStore.shared.fcmPushData = null
        val action = intent.action
        val type = intent.type
        // A non-empty value marks the share as refused; only multiple-file shares are counted.
        var shouldFinish = ""
        if (Intent.ACTION_SEND_MULTIPLE == action) {
            val intent = this.intent
            if (intent != null) {
                val files = intent.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM)
                // Exactly 10 files still pass; 11 or more trigger the dialog.
                if (files != null && files.size > 10) {
                    shouldFinish = "1"
                }
            }
        }
        if (shouldFinish.isNotEmpty()) {
            val title = getString(R.string.Information)
            val message = getString(R.string.file_share_count_limit)
            showDialog(R.style.Theme_AppCompat_Light_Dialog, title, message,
                    Runnable {
                        finish()
                    }
            )
        } else {
            val intent = Intent(this, NAMainViewController::class.java)
            intent.action = action
            intent.type = type
            // Single shares carry the text and one stream, multiple shares only the stream list;
            // other actions forward just action and type.
            if (Intent.ACTION_SEND == action) {
                intent.putExtra(Intent.EXTRA_TEXT, this.intent.getStringExtra(Intent.EXTRA_TEXT))
                intent.putExtra(Intent.EXTRA_STREAM, this.intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM))
            } else if (Intent.ACTION_SEND_MULTIPLE == action) {
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, this.intent.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM))
            }
            // The main screen starts with FLAG_ACTIVITY_NEW_TASK, and this screen finishes right
            // after.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            this.startActivity(intent)
            this.finish()
        }
    }

    /**
     * A share that arrives while this screen exists becomes the current intent and is handled
     * the same way.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        writeLog(31, "NAShareView onNewIntent()")
        this.handleIntent()
    }
}
