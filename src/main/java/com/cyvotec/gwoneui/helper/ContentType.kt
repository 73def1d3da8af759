/*
 * Four content kinds: text, URL, thumbnail and file.
 */
package com.cyvotec.gwoneui.helper

enum class ContentType {
    TEXT,
    URL,
    THUMBNAIL,
    FILE
}
