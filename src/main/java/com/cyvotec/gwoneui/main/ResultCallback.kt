/*
 * Callback pair: onResult receives a key-value map, and onClosed signals closing without one.
 */
package com.cyvotec.gwoneui.main

interface ResultCallback {

    fun onResult(result: Map<String, Any?>)
    fun onClosed()

}
