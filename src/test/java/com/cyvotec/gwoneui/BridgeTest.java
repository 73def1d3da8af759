/*
 * Drives the logged-in app through the JavaScript bridge object each page exposes, calling its
 * methods directly as page script would and then reading back what the app did: the URL last
 * loaded into a page, the activities started, shared properties, dialogs and fragments. Replies
 * from plugins arrive as javascript: URLs loaded into the calling page, so most assertions compare
 * that last loaded URL. Each test first calls login(), which stores the harness in the inherited
 * field so the base class stops it afterwards. Plugin calls go through excute(), which idles the
 * main looper so posted work, such as the reply, has run before the checks.
 */
package com.cyvotec.gwoneui;

import static com.cyvotec.gwoneui.AppHarness.js;
import static com.cyvotec.gwoneui.AppHarness.url;
import static com.cyvotec.gwoneui.AppHarness.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;

import com.cyvotec.gwoneui.browser.NAWebBrowserView;
import com.cyvotec.gwoneui.datastore.NAProperties;
import com.cyvotec.gwoneui.datastore.ToolbarButtonName;
import com.cyvotec.gwoneui.upload.NAFileUploadViewController;
import com.cyvotec.gwoneui.webkit.NAWebKitView;

/** window.JSInterface as the pages call it, its plugins, and the page events NAMainViewController handles. */
public class BridgeTest extends AppTest {
    /**
     * The home tab's page, set by login() and null until it runs.
     */
    private NAWebKitView home;

    /**
     * Must come first in each test: it starts the app and fills both h, which AppTest stops after
     * the test, and home.
     */
    private NAWebKitView login() {
        h = AppHarness.startLoggedIn("kim", "kim1234!");
        home = h.page("NATabHomeWebView");
        return home;
    }

    /** The page's call of window.JSInterface.excute(plugin, action, args, callbackId). */
    private void excute(NAWebKitView page, String plugin, String action, Object args, String id) {
        // The arguments are passed as their toString(), so a JSONArray, a JSON string or
        // deliberately broken text all reach the bridge exactly as a page would send them; the 200
        // ms idle lets the reply load before the caller asserts.
        js(page).excute(plugin, action, args.toString(), id);
        h.idle(200);
    }

    /**
     * The last loaded URL is either the latest callback or, if no reply came, whatever the page
     * loaded before, so a test must know the prior value to prove that nothing was sent.
     */
    private static String reply(NAWebKitView page) {
        return web(page).getLastLoadedUrl();
    }

    @Test
    public void pageMethods() throws Exception {
        login();
        // A web shortcut opens its URL in the in-app browser as the first tab rather than in the
        // home page.
        js(home).onClickWebShortcutIcon("{}", "icon.png", url("/ekp/moblmain/board/list"));
        NAWebKitView board = h.tab(0);
        assertEquals(url("/ekp/moblmain/board/list"), web(board).getLastLoadedUrl());

        // the address book opens as a tab and hands the picked users to the page that opened it
        js(board).openAdressbookPage(URLEncoder.encode(url("/ekp/moblmain/addr/pick?type=to"), "UTF-8"));
        // The address goes in URL-encoded and the tab loads it decoded, so the bridge decodes it
        // before opening.
        NAWebKitView book = h.tab(1);
        assertEquals(url("/ekp/moblmain/addr/pick?type=to"), web(book).getLastLoadedUrl());
        // Picking users closes the address book tab and calls fnSetAddr on the board page with the
        // user list first and the type second, the reverse of the order given here.
        js(book).adressbookAttachUsers("org", "kim,lee");
        h.idle(300);
        assertNull(h.page("NANewWebKitView 1"));
        assertEquals("javascript:fnSetAddr(\"kim,lee\",\"org\")", reply(board));
        // Passed without encoding this time; closing without a pick also removes that tab and
        // sends nothing to the board page.
        js(board).openAdressbookPage(url("/ekp/moblmain/addr/pick"));
        js(h.tab(2)).adressbookClose();
        h.idle(300);
        assertNull(h.page("NANewWebKitView 2"));

        // Going home removes the whole browser fragment; idleUntil waits up to 2000 ms for it.
        js(board).gotoMainHome();
        assertTrue(h.idleUntil(() -> h.fragment("NAWebBrowserView") == null, 2000));

        js(home).onWindowClose(); // the home page has no window to close: quit?
        // On the home page both window close and logout only ask first; BUTTON_NEGATIVE declines,
        // so the app keeps running for the rest of the test.
        assertTrue(h.screenText().contains(h.app.getString(R.string.QuitConfirm)));
        h.tap(DialogInterface.BUTTON_NEGATIVE);
        js(home).webLogout();
        assertTrue(h.screenText().contains(h.app.getString(R.string.LogoutConfirm)));
        h.tap(DialogInterface.BUTTON_NEGATIVE);

        js(home).runMobileBrowser("http://news.example/today;sso");
        h.idle(100);
        Intent view = shadowOf(h.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://news.example/today", view.getDataString());

        // The upload call stores the module name and folder id in the shared NAProperties and
        // starts the upload activity, where they can be read back.
        js(home).upLoadFile("board", "F7");
        h.idle(100);
        assertEquals(NAFileUploadViewController.class.getName(), shadowOf(h.activity()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("board", NAProperties.getShared().getUploadFileModuleName());
        assertEquals("F7", NAProperties.getShared().getUploadFolderID());

        Intent store = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=com.cyvotec.gwwebmsgr"));
        // Registers an activity that resolves the store link, so the app shortcut with index "0"
        // has a target; the test then expects exactly that link as the started intent.
        shadowOf(h.app.getPackageManager()).addResolveInfoForIntent(store, WebTest.resolveInfo("com.example.store"));
        js(home).onClickAppShortcutIcon("0", "");
        h.idle(100);
        assertEquals("market://details?id=com.cyvotec.gwwebmsgr", shadowOf(h.activity()).getNextStartedActivity().getDataString());
    }

    @Test
    public void pluginReplies() throws Exception {
        login();
        // Success replies call invokeSuccessCallback with the id and an array of results, each a
        // JSON string, which is why the device info appears with escaped quotes.
        excute(home, "Device", "getDeviceInfo", "[]", "11");
        assertTrue(reply(home), reply(home).startsWith("javascript:NAHybridApp.invokeSuccessCallback(11, [\"{"));
        assertTrue(reply(home).contains("\\\"platform\\\":\\\"Android\\\""));
        // Pulls the hex uuid out of the reply; the dots in the pattern skip the escaped quotes and
        // colon around the key.
        String uuid = reply(home).replaceAll(".*uuid..:..([0-9A-F]+).*", "$1");
        // Changing ANDROID_ID and asking again shows the uuid, 64 upper-case hex characters,
        // depends on that setting.
        Settings.Secure.putString(h.app.getContentResolver(), Settings.Secure.ANDROID_ID, "another-device");
        excute(home, "Device", "getDeviceInfo", "[]", "11");
        assertEquals(64, uuid.length());
        assertFalse(reply(home).contains(uuid)); // the uuid tells devices apart
        // Android 10+: no phone-state permission, still an answer
        shadowOf((TelephonyManager) h.app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        // Only the success prefix is checked here; what the fields hold without the phone-state
        // permission is not asserted.
        excute(home, "Device", "getDeviceInfo", "[]", "11");
        assertTrue(reply(home), reply(home).startsWith("javascript:NAHybridApp.invokeSuccessCallback(11, "));

        // location: asked of the user first (request 9100), then answered
        shadowOf(h.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        // Location hardware is present and enabled, so only the permission decides the outcomes
        // below.
        shadowOf((LocationManager) h.app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        shadowOf(h.app).denyPermissions(location);
        // With both permissions denied the call asks for them under request code 9100 and sends no
        // reply yet.
        excute(home, "Location", "requestAuthorization", "[]", "12");
        assertEquals(9100, shadowOf(h.activity()).getLastRequestedPermission().requestCode);
        assertFalse(reply(home).contains("(12,"));
        shadowOf(h.app).grantPermissions(location);
        // The test calls the activity's result callback itself, as the system would after the user
        // grants; 0 is PERMISSION_GRANTED and leads to result "0", "success" for the held id 12.
        h.activity().onRequestPermissionsResult(9100, location, new int[] {0, 0});
        h.idle(100);
        assertEquals("javascript:NAHybridApp.invokeSuccessCallback(12, [\"{\\\"result\\\":\\\"0\\\",\\\"resultMsg\\\":\\\"success\\\"}\"]);", reply(home));
        shadowOf(h.app).denyPermissions(location);
        excute(home, "Location", "requestAuthorization", "[]", "13");
        // -1 is PERMISSION_DENIED; a refusal goes to invokeErrorCallback with result "2".
        h.activity().onRequestPermissionsResult(9100, location, new int[] {-1, -1});
        h.idle(100);
        assertTrue(reply(home), reply(home).startsWith("javascript:NAHybridApp.invokeErrorCallback(13, [\"{\\\"result\\\":\\\"2\\\""));
        // Opens the system location settings and answers at once with an empty string.
        excute(home, "Location", "runLocationSettingPage", "[\"1\"]", "14");
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(h.activity()).getNextStartedActivity().getAction());
        assertEquals("javascript:NAHybridApp.invokeSuccessCallback(14, [\"\"]);", reply(home));

        // a number tapped on a page: call, SMS or save as a contact
        JSONObject card = new JSONObject().put("name", "Lee Jiwoo").put("cmpName", "Hanbit Trading")
                .put("phoneNumberList", new JSONArray().put(new JSONObject().put("data", "010-2222-3333").put("type", "2")));
        // The arguments are the tapped number and the card as one JSON string; the app offers a
        // list, and its third item starts the contacts insert intent filled with the card's name.
        excute(home, "Contacts", "requestSaveContacts", new JSONArray().put("010-2222-3333").put(card.toString()), "15");
        shadowOf((android.app.AlertDialog) h.dialog()).clickOnItem(2);
        Intent insert = shadowOf(h.activity()).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
        assertEquals("Lee Jiwoo", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
    }

    @Test
    public void pageEvents() throws Exception {
        login();
        // the settings screens of the menu page
        String[][] settings = {{"push", "NAPushSettingView"}, {"doNotDisturb", "NADoNotDisturbSettingView"}, {"fido", "NAFidoSettingView"},
                {"loginInfo", "NALoginInfoSettingView"}, {"appManage", "NAAppManageSettingView"}, {"sync", "NASyncView"}};
        // Each key opens the settings fragment with the paired tag; removing it again before the
        // next key means each screen opens from the same starting state.
        for (String[] s : settings) {
            h.openSetting(s[0], s[1]);
            h.activity().removeFragment(s[1]);
            h.idle(200);
        }

        // a portal link opens in the browser; its callback answers the page when the window closes
        JSONObject link = new JSONObject().put("portletId", "P1").put("url", url("/ekp/moblmain/appr/doc?id=7"));
        // The reply to id 21 is held while the browser is open and is sent only when its window
        // closes.
        excute(home, "GwLink", "excutePortalLinkClick", new JSONArray().put(link.toString()), "21");
        NAWebKitView doc = h.tab(0);
        assertEquals(url("/ekp/moblmain/appr/doc?id=7"), web(doc).getLastLoadedUrl());
        // the browser's toolbar follows the page
        excute(doc, "App", "setEnableToolbarButtons", new JSONArray().put(new JSONObject().put("prev", true).put("home", false)), "22");
        NAWebBrowserView browser = (NAWebBrowserView) h.fragment("NAWebBrowserView");
        // prev true and home false leave the home button unselected, and the reply carries an
        // empty result array.
        assertFalse(browser.toolBar.findButton(ToolbarButtonName.home).getViews().getContainer().isSelected());
        assertEquals("javascript:NAHybridApp.invokeSuccessCallback(22, []);", reply(doc));
        js(doc).onWindowClose();
        assertTrue(h.idleUntil(() -> h.fragment("NAWebBrowserView") == null, 2000));
        // The held reply passes back the link object itself, quoted as one JSON string.
        assertEquals("javascript:NAHybridApp.invokeSuccessCallback(21, [" + JSONObject.quote(link.toString()) + "]);", reply(home));

        // InAppBrowser: open, then close with data for the page that opened it
        excute(home, "InAppBrowser", "open", new JSONArray().put(new JSONObject().put("url", url("/ekp/moblmain/mail/write")).toString()), "23");
        NAWebKitView mail = h.tab(0);
        // close passes its first argument, as a JSON string, to the opener's callback 23 and
        // closes the browser.
        excute(mail, "InAppBrowser", "close", "[{\"sent\":true}]", "24");
        assertTrue(h.idleUntil(() -> h.fragment("NAWebBrowserView") == null, 2000));
        assertEquals("javascript:NAHybridApp.invokeSuccessCallback(23, [\"{\\\"sent\\\":true}\"]);", reply(home));

        js(home).onClickWebShortcutIcon("", "", url("/ekp/moblmain/board/list"));
        // gwHomeReload called from a browser tab closes the browser.
        excute(h.tab(0), "App", "gwHomeReload", "[]", "30");
        assertTrue(h.idleUntil(() -> h.fragment("NAWebBrowserView") == null, 2000));

        excute(home, "App", "setFullScreen", "[true]", "25");
        // Full screen sets FLAG_FULLSCREEN on the window and hides the main tab bar; false shows
        // the bar again.
        assertTrue((h.activity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.GONE, h.activity().findViewById(R.id.main_tab_bar).getVisibility());
        excute(home, "App", "setFullScreen", "[false]", "26");
        assertEquals(View.VISIBLE, h.activity().findViewById(R.id.main_tab_bar).getVisibility());

        // The second argument is the message shown in the dialog; the error code is not checked.
        excute(home, "Share", "shareScreenError", "[\"E1\",\"The file is too large.\"]", "27");
        assertTrue(h.screenText().contains("The file is too large."));
        h.tap(DialogInterface.BUTTON_POSITIVE);
        // A result code of "1" shows the given message as the latest alert.
        excute(home, "Fido", "userAuthResult", "[\"1\",\"Not verified.\"]", "28");
        assertEquals("Not verified.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // another department of the same user: the app logs out, and the login form offers it
        excute(home, "App", "reqChangeDepartment", new JSONArray().put("{\"deptId\":\"D210\"}"), "29");
        // The department change ends in a restart of the app, which followRestart carries through;
        // the login form then offers the other department.
        h.followRestart();
        assertTrue(h.idleUntil(() -> h.visible(R.id.LLLoginFormMain), 5000));
        assertTrue(h.screenText().contains("Hanbit Logistics / Logistics Planning"));
    }

    @Test
    public void bridgeBranches() throws Exception {
        login();
        // An unknown plugin gets an error reply that names it.
        excute(home, "Nope", "run", "[]", "31");
        assertEquals("javascript:NAHybridApp.invokeErrorCallback(31, [\"[Nope] not found plugin!!\"]);", reply(home));
        // Every listed plugin answers an unknown action with the same error; about:blank is loaded
        // after each, so a missing reply in the next round cannot pass on the previous round's
        // identical text.
        for (String plugin : new String[] {"App", "Device", "Contacts", "Fido", "Location", "GwLink", "Share", "QRCode", "M2ndAuth", "InAppBrowser"}) {
            excute(home, plugin, "nope", "[]", "32");
            assertEquals(plugin, "javascript:NAHybridApp.invokeErrorCallback(32, [\"not found method\"]);", reply(home));
            home.webView.loadUrl("about:blank");
        }
        // arguments that are no JSON array: no reply, and the app goes on
        excute(home, "Device", "getDeviceInfo", "{oops", "33");
        excute(home, "GwLink", "excuteSettingPage", "[\"not json\"]", "34");
        // The loop's about:blank is still the last load, so neither malformed call loaded a
        // callback.
        assertEquals("about:blank", reply(home));
        assertNotNull(h.fragment("NAMainTabView"));
        // a toolbar state that is no object is reported as an error
        excute(home, "App", "setEnableToolbarButtons", "[\"all\"]", "35");
        assertEquals("javascript:NAHybridApp.invokeErrorCallback(35, []);", reply(home));

        // the reply goes to the page that asked, not to the page in front
        js(home).onClickWebShortcutIcon("", "", url("/ekp/moblmain/board/list"));
        // Opens a browser tab over home so that home is no longer in front.
        NAWebKitView board = h.tab(0);
        excute(home, "Device", "getDeviceInfo", "[]", "36");
        assertTrue(reply(home).startsWith("javascript:NAHybridApp.invokeSuccessCallback(36, "));
        // The reply to id 36 loads in home, while the board tab's last load stays its own address.
        assertEquals(url("/ekp/moblmain/board/list"), reply(board));
    }
}
