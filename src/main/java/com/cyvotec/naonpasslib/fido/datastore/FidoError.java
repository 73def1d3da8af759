package com.cyvotec.naonpasslib.fido.datastore;

import com.cyvotec.naonpasslib.R;

/**
 * Result codes handed to the listener. The fingerprint codes are FingerprintManager's error codes,
 * so FingerprintAuth's errors parse straight into them.
 */
public enum FidoError {
    OX0000("0x0000", R.string.fido_error_0000),
    OX1100("0x1100", R.string.fido_error_1100),
    OX9998("0x9998", R.string.fido_error_9998),
    OX9999("0x9999", R.string.fido_error_9999),
    USER_CANCEL("10", R.string.fido_error_user_cancel),
    FP_NOT_ENROLL("11", R.string.fido_error_not_enroll_fp),
    FP_NOT_SUPPORTED("12", R.string.fido_error_not_supported_fp),
    PATTERN_AUTH_COUNT("0x2008", R.string.fido_error_pattern_count),
    PIN_AUTH_COUNT("0x2004", R.string.fido_error_pin_count);

    public final String codeText;
    public final int messageRes;

    FidoError(String codeText, int messageRes) {
        this.codeText = codeText;
        this.messageRes = messageRes;
    }

    public String getCodeText() {
        return codeText;
    }

    /** The error with this code; any other code is the generic OX9999. */
    public static FidoError parse(String code) {
        for (FidoError error : values()) {
            if (error.codeText.equals(code)) {
                return error;
            }
        }
        return OX9999;
    }
}
