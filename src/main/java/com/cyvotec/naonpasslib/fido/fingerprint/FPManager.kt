package com.cyvotec.naonpasslib.fido.fingerprint

import android.content.Context
import com.cyvotec.naonpasslib.fido.NAAppPassManager

object FPManager {
    /**
     * 0: no usable sensor, 1: a sensor but no enrolled finger, 2: ready; see
     * NAAppPassManager.isFingerprintAvaliable.
     */
    fun checkFingerprintAvailable(context: Context?): Int {
        return if (context == null) 0 else NAAppPassManager.getInstance(context).isFingerprintAvaliable()
    }
}
