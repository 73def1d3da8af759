package com.cyvotec.naonpasslib.fido.gson.response;

/**
 * Fields every FIDO server reply carries: resultCode is "0x0000" on success or a FidoError code,
 * resultMsg an optional text for the user.
 */
public class BaseResponse {
    public String resultCode;
    public String resultMsg;
}
