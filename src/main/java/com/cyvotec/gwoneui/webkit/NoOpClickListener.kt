package com.cyvotec.gwoneui.webkit

import android.content.DialogInterface

/**
 * 응답 처리하지 않을 때 사용 가능한 클릭 리스너 ( no-op )
 */
internal object NoOpClickListener : DialogInterface.OnClickListener {
    /**
     * Dialog buttons dismiss the dialog on their own, so there is nothing to do here.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        /* 아무 동작도 하지 않음 */
    }
}
