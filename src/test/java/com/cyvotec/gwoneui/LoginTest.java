package com.cyvotec.gwoneui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.CookieManager;
import android.widget.ImageView;

import com.cyvotec.gwoneui.datastore.ConstDefine;
import com.cyvotec.gwoneui.datastore.NAProperties;
import com.cyvotec.gwoneui.webkit.NAWebKitView;

import org.json.JSONArray;

import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The login screen against the server stand-in: departments, ID/PW, auto login, logos and the account states. */
public class LoginTest extends AppTest {
    private String text(int id) {
        return h.activity().getString(id);
    }

    @Test
    public void loginWithChosenDepartmentThenAutoLoginOnNextStart() {
        h = AppHarness.startAtLogin();
        h.loginField(R.id.login_id).requestFocus();
        h.loginField(R.id.login_id).setText("kim");
        h.loginField(R.id.login_pw).requestFocus();
        // The company list arrives: kim has two departments, so the picker shows; the logos come down.
        assertTrue(h.idleUntil(() -> h.visible(R.id.login_affiliates), 5000));
        ImageView logo = h.activity().findViewById(R.id.login_logo);
        assertTrue(h.idleUntil(() -> logo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 64, 5000));
        assertTrue(h.idleUntil(() -> !h.visible(R.id.main_progress_bar), 5000));
        h.activity().findViewById(R.id.login_affiliates).performClick();
        h.idle(200);
        shadowOf((AlertDialog) h.dialog()).clickOnItem(1);
        h.idle(200);
        assertEquals("D210", NAProperties.getShared().getDeptId());
        h.loginField(R.id.login_pw).setText("kim1234!");
        h.activity().findViewById(R.id.login_autologin_checkbox).performClick();
        h.activity().findViewById(R.id.login_btn).performClick();
        assertTrue(h.screenText(), h.idleUntil(() -> h.fragment("NAMainTabView") != null, 10000));
        assertNotNull(h.page("NATabHomeWebView"));
        assertEquals("E2001", NAProperties.getShared().getEmpId());
        assertEquals(1, h.server.sessionCount("kim"));

        // The next start logs in by itself, with the saved department.
        h.restart();
        assertTrue(h.screenText(), h.idleUntil(() -> h.fragment("NAMainTabView") != null, 10000));
        assertEquals(2, h.server.sessionCount("kim"));
        assertEquals("D210", NAProperties.getShared().getDeptId());
    }

    /** Types into the form as a user does, taps login, and returns the message shown (then dismissed). */
    private String tryLogin(String id, String pw) {
        h.loginField(R.id.login_id).setText(id);
        h.loginField(R.id.login_pw).setText(pw);
        h.activity().findViewById(R.id.login_btn).performClick();
        return h.answer();
    }

    @Test
    public void emptyFieldsWrongPasswordBlockedIpAndNonGroupwareUserAreRefused() {
        h = AppHarness.startAtLogin();
        assertEquals(text(R.string.Login_InputId), tryLogin("", ""));
        assertEquals(text(R.string.Login_InputPw), tryLogin("kim", ""));
        assertEquals(text(R.string.login_error_incorrect_idorpass), tryLogin("kim", "wrong"));
        // The failed login clears the form and the saved ID.
        assertEquals("", h.loginField(R.id.login_id).getText().toString());
        assertEquals("", NAProperties.getShared().getUserId());
        // choi may log in only from the company's network: the server's message, the password cleared.
        h.login("choi", "choi1234!");
        String msg = h.answer();
        assertTrue(msg, msg.startsWith("Access from 127.0.0.1 is not allowed"));
        assertEquals("", h.loginField(R.id.login_pw).getText().toString());
        assertTrue(h.visible(R.id.LLLoginFormMain));
        assertEquals(text(R.string.login_error_not_groupware_user), tryLogin("jung", "jung1234!"));
        // Typed without the company list coming first (no focus change): the login still goes through.
        tryLoginExpectingMain("kim", "kim1234!");
    }

    @Test
    public void developerModeLogKeepsTheLoginFormOut() throws Exception {
        NAProperties.getShared().setDevMode(true);
        NAProperties.getShared().setLogWriteMode(true);
        NAProperties.getShared().setLogWriteKind(31);
        h = AppHarness.startLoggedIn("kim", "kim1234!");
        String log = Files.readString(new File(ConstDefine.getDownloadRoot(), "mobile_log_android.txt").toPath());
        assertTrue(log.contains("#http"));
        assertFalse(log.contains("password="));
    }

    private void tryLoginExpectingMain(String id, String pw) {
        h.loginField(R.id.login_id).setText(id);
        h.loginField(R.id.login_pw).setText(pw);
        h.activity().findViewById(R.id.login_btn).performClick();
        assertTrue(h.screenText(), h.idleUntil(() -> h.fragment("NAMainTabView") != null, 10000));
    }

    @Test
    public void expiredPasswordOpensThePasswordChangePage() {
        h = AppHarness.startAtLogin();
        h.login("lee", "lee1234!");
        assertEquals("Your password has expired. Please change it.", h.answer());
        assertTrue(h.idleUntil(() -> h.fragment("NAPasswordExpView") != null, 3000));
        NAWebKitView page = (NAWebKitView) h.fragment("NAPasswordExpView");
        String url = AppHarness.web(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://" + h.server.domain() + "/ekp/moblview/openapi/IF_HAPP_010_changePassword?"));
        assertTrue(url, url.contains("userId=lee") && url.contains("cmpId=C100"));
        // The page lets the user change it later (passwordNextChange): back to the login form.
        AppHarness.js(page).excute("App", "passwordNextChange", "[]", "41");
        h.idle(200);
        assertNull(h.fragment("NAPasswordExpView"));
        assertTrue(h.visible(R.id.LLLoginFormMain));
    }

    /** What the WebView does with a page: a GET, or a form POST, with the app's session cookies. */
    private static String fetch(String url, String cookie, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Cookie", cookie);
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void secondFactorPageClosedGoesBackThenCompletesTheLogin() throws Exception {
        h = AppHarness.startAtLogin();
        // Closed without a code (M2ndAuth close): back to the login form.
        h.login("park", "park1234!");
        assertTrue(h.idleUntil(() -> h.fragment("NAM2ndAuthView") != null, 5000));
        AppHarness.js((NAWebKitView) h.fragment("NAM2ndAuthView")).excute("M2ndAuth", "close", "[]", "42");
        h.idle(200);
        assertNull(h.fragment("NAM2ndAuthView"));
        assertTrue(h.visible(R.id.LLLoginFormMain));
        assertNull(h.fragment("NAMainTabView"));

        h.login("park", "park1234!");
        assertTrue(h.idleUntil(() -> h.fragment("NAM2ndAuthView") != null, 5000));
        NAWebKitView page = (NAWebKitView) h.fragment("NAM2ndAuthView");
        String url = AppHarness.web(page).getLastLoadedUrl();
        assertEquals("http://" + h.server.domain() + "/ekp/moblview/secucert/secuCertAuth", url);
        // The page mails a code; the user types it in; the page then reports through the M2ndAuth plugin.
        String cookie = CookieManager.getInstance().getCookie(url);
        fetch(url, cookie, null);
        String done = fetch(url, cookie, "code=" + h.server.secondFactorCode("park"));
        Matcher m = Pattern.compile("JSON.stringify\\(\\['(.*?)', '(.*?)', '(.*?)'\\]\\)").matcher(done);
        assertTrue(done, m.find());
        AppHarness.js(page).excute("M2ndAuth", "authResult", new JSONArray().put(m.group(1)).put(m.group(2)).put(m.group(3)).toString(), "");
        assertTrue(h.screenText(), h.idleUntil(() -> h.fragment("NAMainTabView") != null, 5000));
        assertNull(h.fragment("NAM2ndAuthView"));
    }

    @Test
    public void requiredAuthenticatorWithPersonalCertificateOpensTheCertificatePage() {
        h = AppHarness.startAtLogin();
        h.login("seo", "seo1234!");
        // The company requires a device authenticator, and a personal certificate before it.
        assertTrue(h.screenText(), h.idleUntil(() -> h.dialog() != null && h.dialog().findViewById(R.id.na_pass_dialog_button0) != null, 5000));
        h.dialog().findViewById(R.id.na_pass_dialog_button0).performClick();
        assertTrue(h.idleUntil(() -> h.fragment("NABioPersonanlAuthView") != null, 3000));
        String url = AppHarness.web((NAWebKitView) h.fragment("NABioPersonanlAuthView")).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://" + h.server.domain() + "/ekp/moblview/momdm/mdmMeCert?userId=seo&deptId=D110&lang="));
        assertTrue(url, url.contains("&appCode=GWMOBL&ran="));
    }
}
