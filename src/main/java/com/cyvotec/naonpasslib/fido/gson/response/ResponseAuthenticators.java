package com.cyvotec.naonpasslib.fido.gson.response;

import java.util.List;

/**
 * Reply to IF_HAPP_FIDO_009_getAuthenticators: the authenticators registered for the employee on
 * this device, and the AAIDs the server offers.
 */
public class ResponseAuthenticators extends BaseResponse {
    public List<RespAuthenticator> authenticators;
    public List<String> fidoAAIDs;
}
