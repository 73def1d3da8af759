package com.cyvotec.naonpasslib.fido.gson.response;

/**
 * Reply to IF_HAPP_FIDO_005_reqAuthenticationResponse: the login token the groupware accepts.
 */
public class ResponseAuthResp extends BaseResponse {
    public String token = "";
}
