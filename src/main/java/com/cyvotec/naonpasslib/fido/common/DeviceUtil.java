/*
 * Supplies device and app identity strings: model, OS release, a fixed platform label, a
 * per-install device UUID and an apk-key-hash identifier built from the app's signing certificate.
 * getDeviceId first reads the UUID stored under the "device"/"uuid" preference, and builds and
 * stores a new one only when that value is null or empty. getFacetID finds this app's uid through
 * getUid, resolves the packages for that uid and hashes the first signing certificate. The static
 * userFIDODeviceId field is overwritten on every getDeviceId call.
 */
package com.cyvotec.naonpasslib.fido.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.cyvotec.naonpasslib.fido.datastore.NAAppPassLibProperty;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.UUID;

public class DeviceUtil {

    /**
     * Holds whatever the latest getDeviceId call read or generated; it is reassigned from
     * preferences each time, not used to skip the lookup.
     */
    private static String userFIDODeviceId = "";

    public static String getDeviceModel(){
        return Build.MODEL;
    }


    public static String getReleaseVersion(){
        return Build.VERSION.RELEASE;
    }

    public static String getPlatform(){
        return "Android";
    }

    public static String getDeviceId(Context context){
        NAFidoLog.INSTANCE.log(">>> - getDeviceId - ");

        userFIDODeviceId = NAAppPassLibProperty.getStringPreference(context,
                "device",
                "uuid");
        NAFidoLog.INSTANCE.log(">>> getStringPreference userFIDODeviceId = " + userFIDODeviceId);
        // A stored non-empty UUID is returned unchanged, so the generated value stays stable
        // across calls.
        if(userFIDODeviceId ==null || userFIDODeviceId.equals("")) {

            NAFidoLog.INSTANCE.log(">>> userFIDODeviceId == null 신규 생성");
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String tmDevice = "", androidId = "", tmSerial = "";

            // Without READ_PHONE_STATE this returns null and stores nothing, so a later call made
            // after the grant still generates and saves an id.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }else{

                // Concatenating with "" turns a null result into the text "null", so the hashCode
                // calls below never get null.
                androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

                // If reading the device id throws, tmDevice stays empty and only the log records
                // the failure.
                try {
                    tmDevice = "" + tm.getDeviceId();
                }catch(Exception e) {
                    NAFidoLog.INSTANCE.log(">>> " + e.toString());
                }

                try {
                    tmSerial = "" + tm.getSimSerialNumber();
                }catch(Exception e) {
                    NAFidoLog.INSTANCE.log(">>> " + e.toString());
                }

                // The high 64 bits come from the Android ID hash. The low 64 bits put the device
                // hash in the upper half and OR in the serial hash, which is sign-extended first,
                // so a negative serial hash fills the upper half with ones.
                UUID deviceUuid = new UUID(androidId.hashCode(),
                        ((long)tmDevice.hashCode() << 32 ) | tmSerial.hashCode());

                userFIDODeviceId = deviceUuid.toString();
                // Saving the UUID lets later calls take the stored-value path instead of
                // regenerating it.
                NAAppPassLibProperty.setStringPreference(context,
                        "device",
                        "uuid",
                        userFIDODeviceId);
            }

        }

        NAFidoLog.INSTANCE.log(">>> - userFIDODeviceId = " + userFIDODeviceId);


        return userFIDODeviceId;
    }

    /**
     * Scans installed applications for this app's own package name and returns 0 when no match is
     * found.
     */
    private static int getUid(Context context) {
        int uid = 0;

        final PackageManager pm = context.getPackageManager();

        List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : apps) {
            if(packageInfo.packageName.equals(context.getPackageName())) {
                uid = packageInfo.uid;

                break;
            }
        }

        NAFidoLog.INSTANCE.log(">>> UID : " + uid);

        return uid;
    }

    public static String getFacetID(Context context) {

        final PackageManager pm = context.getPackageManager();
        String[] packageName = pm.getPackagesForUid(getUid(context));

        // Returns null when no package is mapped to the uid.
        if (packageName == null)
            return null;


        try {

            final PackageInfo packageInfo = pm.getPackageInfo(packageName[0],
                    PackageManager.GET_SIGNATURES);

            // Only the first signature is used.
            final Signature signature = packageInfo.signatures[0];

            byte[] signatureBytes = signature.toByteArray();

            // certificate build
            InputStream is = new ByteArrayInputStream(signatureBytes);
            CertificateFactory certFactory = CertificateFactory
                    .getInstance("X509");
            X509Certificate cert = (X509Certificate) certFactory
                    .generateCertificate(is);

            // sha-1
            MessageDigest md = MessageDigest.getInstance("SHA1");
            // The digest covers the whole DER-encoded certificate. The 20-byte SHA-1 result
            // becomes 27 Base64 characters when padding is dropped.
            byte[] publicKey = md.digest(cert.getEncoded());

            return "android:apk-key-hash:"
                    + Base64.encodeToString(publicKey, Base64.NO_PADDING
                    | Base64.NO_WRAP);

        } catch (PackageManager.NameNotFoundException | CertificateException | NoSuchAlgorithmException e) {
            // Any lookup, certificate or digest failure is logged and yields null.
            NAFidoLog.INSTANCE.log(">>> e = " + e.toString());
            return null;
        }
    }
}
