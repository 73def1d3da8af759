package com.cyvotec.gwoneui.main

import com.cyvotec.gwoneui.helper.ShareUtils

/**
 * Index 0 opens app settings before finishing. Index 1 only finishes. Others throw.
 */
class FinishRunnable(private val index: Int, private val parent: LoginFragment): Runnable {
    override fun run() {
        when (index) {
            0 -> {
                ShareUtils.openAppSettings(parent.getViewController())
                parent.getViewController().finish()
            }
            1 -> {
                parent.getViewController().finish()
            }
            else -> throw NullPointerException()
        }
    }
}
