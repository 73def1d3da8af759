/*
 * Animates the enlarged image back down onto the grid item it came from, then hides it. It cancels
 * any running zoom and measures the full viewer area and the anchor item in the same coordinate
 * frame. It then scales the image from its top-left corner to fit the item. The running set is
 * kept in owner.zoomAnimator so a later expand or collapse can cancel it, and both of its ending
 * paths clear that field.
 */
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

class CollapseAnimationRunnable(val owner: MultiViewerFragment, val anchorView: View) : Runnable {

    override fun run() {

        // 현재의 애니메이션을 취소하고, 본래의 디메인으로 줄여져야한다.
        // anchorView 는 현재 확대된 이미지가 보여지는 뷰의 아이템이다.
        val expandedImage = owner.expandedImageView
        val startBounds = Rect() // 확대된 이미지의 시작 위치
        val endBounds = Rect() // 원래 아이템의 시작 위치.
        val globalOffset = Point()

        owner.zoomAnimator?.cancel()

        // Both rects start in screen coordinates; subtracting the root's offset from each gives
        // them the same origin as multiRoot.
        owner.multiRoot.getGlobalVisibleRect(startBounds, globalOffset)
        anchorView.getGlobalVisibleRect(endBounds)

        endBounds.offset(-globalOffset.x, -globalOffset.y)
        startBounds.offset(-globalOffset.x, -globalOffset.y)

        val startRect = RectF(startBounds)
        val endRect = RectF(endBounds)

        // Target scale is item size over full size, e.g. 270/1080 = 0.25; X and Y get separate
        // factors, so the aspect ratio may change on the way down.
        var startScaleX : Float = endRect.width() / startRect.width()
        var startScaleY : Float = endRect.height() / startRect.height()

        // 확대된 이미지의 left-top 리셋 및 애니메이션 시작.
        expandedImage.pivotX = 0f
        expandedImage.pivotY = 0f

        val set = AnimatorSet()
        // Only end values are given, so each property animates from its current value, which lets
        // a collapse start partway through an expansion.
        set.play(ObjectAnimator.ofFloat(expandedImage, View.X, endRect.left))
                .with(ObjectAnimator.ofFloat(expandedImage, View.Y, endRect.top))
                .with(ObjectAnimator.ofFloat(expandedImage, View.SCALE_X, startScaleX))
                .with(ObjectAnimator.ofFloat(expandedImage, View.SCALE_Y, startScaleY))

        set.duration = owner.animDuration.toLong()
        set.interpolator = DecelerateInterpolator()
        set.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // 리셋이 완료되면 zoomed 이미지를 숨긴다.
                // 애니메이션 참조를 null 할당해서 Garbage Collector 한테 알림을 준다.
                expandedImage.visibility = View.GONE
                owner.zoomAnimator = null
            }

            override fun onAnimationCancel(animation: Animator) {
                expandedImage.visibility = View.GONE
                owner.zoomAnimator = null
            }
        })

        set.start()
        owner.zoomAnimator = set
    }
}
