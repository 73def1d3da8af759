/*
 * Selects the multi-viewer page at its tabIndex when the bound view is clicked.
 */
package com.cyvotec.gwoneui.main

import android.view.View

internal class PageClickListener(private val owner: MultiViewerFragment.MultiViewerAdapter, private val tabIndex: Int): View.OnClickListener {
    override fun onClick(view: View) {
        owner.fragment.selectItem(tabIndex)
    }
}
