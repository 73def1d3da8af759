/*
 * Completion callback for the cache dialog's cookie removal; it logs out whatever the result.
 */
package com.cyvotec.gwoneui.setting

import android.webkit.ValueCallback
import com.cyvotec.gwoneui.helper.SessionManager

// 쿠키 삭제 완료 콜백
internal object CookieClearCallback : ValueCallback<Boolean> {
	override fun onReceiveValue(value: Boolean?) {
		SessionManager.logout(false)
	}
}
