package com.cyvotec.gwoneui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvotec.gwoneui.datastore.NAProperties;
import com.cyvotec.gwoneui.webkit.NAWebKitView;

import org.junit.Test;

/** The launch flow: splash, consent, the system's permission request, login settings, the login form. */
public class StartTest extends AppTest {
    private void agree() {
        h.activity().findViewById(R.id.btnPermissionDetailSetting).performClick();
    }

    @Test
    public void firstRunLeadsThroughConsentAndLoginSettingsToTheLoginForm() {
        h = AppHarness.create();
        h.launch();
        // The splash (the login screen's intro, form hidden) with the consent screen over it; nothing asked yet.
        assertTrue(h.visible(R.id.login_launcher_root));
        assertFalse(h.visible(R.id.LLLoginFormMain));
        assertNotNull(h.fragment("NAPermissionInfoView"));
        assertNull(shadowOf(h.activity()).getLastRequestedPermission());

        agree();
        assertTrue(h.idleUntil(() -> h.answerPermissions(true), 2000));
        assertTrue(NAProperties.getShared().getPersonalInfoConsent());
        // No server saved: the login settings.
        assertTrue(h.screenText(), h.idleUntil(() -> h.fragment("NALoginSettingView") != null, 5000));

        EditText address = h.activity().findViewById(R.id.login_setting_address_include).findViewById(R.id.clearable_edit);
        address.setText(h.server.domain());
        TextView language = h.activity().findViewById(R.id.login_setting_languege_include).findViewById(R.id.item_setting_value);
        assertTrue(h.idleUntil(() -> language.getText().length() > 0, 5000));
        h.activity().findViewById(R.id.btn_top_right_text).performClick();
        assertTrue(h.idleUntil(() -> h.dialog() != null, 2000));
        h.tap(AlertDialog.BUTTON_POSITIVE);
        // Saved over plain http; the app restarts on the new server and shows the login form.
        assertEquals(h.server.domain(), NAProperties.getShared().getGwDomain());
        assertFalse(NAProperties.getShared().getSslSupport());
        h.followRestart();
        assertTrue(h.screenText(), h.idleUntil(() -> h.visible(R.id.LLLoginFormMain), 5000));
        assertNull(h.fragment("NAPermissionInfoView"));
        assertNull(h.fragment("NALoginSettingView"));
    }

    @Test
    public void consentButtonsOpenThePrivacyPageAndBackDeclines() {
        h = AppHarness.create();
        h.launch();
        for (int button : new int[] {R.id.btnConsent, R.id.btnConsentDesc}) {
            h.activity().findViewById(button).performClick();
            h.idle(200);
            NAWebKitView page = h.page("NAPersonalInfoConsentView");
            assertNotNull(page);
            assertTrue(AppHarness.web(page).getLastLoadedUrl().endsWith("/html/pop_privacy.html"));
            // The page closes itself through the bridge, as its close button does.
            AppHarness.js(page).onWindowClose();
            h.idle(200);
            assertNull(h.page("NAPersonalInfoConsentView"));
        }
        // Back on the consent screen declines: the app closes without asking for anything.
        h.activity().onBackPressed();
        assertTrue(h.activity().isFinishing());
        assertNull(shadowOf(h.activity()).getLastRequestedPermission());
        assertFalse(NAProperties.getShared().getPersonalInfoConsent());
    }

    @Test
    public void deniedPermissionsAskAgainThenCloseTheApp() {
        h = AppHarness.create();
        h.launch();
        agree();
        assertTrue(h.idleUntil(() -> h.answerPermissions(false), 2000));
        // "Don't ask again" (no rationale): a confirm whose OK asks again.
        assertTrue(h.idleUntil(() -> h.dialog() != null, 2000));
        assertEquals(h.activity().getString(R.string.permission_deny),
                shadowOf((AlertDialog) h.dialog()).getMessage().toString());
        h.tap(AlertDialog.BUTTON_POSITIVE);
        // Asked again; a plain denial (the system would explain it next time) closes the app.
        for (String permission : shadowOf(h.activity()).getLastRequestedPermission().requestedPermissions) {
            shadowOf(h.app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        assertTrue(h.answerPermissions(false));
        assertTrue(h.idleUntil(() -> h.activity().isFinishing(), 2000));
        assertNull(h.fragment("NALoginSettingView"));
    }

    @Test
    public void consentGivenBeforeGoesStraightToTheSystemRequest() {
        h = AppHarness.create();
        NAProperties.getShared().setPersonalInfoConsent(true);
        h.launch();
        assertNull(h.fragment("NAPermissionInfoView"));
        assertNotNull(shadowOf(h.activity()).getLastRequestedPermission());
        assertTrue(h.answerPermissions(true));
        assertTrue(h.idleUntil(() -> h.fragment("NALoginSettingView") != null, 5000));
    }
}
