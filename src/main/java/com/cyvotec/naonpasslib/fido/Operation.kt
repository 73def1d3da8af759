package com.cyvotec.naonpasslib.fido

/**
 * Command codes of the FIDO server requests; 10 is taken by the authenticator list request.
 */
object Operation {
    const val REG = 1
    const val REG_FACETLIST = 2
    const val REG_RESPONSE = 3
    const val AUTH = 4
    const val AUTH_FACETLIST = 5
    const val AUTH_RESPONSE = 6
    const val DEREG = 7
}
