package com.cyvotec.naonpasslib.fido.viewmodel

import android.os.Handler
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.cyvotec.naonpasslib.fido.datastore.FIDO_AUTHENTICATOR

/**
 * State NAAppPassActivity shares with its fragments.
 */
class PagerViewModel : ViewModel() {
    /** The activity's handler; every step of the flow is a message to it. */
    lateinit var handler: Handler

    /** 0 register, 1 authenticate, 2 deregister. */
    val type = MutableLiveData<Int>()

    /** AAIDs offered on the select screen. */
    val allowedAuthenticators = MutableLiveData<List<String>>()

    /** Stored hash the PIN or pattern is checked against. */
    val confirmData = MutableLiveData<String>()

    val authenticator = MutableLiveData<FIDO_AUTHENTICATOR>()

    /** Set for registration: the complete screen closes the activity by itself. */
    var autoClose: Boolean = false
}
