/*
 * Value class for one authenticator entry, compared by its key id and AAID together, so
 * equality-based lookups such as List.contains match by content.
 */
package com.cyvotec.naonpasslib.fido.gson.response;

/**
 * One registered authenticator: the key id made at registration and its AAID.
 */
public class RespAuthenticator {
    /**
     * These empty defaults are always overwritten by the constructor, null included.
     */
    public String keyID = "";
    public String aaID = "";

    public RespAuthenticator(String keyID, String aaID) {
        this.keyID = keyID;
        this.aaID = aaID;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RespAuthenticator)) return false;
        RespAuthenticator other = (RespAuthenticator) o;
        // Objects.equals counts two null fields as equal, so entries missing the same ids still
        // compare equal.
        return java.util.Objects.equals(keyID, other.keyID) && java.util.Objects.equals(aaID, other.aaID);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(keyID, aaID);
    }

    @Override
    public String toString() {
        return "RespAuthenticator(keyID=" + keyID + ", aaID=" + aaID + ")";
    }
}
