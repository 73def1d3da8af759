package com.cyvotec.gwoneui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.cyvotec.gwoneui.datastore.NAProperties;
import com.cyvotec.naonpasslib.NAAppPassActivity;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.List;

/**
 * The app pass (naonpasslib) in the running app against the server stand-in's FIDO service:
 * registration (settings, and required at login), FIDO login and the account picker, PC sign-in
 * approval, deregistration, the login-info settings, and the checks they rest on.
 */
public class FidoTest extends AppTest {
    private static final String FP = "0000#0002", PIN = "0000#0004", PATTERN = "0000#0008";

    private String text(int id) {
        return h.app.getString(id);
    }

    /** The list of the settings screen the page opens, once its rows show. */
    private ListView openSetting(String target, String viewTag) {
        ListView lv = h.openSetting(target, viewTag).requireView().findViewById(R.id.setting_listview);
        assertTrue(h.idleUntil(() -> lv.getChildCount() > 0, 5000));
        return lv;
    }

    private String screen(String viewTag) {
        return h.screenText(h.fragment(viewTag).requireView());
    }

    /** The settings screen shows these texts (once its list is loaded again from the server). */
    private void assertScreen(String viewTag, String texts) {
        if (!h.idleUntil(() -> texts.equals(screen(viewTag)), 5000)) assertEquals(texts, screen(viewTag));
    }

    private static void tapRow(ListView lv, int position) {
        lv.performItemClick(lv.getChildAt(position), position, position);
    }

    /** On the FIDO settings: the row of the authenticator, confirmed. */
    private NAAppPassActivity settingsRow(ListView lv, int row) {
        tapRow(lv, row);
        h.tap(DialogInterface.BUTTON_POSITIVE);
        return FidoHost.start(h);
    }

    /** Registers the PIN 135790 through the PIN row of the FIDO settings (the first, without a fingerprint sensor). */
    private void registerPin(ListView lv) {
        NAAppPassActivity a = settingsRow(lv, 0);
        FidoHost.pin(h, a, "135790");
        FidoHost.pin(h, a, "135790");
        FidoHost.finish(h);
    }

    /** The groupware asks the phone (FAU push) to approve the user's PC sign-in; answers its token. */
    private String pcSignInPush(String userId) {
        JsonObject body = h.server.fido.pcSignIn(userId);
        PushTest.receive("fau-1", PushTest.push("FAU", "PC sign-in", "", body));
        return body.get("token").getAsString();
    }

    @Test
    public void registerThenDeregisterPinInSettings() {
        h = AppHarness.startLoggedIn("kim", "kim1234!");
        FidoHost.install(h, false);
        ListView lv = openSetting("fido", "NAFidoSettingView");
        // The server offers all three; this device has no fingerprint sensor.
        assertScreen("NAFidoSettingView", "Biometric authentication\nPIN\nRegister\nPattern\nRegister\n");

        registerPin(lv);
        assertEquals(List.of(PIN), h.server.fido.registered("kim"));
        assertScreen("NAFidoSettingView", "Biometric authentication\nPIN\nDeregister\nPattern\nRegister\n");

        // A PC sign-in accepts all three: the select screen offers the registered PIN alone, and the PIN approves it.
        String token = pcSignInPush("kim");
        NAAppPassActivity a = FidoHost.start(h);
        assertEquals("Choose an authentication method\nPIN\nCancel\n", h.screenText(FidoHost.screen(a).requireView()));
        FidoHost.choose(h, a, PIN);
        FidoHost.pin(h, a, "135790");
        FidoHost.finish(h);
        assertTrue(h.server.fido.pcApproved(token));

        // The company now accepts fingerprints only, which this device lacks: the pattern can't be registered.
        h.server.fido.setPolicy("C100", FP);
        settingsRow(lv, 1);
        assertTrue(h.screenText(), h.screenText().contains(text(R.string.fido_error_1100)));
        FidoHost.tapPass(h, 0);
        h.server.fido.setPolicy("C100", FP, PIN, PATTERN);
        FidoHost.finish(h);
        assertEquals(List.of(PIN), h.server.fido.registered("kim"));
        assertScreen("NAFidoSettingView", "Biometric authentication\nPIN\nDeregister\nPattern\nRegister\n");

        // The list can't be loaded again (the groupware is down): the PIN row still offers to deregister.
        h.server.setMaintenance(true);
        h.controller.pause().resume();
        h.idle(1000);
        tapRow(lv, 0);
        assertTrue(h.screenText(), h.screenText().contains(text(R.string.fido_pin_dereg_message)));
        h.tap(DialogInterface.BUTTON_NEGATIVE);
        h.server.setMaintenance(false);

        // Five wrong PINs end the check: nothing is deregistered.
        a = settingsRow(lv, 0);
        for (int i = 0; i < 5; i++) {
            FidoHost.keys(a, "24680" + i);
            h.idle(500);
        }
        assertTrue(h.screenText(), h.screenText().contains(text(R.string.fido_error_pin_count)));
        FidoHost.tapPass(h, 0);
        FidoHost.finish(h);
        assertEquals(List.of(PIN), h.server.fido.registered("kim"));

        a = settingsRow(lv, 0);
        FidoHost.pin(h, a, "135790");
        FidoHost.finish(h);
        assertEquals(List.of(), h.server.fido.registered("kim"));
        assertScreen("NAFidoSettingView", "Biometric authentication\nPIN\nRegister\nPattern\nRegister\n");
    }

    @Test
    public void requiredRegistrationAtLoginThenFidoLoginFromTheAccountPicker() {
        h = AppHarness.startAtLogin();
        FidoHost.install(h, false);
        h.login("yoon", "yoon1234!");
        // yoon's company requires an authenticator on the device.
        assertTrue(h.idleUntil(() -> h.dialog() != null, 5000));
        assertTrue(h.screenText(), h.screenText().contains(text(R.string.fido_reg_required_message)));
        FidoHost.tapPass(h, 0);
        NAAppPassActivity a = FidoHost.start(h);
        FidoHost.choose(h, a, PATTERN);
        // Three dots are too few: nothing is taken, the same drawing step asks again.
        FidoHost.pattern(h, a, 0, 1, 2);
        FidoHost.pattern(h, a, 0, 1, 2, 5, 8);
        FidoHost.pattern(h, a, 0, 1, 2, 5, 8);
        FidoHost.finish(h);
        assertEquals(List.of(PATTERN), h.server.fido.registered("yoon"));
        // Then the login goes on with the new authenticator.
        a = FidoHost.start(h);
        FidoHost.pattern(h, a, 0, 1, 2, 5, 8);
        FidoHost.finish(h);
        assertTrue(h.screenText(), h.idleUntil(() -> h.fragment("NAMainTabView") != null, 5000));
        assertEquals(2, h.server.sessionCount("yoon"));

        // Next start: the FIDO auto login asks for the pattern; the user closes it and picks the account instead.
        h.restart();
        a = FidoHost.start(h);
        assertNotNull(a);
        FidoHost.screen(a).requireView().findViewById(R.id.pattern_top_close).performClick();
        FidoHost.finish(h);
        h.activity().findViewById(R.id.login_fido_select_root).performClick();
        assertTrue(h.idleUntil(() -> h.fragment("NALoginMethodPopup") != null
                && h.screenText(h.fragment("NALoginMethodPopup").requireView()).contains("yoon"), 5000));
        ListView accounts = h.fragment("NALoginMethodPopup").requireView().findViewById(R.id.login_popup_listview);
        assertEquals(text(R.string.fido_authenticator_id_pw) + "\nHanbit Trading\nyoon\n", h.screenText(accounts));
        tapRow(accounts, 2);
        a = FidoHost.start(h);
        FidoHost.pattern(h, a, 0, 1, 2, 5, 8);
        FidoHost.finish(h);
        assertTrue(h.screenText(), h.idleUntil(() -> h.fragment("NAMainTabView") != null, 5000));
        assertEquals(3, h.server.sessionCount("yoon"));
    }

    @Test
    public void registerFingerprintInSettingsThenApproveAPcSignIn() {
        h = AppHarness.startLoggedIn("kim", "kim1234!");
        FidoHost.install(h, true);
        ListView lv = openSetting("fido", "NAFidoSettingView");
        assertScreen("NAFidoSettingView", "Biometric authentication\nFingerprint\nRegister\nPIN\nRegister\nPattern\nRegister\n");
        settingsRow(lv, 0);
        assertTrue(h.screenText(), h.screenText().contains(text(R.string.fido_fingerprint_touch)));
        FidoHost.touchSensor(h);
        FidoHost.finish(h);
        assertEquals(List.of(FP), h.server.fido.registered("kim"));

        // kim signs in on a PC; the phone gets the FAU push and approves with the finger.
        assertTrue(pcSignInApprovedWithFinger());

        // The approval signs the phone in again; the next PC sign-in is approved the same way.
        assertTrue(pcSignInApprovedWithFinger());

        // The administrator resets the password: after the next approval the phone's own login is refused, and it says so.
        h.server.resetPassword("kim");
        assertTrue(pcSignInApprovedWithFinger());
        assertEquals("Your password was reset. Please change it.", h.answer());
    }

    /** kim signs in on a PC and the phone approves with the finger; true once the server holds the approval. */
    private boolean pcSignInApprovedWithFinger() {
        String token = pcSignInPush("kim");
        NAAppPassActivity a = FidoHost.start(h);
        FidoHost.choose(h, a, FP);
        FidoHost.touchSensor(h);
        FidoHost.finish(h);
        return h.server.fido.pcApproved(token);
    }

    @Test
    public void loginInfoSettings() {
        h = AppHarness.startLoggedIn("kim", "kim1234!");
        FidoHost.install(h, false);
        registerPin(openSetting("fido", "NAFidoSettingView"));
        h.activity().onBackPressed();
        h.idle(500);

        ListView lv = openSetting("loginInfo", "NALoginInfoSettingView");
        // The default login method offers what this account registered on this device.
        tapRow(lv, 3);
        assertTrue(h.idleUntil(() -> h.dialog() != null, 3000));
        AlertDialog methods = (AlertDialog) h.dialog();
        assertTrue(h.screenText().endsWith("[dialog]\nLogin method\nPIN\nID / password\nClose\n"));
        shadowOf(methods).clickOnItem(0);
        h.idle(300);
        assertEquals(PIN, NAProperties.getShared().getGwLoginMethod());
        lv.getChildAt(4).findViewById(R.id.item_setting_btn_checkbox).performClick();
        h.idle(300);
        assertTrue(NAProperties.getShared().getAutoLogin());
        assertTrue(screen("NALoginInfoSettingView").contains("Default login method\nPIN\n"));

        // Another department needs a new login.
        tapRow(lv, 2);
        shadowOf((AlertDialog) h.dialog()).clickOnItem(1);
        h.idle(300);
        h.tap(DialogInterface.BUTTON_POSITIVE);
        h.followRestart();
        assertTrue(h.idleUntil(() -> h.visible(R.id.LLLoginFormMain), 5000));
        assertEquals("D210", NAProperties.getShared().getDeptId());
        assertEquals("E2001", NAProperties.getShared().getEmpId());
        assertFalse(NAProperties.getShared().getAutoLogin());

        // The language too.
        h.login("kim", "kim1234!");
        assertTrue(h.idleUntil(() -> h.fragment("NAMainTabView") != null, 10000));
        lv = openSetting("loginInfo", "NALoginInfoSettingView");
        tapRow(lv, 1);
        shadowOf((AlertDialog) h.dialog()).clickOnItem(2);
        h.idle(300);
        h.tap(DialogInterface.BUTTON_POSITIVE);
        h.followRestart();
        assertEquals("ja", NAProperties.getShared().getCurrLanguage().getCode());
    }

    @Test
    public void signatureOfARenewedKeyIsRefused() {
        h = AppHarness.startLoggedIn("kim", "kim1234!");
        FidoHost.install(h, false);
        registerPin(openSetting("fido", "NAFidoSettingView"));
        // The device renewed its key: the server refuses the signature, the PC sign-in stays unapproved.
        FidoHost.renewKey(h.server.domain() + "E1001" + PIN);
        String token = pcSignInPush("kim");
        NAAppPassActivity a = FidoHost.start(h);
        FidoHost.choose(h, a, PIN);
        FidoHost.pin(h, a, "135790");
        assertTrue(h.screenText(), h.screenText().contains("The signature does not verify."));
        FidoHost.tapPass(h, 0);
        FidoHost.finish(h);
        assertFalse(h.server.fido.pcApproved(token));
    }

    @Test
    public void declinedRegistrationOfferIsNotMadeAgain() {
        h = AppHarness.startAtLogin();
        FidoHost.install(h, false);
        // yoon's logistics post offers FIDO without requiring it.
        EditText id = h.loginField(R.id.login_id);
        id.requestFocus();
        id.setText("yoon");
        h.loginField(R.id.login_pw).requestFocus();
        assertTrue(h.idleUntil(() -> h.visible(R.id.login_affiliates), 5000));
        h.activity().findViewById(R.id.login_affiliates).performClick();
        h.idle(200);
        shadowOf((AlertDialog) h.dialog()).clickOnItem(1);
        h.idle(200);
        h.login("yoon", "yoon1234!");
        assertTrue(h.idleUntil(() -> h.dialog() != null, 5000));
        assertTrue(h.screenText(), h.screenText().contains(text(R.string.fido_reg_confirm_message)));
        FidoHost.tapPass(h, 1);
        // "Sign in with ID and password from now on?" Yes.
        assertTrue(h.screenText(), h.screenText().contains(text(R.string.fido_reg_cancel_message)));
        FidoHost.tapPass(h, 0);
        assertTrue(h.idleUntil(() -> h.fragment("NAMainTabView") != null, 5000));

        h.restart();
        assertTrue(h.idleUntil(() -> h.visible(R.id.LLLoginFormMain), 10000));
        h.login("yoon", "yoon1234!");
        assertTrue(h.screenText(), h.idleUntil(() -> h.fragment("NAMainTabView") != null, 10000));
        assertEquals(List.of(), h.server.fido.registered("yoon"));
    }
}
