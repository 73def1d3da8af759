package com.cyvotec.gwoneui.browser

/**
 * Declares no members, so any class can implement it.
 */
interface BrowserCallback {
}
