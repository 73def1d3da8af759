package com.cyvotec.naonpasslib.fido.gson.response;

import java.util.List;

/**
 * Reply of the facet-list URL: the facet ids ("android:apk-key-hash:...") the server trusts.
 */
public class ResponseFacetIDs extends BaseResponse {
    public List<String> trustedFacetIDs;

    public List<String> getTrustedFacetIDs() { return trustedFacetIDs; }
}
