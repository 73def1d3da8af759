// Stand-in (host side) for the Firebase Instance ID token: the real FirebaseInstanceId needs Google Play
// services and Google's servers, which can't be had here, so its token Task never completes. This shadow
// hands back a completed Task with a token, so that the app's registration with the push server runs.
// Applied through src/test/resources/robolectric.properties (shadows=).
package com.cyvotec.gwoneui;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(FirebaseInstanceId.class)
public class ShadowFirebaseInstanceId {
    static final String FIRST_TOKEN = "fcm-token-0001";

    /** The device's current token; Firebase would hand a new one to onNewToken. */
    public static String token = FIRST_TOKEN;

    @Implementation
    protected Task<InstanceIdResult> getInstanceId() {
        final String t = token;
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return "instance-id-0001";
            }

            @Override
            public String getToken() {
                return t;
            }
        });
    }

    @Implementation
    protected String getToken() {
        return token;
    }

    @Resetter
    public static void reset() {
        token = FIRST_TOKEN;
    }
}
