/*
 * Stand-in for the maker's utility library (kr.co.cyvotec.util), which can't be had.
 * Written from its callers: SEED (KISA 128-bit block cipher, CBC with PKCS#7 padding, through the
 * app's KISA_SEED_CBC) encryption of stored credentials as Base64 text, and lenient JSON getters
 * that never throw. The key is this stand-in's own; each value carries its random IV in front of
 * the cipher text, so values stored by the maker's library can't be read back (a fresh install is
 * assumed).
 */
package kr.co.cyvotec.util;

import android.util.Base64;

import com.cyvotec.naonpasslib.fido.crypto.KISA_SEED_CBC;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

public class Util {

    private static final byte[] KEY = "gwoneui-seed-key".getBytes(StandardCharsets.US_ASCII);
    private static final int BLOCK = 16;

    /** Encrypts plain and returns the Base64 text (as bytes) of IV + cipher text. */
    public static byte[] GetSeedEncPass(String plain) {
        try {
            byte[] iv = new byte[BLOCK];
            new SecureRandom().nextBytes(iv);
            byte[] data = (plain == null ? "" : plain).getBytes(StandardCharsets.UTF_8);
            byte[] enc = KISA_SEED_CBC.SEED_CBC_Encrypt(KEY, iv, data, 0, data.length);
            byte[] all = new byte[BLOCK + enc.length];
            System.arraycopy(iv, 0, all, 0, BLOCK);
            System.arraycopy(enc, 0, all, BLOCK, enc.length);
            return Base64.encode(all, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Decrypts what GetSeedEncPass gave; "" for an empty value or one that can't be decrypted. */
    public static String GetSeedDecPass(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return "";
        }
        try {
            byte[] all = Base64.decode(encoded, Base64.NO_WRAP);
            if (all.length <= BLOCK) {
                return "";
            }
            byte[] iv = Arrays.copyOf(all, BLOCK);
            return new String(KISA_SEED_CBC.SEED_CBC_Decrypt(KEY, iv, all, BLOCK, all.length - BLOCK), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    public static String getJsonStringData(JSONObject json, String key) {
        return CommonUtil.getString(json, key);
    }

    public static JSONArray getJsonArrayData(JSONObject json, String key) {
        return CommonUtil.getJSONArray(json, key);
    }

    public static JSONObject getJsonObjectData(JSONObject json, String key) {
        return CommonUtil.getJSONObject(json, key);
    }

    public static int getJsonIntData(JSONObject json, String key) {
        return CommonUtil.getInt(json, key);
    }
}
