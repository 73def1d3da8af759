package com.cyvotec.naonpasslib.fido.gson.response;

import java.util.List;

/**
 * Reply to IF_HAPP_FIDO_001_reqRegister and IF_HAPP_FIDO_004_reqAuthentication: the facet-list
 * URL (appID), the request token and the policy.
 */
public class ResponseRegAndAuth extends BaseResponse {
    public String appID = "";
    public String token = "";
    public String loginIdType = "";
    public List<String> acceptedAaids;
    public List<String> rejectUserIds;

    public List<String> getAcceptedAaids() { return acceptedAaids; }
    public List<String> getRejectUserIds() { return rejectUserIds; }
}
