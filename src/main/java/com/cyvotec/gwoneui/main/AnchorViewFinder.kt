package com.cyvotec.gwoneui.main

import android.view.View

/** 선택된 항목의 뷰를 찾아 원래 위치로 축소하고, 찾지 못하면 확대 이미지를 숨긴다. */
class AnchorViewFinder(val owner: MultiViewerFragment) : Runnable {
    override fun run() {
        // DO [ 원래 상태로 애니메이션 ]
        owner.recyclerView.layoutManager?.let { lm ->

            for(i in 0 until lm.childCount) {

                val view = lm.getChildAt(i)
                if(null == view) {
                    continue
                }

                if(lm.getPosition(view) == owner.selectItemIndex) {
                    owner.zoomOutImageToThumb(view)
                    return
                }

            }

            // No attached child holds the selected index, e.g. it scrolled out of view, so the
            // image is hidden without animating.
            owner.expandedImageView.visibility = View.GONE
            owner.zoomAnimator = null

        }
    }
}
