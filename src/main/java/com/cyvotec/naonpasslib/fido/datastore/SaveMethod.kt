package com.cyvotec.naonpasslib.fido.datastore

import android.content.Context
import com.cyvotec.naonpasslib.fido.AuthenticatorInfo

/**
 * How the local FIDO data of one authenticator is keyed and kept (SEED-encrypted preferences).
 */
interface SaveMethod {
    /** Reads the data under aaidKey (or the key of info when empty) into info. */
    fun loadSEEDData(context: Context, domain: String, aaidKey: String, info: AuthenticatorInfo): Boolean

    /** The key of info's authenticator; also the alias of its key pair. */
    fun getUserAAIDKey(info: AuthenticatorInfo): String

    fun saveSEEDData(context: Context, domain: String, info: AuthenticatorInfo): Boolean

    fun deleteSEEDData(context: Context, domain: String, info: AuthenticatorInfo): Boolean
}
