package com.cyvotec.gwoneui.components

/**
 * Toolbar 이벤트 처리 리스너
 */

interface ToolbarListener {
    /**
     * Implemented by the host and assigned through NAToolBar.listener.
     */
    fun onItemSelected(item: ToolbarButton, index: Int)
    fun onItemLongPressed(item: ToolbarButton, index: Int)
}
