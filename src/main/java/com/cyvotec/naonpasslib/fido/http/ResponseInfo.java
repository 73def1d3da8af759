/*
 * Collects what one request produced, its status, error, message, token and authenticator lists,
 * set while the reply is processed and read by the listeners. The defaults are empty strings and
 * lists, so an untouched field reads as empty rather than null, except fidoError, which stays null
 * until a failure sets it.
 */
package com.cyvotec.naonpasslib.fido.http;

import android.content.Context;

import com.cyvotec.naonpasslib.R;
import com.cyvotec.naonpasslib.fido.datastore.FidoError;
import com.cyvotec.naonpasslib.fido.gson.response.RespAuthenticator;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of one FIDO server request as the listeners see it.
 */
public class ResponseInfo {
    /** HTTP status; 0 when no reply arrived. */
    private int statusCode = 0;
    private FidoError fidoError;
    private String resultMsg = "";
    private String token = "";
    private List<RespAuthenticator> authenticators = new ArrayList<>();
    private List<String> fidoAAIDs = new ArrayList<>();

    public int getStatusCode() { return statusCode; }
    public void setStatusCode(int statusCode) { this.statusCode = statusCode; }
    public FidoError getFidoError() { return fidoError; }
    public void setFidoError(FidoError fidoError) { this.fidoError = fidoError; }
    public String getResultMsg() { return resultMsg; }
    public void setResultMsg(String resultMsg) { this.resultMsg = resultMsg; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public List<RespAuthenticator> getAuthenticators() { return authenticators; }
    public void setAuthenticators(List<RespAuthenticator> authenticators) { this.authenticators = authenticators; }
    public List<String> getFidoAAIDs() { return fidoAAIDs; }
    public void setFidoAAIDs(List<String> fidoAAIDs) { this.fidoAAIDs = fidoAAIDs; }

    /** The server's message if it sent one, else the text of the error code. */
    public String toErrorMsg(Context context) {
        // An empty message counts as none.
        if (resultMsg != null && !resultMsg.isEmpty()) {
            return resultMsg;
        }
        // Without a server message or a recorded error, OX9999 supplies the text. Example: no
        // message, fidoError OX9998 and status 500 give its message text followed by its code text
        // and 500 in parentheses; status 0 or 200 leaves the number out.
        FidoError error = fidoError != null ? fidoError : FidoError.OX9999;
        return context.getString(error.messageRes) + " (" + error.codeText
                + (statusCode != 0 && statusCode != 200 ? ", " + statusCode : "") + ")";
    }

    @Override
    public String toString() {
        return "ResponseInfo(statusCode=" + statusCode + ", fidoError=" + fidoError + ", resultMsg=" + resultMsg + ")";
    }
}
