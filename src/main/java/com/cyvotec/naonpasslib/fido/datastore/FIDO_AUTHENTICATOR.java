package com.cyvotec.naonpasslib.fido.datastore;

import com.cyvotec.naonpasslib.R;

/**
 * The three authenticators by AAID. data carries the hash of a newly drawn PIN or pattern from
 * its screen to the registration.
 */
public enum FIDO_AUTHENTICATOR {
    FINGERPRINT("0000#0002", R.string.fido_authenticator_fp, R.drawable.fido_select_fp),
    PASSCODE("0000#0004", R.string.fido_authenticator_pin, R.drawable.fido_select_pin),
    PATTERN("0000#0008", R.string.fido_authenticator_pattern, R.drawable.fido_select_pattern);

    public final String code;
    public final int nameRes;
    public final int iconRes;
    private String data = "";

    FIDO_AUTHENTICATOR(String code, int nameRes, int iconRes) {
        this.code = code;
        this.nameRes = nameRes;
        this.iconRes = iconRes;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /** The authenticator with this AAID, or null for an unknown one. */
    public static FIDO_AUTHENTICATOR parse(String code) {
        for (FIDO_AUTHENTICATOR authenticator : values()) {
            if (authenticator.code.equals(code)) {
                return authenticator;
            }
        }
        return null;
    }
}
