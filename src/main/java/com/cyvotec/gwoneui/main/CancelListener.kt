/*
 * Callback that FileSendRecvStatusView calls from its cancel button and back press.
 */
package com.cyvotec.gwoneui.main

interface CancelListener {
    fun onCancel()
}
