/*
 * Thin wrapper over BouncyCastle. Both public methods go through process, which builds a new
 * padded CBC cipher on every call, so nothing is shared between calls. Encryption pads the input
 * up to the next multiple of 16 bytes. Decryption removes the padding and throws when it is
 * malformed.
 */
package com.cyvotec.naonpasslib.fido.crypto;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.util.Arrays;

/**
 * SEED (128-bit key, 16-byte IV) in CBC mode with PKCS#7 padding, done by BouncyCastle's
 * SEEDEngine.
 */
public class KISA_SEED_CBC {

    public static byte[] SEED_CBC_Encrypt(byte[] key, byte[] iv, byte[] in, int off, int len) {
        // For example, 20 input bytes give 32 output bytes, and 16 input bytes also give 32,
        // because PKCS#7 always adds at least one byte.
        return process(true, key, iv, in, off, len);
    }

    public static byte[] SEED_CBC_Decrypt(byte[] key, byte[] iv, byte[] in, int off, int len) {
        return process(false, key, iv, in, off, len);
    }

    private static byte[] process(boolean encrypt, byte[] key, byte[] iv, byte[] in, int off, int len) {
        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()), new PKCS7Padding());
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
        // getOutputSize is an upper bound; on decryption it still counts the padding that doFinal
        // strips.
        byte[] out = new byte[cipher.getOutputSize(len)];
        int written = cipher.processBytes(in, off, len, out, 0);
        try {
            written += cipher.doFinal(out, written);
        } catch (org.bouncycastle.crypto.InvalidCipherTextException e) {
            // Turns the checked padding failure into an unchecked exception; on decryption a wrong
            // key or IV usually surfaces here.
            throw new IllegalArgumentException("SEED-CBC: bad padding", e);
        }
        // Trims to the bytes actually produced; for example, a 32-byte buffer holding 20 decrypted
        // bytes becomes 20.
        return Arrays.copyOf(out, written);
    }
}
