package com.cyvotec.naonpasslib.fido.gson.request

/** Body sent to the facet-list URL (the appID of the register / authentication reply). */
class RequestFacetID(
    val reqType: String?,
    val userID: String?,
    val token: String?,
    val lang: String?,
    val appCode: String?
)
