/*
 * Mutable holder for one FIDO request's user, device, authenticator and login data, filled step by
 * step by whoever holds the reference. Every string field starts non-null: empty, or "APP" for
 * reqType and "ko" for lang. The list and login info start as new empty objects. createFacetID is
 * the only method with logic: it asks DeviceUtil for the facet ID and stores an empty string when
 * that is null. The getters hand out the live list and FidoLoginInfo, so changes made through them
 * change this object.
 */
package com.cyvotec.naonpasslib.fido;

import android.content.Context;

import com.cyvotec.naonpasslib.fido.common.DeviceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The user, device and authenticator data of one FIDO request, and what is stored of it locally.
 */
public class AuthenticatorInfo {
    /**
     * Empty defaults keep key building by string concatenation, such as empId + aaID in a save
     * method, from producing the text "null".
     */
    private String userID = "";
    private String empId = "";
    private String deptId = "";
    private String aaID = "";
    private String appID = "";
    private String keyID = "";
    private String token = "";
    private String facetID = "";
    private String deviceID = "";
    /** "APP" for a request from this device, "PC" for a PC sign-in approved here. */
    private String reqType = "APP";
    /**
     * Language code used until a caller sets another.
     */
    private String lang = "ko";
    /** The FIDO_ACTION action string of the running request. */
    private String request = "";
    /** SHA-1 hash of the PIN or pattern, checked locally on authentication. */
    private String confirmData = "";
    private String loginIdType = "";
    /**
     * getAllowedAuthenticators returns this same list, so callers can change it in place.
     */
    private List<String> allowedAuthenticators = new ArrayList<>();
    private FidoLoginInfo loginInfo = new FidoLoginInfo();

    public void createFacetID(Context context) {
        String id = DeviceUtil.getFacetID(context);
        // A null result is stored as an empty string, keeping facetID non-null like the other
        // fields.
        facetID = id == null ? "" : id;
    }

    public String getUserID() { return userID; }
    public void setUserID(String userID) { this.userID = userID; }
    public String getEmpId() { return empId; }
    public void setEmpId(String empId) { this.empId = empId; }
    public String getDeptId() { return deptId; }
    public void setDeptId(String deptId) { this.deptId = deptId; }
    public String getAaID() { return aaID; }
    public void setAaID(String aaID) { this.aaID = aaID; }
    public String getAppID() { return appID; }
    public void setAppID(String appID) { this.appID = appID; }
    public String getKeyID() { return keyID; }
    public void setKeyID(String keyID) { this.keyID = keyID; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getFacetID() { return facetID; }
    public void setFacetID(String facetID) { this.facetID = facetID; }
    public String getDeviceID() { return deviceID; }
    public void setDeviceID(String deviceID) { this.deviceID = deviceID; }
    public String getReqType() { return reqType; }
    public void setReqType(String reqType) { this.reqType = reqType; }
    public String getLang() { return lang; }
    public void setLang(String lang) { this.lang = lang; }
    public String getRequest() { return request; }
    public void setRequest(String request) { this.request = request; }
    public String getConfirmData() { return confirmData; }
    public void setConfirmData(String confirmData) { this.confirmData = confirmData; }
    public String getLoginIdType() { return loginIdType; }
    public void setLoginIdType(String loginIdType) { this.loginIdType = loginIdType; }
    public List<String> getAllowedAuthenticators() { return allowedAuthenticators; }
    /**
     * Keeps the caller's list itself, so the caller's later changes show here; a null list is
     * stored as given.
     */
    public void setAllowedAuthenticators(List<String> allowedAuthenticators) { this.allowedAuthenticators = allowedAuthenticators; }
    public FidoLoginInfo getLoginInfo() { return loginInfo; }
    public void setLoginInfo(FidoLoginInfo loginInfo) { this.loginInfo = loginInfo; }
}
