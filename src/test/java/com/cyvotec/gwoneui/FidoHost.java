package com.cyvotec.gwoneui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.cyvotec.naonpasslib.NAAppPassActivity;
import com.cyvotec.naonpasslib.fido.pattern.PatternLockView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The device's part of the app's FIDO work under Robolectric, which has none of it (the README names
 * these stand-ins): the AndroidKeyStore, here a java.security Provider of that name that makes RSA key
 * pairs and keeps them by alias; the app's signing certificate in its package info, whose facet ID
 * ("android:apk-key-hash:gpcPD0f…") is the one the server stand-in trusts; and the fingerprint sensor,
 * answered through Robolectric's ShadowFingerprintManager. Also what a user does on NAAppPassActivity.
 */
final class FidoHost {
    /** A self-signed certificate standing for the key the app is signed with. */
    private static final String SIGNING_CERT = "MIIBVjCB/aADAgECAgh4LZqmv4IKADAKBggqhkjOPQQDAjAfMR0wGwYDVQQDExRIYW5iaXQgR3JvdXB3YXJlIEFwcDAgFw0yNjEy"
            + "MTcxODMyMDZaGA8yMTI2MTEyMzE4MzIwNlowHzEdMBsGA1UEAxMUSGFuYml0IEdyb3Vwd2FyZSBBcHAwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAASJ"
            + "42XJ+UVOXmDyn7T/cq/cVlaN04/bpzUlmr0iYYpASZUkzp60NaeXv5Cuc9D7EUYV/Bp99JXtDRdhkHfyxP82oyEwHzAdBgNVHQ4EFgQUrgUDSX101e09"
            + "xWcZO7uhy6mfudUwCgYIKoZIzj0EAwIDSAAwRQIgLz3fKbelXYMQ2T0vT9Im6+TyyusUJqA8k7ZYrn3Pc6QCIQDunI1e0shFyvqxR6UDezfmx3S3jDpX"
            + "g8Tjv/zvsXCMbA==";

    private FidoHost() {
    }

    /** An empty key store, the signed package and a sensor with one enrolled finger (or no sensor). */
    static void install(AppHarness h, boolean fingerprintSensor) {
        // One provider per sandbox (the app keeps the KeyStore it got), emptied for each new device.
        Provider ks = Security.getProvider(KeyStoreProvider.NAME);
        if (ks instanceof KeyStoreProvider) {
            ((KeyStoreProvider) ks).pairs.clear();
        } else {
            Security.removeProvider(KeyStoreProvider.NAME);
            Security.addProvider(new KeyStoreProvider());
        }
        shadowOf(h.app.getPackageManager()).getInternalMutablePackageInfo(h.app.getPackageName()).signatures =
                new Signature[] {new Signature(Base64.decode(SIGNING_CERT, Base64.DEFAULT))};
        FingerprintManager fm = h.app.getSystemService(FingerprintManager.class);
        ShadowFingerprintManager sensor = Shadow.extract(fm);
        sensor.setIsHardwareDetected(fingerprintSensor);
        sensor.setDefaultFingerprints(fingerprintSensor ? 1 : 0);
    }

    /** The finger on the sensor. */
    static void touchSensor(AppHarness h) {
        ((ShadowFingerprintManager) Shadow.extract(h.app.getSystemService(FingerprintManager.class))).authenticationSucceeds();
        settle(h);
    }

    private static ActivityController<NAAppPassActivity> pass;

    /**
     * Runs the NAAppPassActivity the app asked Android to start, over the paused main activity, as
     * Android would; null when none was asked for.
     */
    static NAAppPassActivity start(AppHarness h) {
        Intent[] started = new Intent[1];
        h.idleUntil(() -> {
            for (Intent i; (i = shadowOf(h.app).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && NAAppPassActivity.class.getName().equals(i.getComponent().getClassName())) {
                    started[0] = i;
                    return true;
                }
            }
            return false;
        }, 5000);
        if (started[0] == null) return null;
        h.controller.pause();
        pass = Robolectric.buildActivity(NAAppPassActivity.class, started[0]).setup();
        settle(h);
        return pass.get();
    }

    /**
     * Runs the app until its FIDO steps wait for the user: the library's requests (AsyncTasks) answered
     * and the steps they put off (by a second) taken.
     */
    static void settle(AppHarness h) {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int round = 0; round < 10; round++) {
            long started = tasks.getTaskCount();
            h.idleUntil(() -> tasks.getActiveCount() == 0, 10_000);
            h.idle(1100);
            long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
            if (tasks.getTaskCount() == started && (next == 0 || next > SystemClock.uptimeMillis() + 1100)) return;
        }
    }

    /** Once NAAppPassActivity has finished itself: it goes, and the main activity comes back. */
    static void finish(AppHarness h) {
        if (!h.idleUntil(() -> pass.get().isFinishing(), 5000)) {
            throw new AssertionError("the app pass screen stays: " + h.screenText(pass.get().getWindow().getDecorView()));
        }
        pass.pause().stop().destroy();
        h.controller.resume();
        h.idle(1000);
    }

    /** The OS renews the key pair under this alias (as after a change of the device's security): the old private key is gone. */
    static void renewKey(String alias) {
        KeyStoreProvider ks = (KeyStoreProvider) Security.getProvider(KeyStoreProvider.NAME);
        if (ks.pairs.remove(alias) == null) throw new AssertionError("no key " + alias + " in " + ks.pairs.keySet());
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias, android.security.keystore.KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4)).build();
        Generator g = new Generator(ks.pairs);
        g.initialize(spec, null);
        g.generateKeyPair();
    }

    /** The screen NAAppPassActivity shows now (SelectFragment, PinFragment, PatternFragment …). */
    static Fragment screen(NAAppPassActivity a) {
        Fragment host = a.getSupportFragmentManager().getPrimaryNavigationFragment();
        return host == null || host.getChildFragmentManager().getFragments().isEmpty() ? null
                : host.getChildFragmentManager().getFragments().get(0);
    }

    /** Taps the select screen's button of this authenticator. */
    static void choose(AppHarness h, NAAppPassActivity a, String aaid) {
        View root = screen(a).requireView();
        for (int i = 0; i < 3; i++) {
            View b = root.findViewById(com.cyvotec.naonpasslib.R.id.fido_select_auth0 + i);
            if (b.getVisibility() == View.VISIBLE && b.getTag() != null && aaid.equals(((com.cyvotec.naonpasslib.fido.datastore.FIDO_AUTHENTICATOR) b.getTag()).code)) {
                b.performClick();
                h.idle(500);
                return;
            }
        }
        throw new AssertionError("no button for " + aaid);
    }

    /** Types digits on the PIN pad (the 0 key is the eleventh), then lets the steps they start run. */
    static void pin(AppHarness h, NAAppPassActivity a, String digits) {
        keys(a, digits);
        settle(h);
    }

    /** Only the taps on the PIN pad. */
    static void keys(NAAppPassActivity a, String digits) {
        View root = screen(a).requireView();
        for (char c : digits.toCharArray()) {
            int key = c == '0' ? 10 : c - '1';
            root.findViewById(com.cyvotec.naonpasslib.R.id.lockscreen_num01 + key).performClick();
        }
    }

    /** Draws a pattern through the dots (indexes 0-8, row by row) with one finger. */
    static void pattern(AppHarness h, NAAppPassActivity a, int... dots) {
        PatternLockView v = screen(a).requireView().findViewById(com.cyvotec.naonpasslib.R.id.patter_lock_view);
        float w = v.getWidth() / 3f, hh = v.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, action, (dots[i] % 3 + 0.5f) * w, (dots[i] / 3 + 0.5f) * hh, 0));
        }
        int last = dots[dots.length - 1];
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + dots.length * 50, MotionEvent.ACTION_UP, (last % 3 + 0.5f) * w, (last / 3 + 0.5f) * hh, 0));
        settle(h);
    }

    /** Taps button 0 or 1 of the NAPassDialog showing now. */
    static void tapPass(AppHarness h, int button) {
        h.dialog().findViewById(button == 0 ? R.id.na_pass_dialog_button0 : R.id.na_pass_dialog_button1).performClick();
        settle(h);
    }

    /** The device's AndroidKeyStore: RSA key pairs made for an alias (KeyGenParameterSpec) and kept under it. */
    static final class KeyStoreProvider extends Provider {
        static final String NAME = "AndroidKeyStore";
        final Map<String, KeyPair> pairs = new HashMap<>();

        KeyStoreProvider() {
            super(NAME, "1.0", "the device's key store (test stand-in)");
            putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
                @Override
                public Object newInstance(Object param) {
                    return new Store(pairs);
                }
            });
            putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
                @Override
                public Object newInstance(Object param) {
                    return new Generator(pairs);
                }
            });
        }
    }

    static final class Generator extends KeyPairGeneratorSpi {
        private final Map<String, KeyPair> pairs;
        private KeyGenParameterSpec spec;

        Generator(Map<String, KeyPair> pairs) {
            this.pairs = pairs;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("the AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                g.initialize(((RSAKeyGenParameterSpec) spec.getAlgorithmParameterSpec()).getKeysize());
                KeyPair pair = g.generateKeyPair();
                pairs.put(spec.getKeystoreAlias(), pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static final class Store extends KeyStoreSpi {
        private final Map<String, KeyPair> pairs;

        Store(Map<String, KeyPair> pairs) {
            this.pairs = pairs;
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyPair p = pairs.get(alias);
            return p == null ? null : p.getPrivate();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyPair p = pairs.get(alias);
            return p == null ? null : new Certificate("X.509") {
                @Override
                public byte[] getEncoded() {
                    return p.getPublic().getEncoded();
                }

                @Override
                public void verify(PublicKey key) {
                }

                @Override
                public void verify(PublicKey key, String sigProvider) {
                }

                @Override
                public String toString() {
                    return "certificate of " + alias;
                }

                @Override
                public PublicKey getPublicKey() {
                    return p.getPublic();
                }
            };
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate c = engineGetCertificate(alias);
            return c == null ? null : new Certificate[] {c};
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return pairs.containsKey(alias) ? new Date() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            pairs.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(pairs.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return pairs.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return pairs.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return pairs.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
