package com.cyvotec.gwoneui.components

/**
 * Toolbar 뱃지
 * @property count Int
 */

class ToolbarBadge(title: String = "", count: Int = 0, backgroundDrawableResId: Int = 0, textColor: Int = 0) {
    /**
     * Only count is kept; the other constructor arguments are not stored.
     */
    val count = count
}
