/*
 * Immutable record of one shared item: its kind, source URI, name, extension, sizes, text, path
 * and base64 thumbnail.
 */
package com.cyvotec.gwoneui.helper

import android.net.Uri

data class ShareData(
        val uri: Uri = Uri.EMPTY,
        val type: ContentType,
        val name: String = "",
        val ext: String = "",
        val byteSize: Int = 0,
        val kbSize: Int = 0,
        val text: String = "",
        val filePath: String = "",
        val base64Data: String = ""
)
