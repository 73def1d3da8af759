package com.cyvotec.gwoneui.components

/**
 * 탭바 스크롤시 위치 인식
 */

interface PositionListener {
    /**
     * Implemented by the host to react to the tab bar's position.
     */
    fun onPositionChanged(position: Int)
}
