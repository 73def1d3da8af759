package com.cyvotec.gwoneui.main

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import android.view.animation.DecelerateInterpolator

/**
 * Grows the expanded image from the anchor item's bounds to fill multiRoot, then refreshes that
 * item and pops the back stack.
 */
class ExpandAnimationRunnable(val owner: MultiViewerFragment, val anchorView: View, val position: Int) : Runnable {
    override fun run() {

        // 확대 애니메이션에 필요한 값들을 준비한다.
        val expandedImage = owner.expandedImageView
        val startBounds = Rect() // 뷰 시작 위치
        val endBounds = Rect() // 확장된 이미지의 최종 위치
        val globalOffset = Point() // 확장될 영역의 global offset

        // 이전에 실행하고 있던 애니메이터가 있다면 취소한다.
        owner.zoomAnimator?.cancel()

        // 확장 시작점으로 사용할 위치의 bounds 값을 구한다.
        // GlobalVisibleRect() 는 view 화면의 global 좌표를 반환한다.
        // The top-left corner of the screen is (0, 0)
        anchorView.getGlobalVisibleRect(startBounds)

        // 확장될 영역의 global bounds 값을 구한다. 얘도 global 의 값이어야 나중에 startBounds 와 얼라인이 채워진다.
        owner.multiRoot.getGlobalVisibleRect(endBounds, globalOffset)

        // 두 영역을 같은 기준 좌표로 맞추기 위해서 offset 을 빼준다.
        startBounds.offset(-globalOffset.x, -globalOffset.y)
        endBounds.offset(-globalOffset.x, -globalOffset.y)

        // 애니메이션을 위한 스케일을 계산한다.
        val startRect = RectF(startBounds)
        val endRect = RectF(endBounds)
        // Only the width ratio is used, for both axes; e.g. a 200px-wide item in a 1000px root
        // starts at scale 0.2.
        val startScale : Float = startRect.width() / endRect.width()

        expandedImage.visibility = View.VISIBLE

        // 이미지 뷰가 global bounds 값을 화면상에 전체를 채우도록 pivot point 는 top-left rect corner 로 설정한다.
        expandedImage.pivotX = 0f
        expandedImage.pivotY = 0f

        val set = AnimatorSet()
        set.play(ObjectAnimator.ofFloat(expandedImage, View.X, startRect.left, endRect.left))
                .with(ObjectAnimator.ofFloat(expandedImage, View.Y, startRect.top, endRect.top))
                .with(ObjectAnimator.ofFloat(expandedImage, View.SCALE_X, startScale, 1f))
                .with(ObjectAnimator.ofFloat(expandedImage, View.SCALE_Y, startScale, 1f))

        set.duration = owner.animDuration.toLong()
        set.interpolator = DecelerateInterpolator()
        set.addListener(object : AnimatorListenerAdapter() {
            private var cancelled = false

            override fun onAnimationEnd(animation: Animator) {
                if (cancelled) return
                owner.zoomAnimator = null
                owner.webBrowserView.notifyItemChanged(position)
                owner.popBackStack()
            }

            // Cancel does the same cleanup as end, so an interrupted expansion still refreshes the
            // item and pops the back stack.
            override fun onAnimationCancel(animation: Animator) {
                cancelled = true
                owner.zoomAnimator = null
                owner.webBrowserView.notifyItemChanged(position)
                owner.popBackStack()
            }
        })
        set.start()
        // Kept so the next expand or collapse can cancel this set first.
        owner.zoomAnimator = set
    }
}
