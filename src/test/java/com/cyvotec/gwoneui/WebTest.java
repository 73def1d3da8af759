/*
 * Checks the main tab screen and the web page host after a login to the test server. mainTabs
 * covers a push tapped before the login, which opens in a new browser page once the tabs are up.
 * It then checks the tab bar, the messenger confirmation and the menu tab, which goes to a
 * listener the page registered. It also checks the back button, which the page is asked about
 * first through evaluated JavaScript. pageHost covers the WebView setup, the POST that the
 * InAppBrowser plugin performs for a page, and how special links are routed. It also checks the
 * native error page, JavaScript dialogs, the geolocation prompt and the file chooser's result
 * path.
 */
package com.cyvotec.gwoneui;

import static com.cyvotec.gwoneui.AppHarness.js;
import static com.cyvotec.gwoneui.AppHarness.url;
import static com.cyvotec.gwoneui.AppHarness.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.json.JSONArray;
import org.json.JSONObject;

import com.cyvotec.gwoneui.components.BaseFragment;
import com.cyvotec.gwoneui.components.NATabBar;
import com.cyvotec.gwoneui.datastore.ConstDefine;
import com.cyvotec.gwoneui.datastore.NADataStore;
import com.cyvotec.gwoneui.push.NAFcmPushData;
import com.cyvotec.gwoneui.webkit.NAWebKitView;

/** The main tabs and the web page host, from a login against the stand-in. */
public class WebTest extends AppTest {
    @Test
    public void mainTabs() {
        h = AppHarness.startAtLogin();
        // a push tapped before the login waits for the main tabs
        NAFcmPushData push = new NAFcmPushData();
        // Marking the push as tapped is what makes the app open its URL after the login.
        push.setNotiClicked(true);
        push.getCustomData().setUrl(url("/ekp/moblmain/mail/read"));
        // Stored before the login so the main tabs find it waiting.
        NADataStore.getShared().setFcmPushData(push);
        h.login("kim", "kim1234!");
        assertTrue(h.idleUntil(() -> h.page("NANewWebKitView 0") != null, 10_000));
        // The push is consumed once opened, so it does not open again.
        assertNull(NADataStore.getShared().getFcmPushData());
        assertEquals(push.getCustomData().getUrl(), web(h.page("NANewWebKitView 0")).getLastLoadedUrl());
        // Back closes the browser page that the push opened.
        h.activity().onBackPressed();
        assertTrue(h.idleUntil(() -> h.fragment("NAWebBrowserView") == null, 3000));

        NATabBar bar = h.activity().findViewById(R.id.main_tab_bar);
        assertEquals(4, ((ViewGroup) bar.getChildAt(0)).getChildCount()); // Home, Post, Messenger (company C100), Menu
        assertEquals(ConstDefine.INSTANCE.getGwHomeUrl(), web(h.page("NATabHomeWebView")).getLastLoadedUrl());
        // Tab 1 is Post; its page loads the configured post URL on first selection.
        bar.clickTab(1);
        h.idle(300);
        NAWebKitView post = h.page("NATabPostWebView");
        assertEquals(ConstDefine.INSTANCE.getGwPostUrl(), web(post).getLastLoadedUrl());

        bar.clickTab(2);
        // Tab 2 (Messenger) does not switch at once but asks for confirmation; the negative button
        // leaves it.
        assertTrue(h.screenText().contains(h.app.getString(R.string.Tab_MessengerExeConfirm)));
        h.tap(DialogInterface.BUTTON_NEGATIVE);

        // The page registers two listeners; the menu tab and the back button then go to the page
        // instead.
        js(post).excuteEventListener("addEventListener", "onOpenGwMenu");
        js(post).excuteEventListener("addEventListener", "Toolbar.onBackButtonClick");
        h.idle(100);
        bar.clickTab(3);
        // With onOpenGwMenu registered, tapping Menu calls the page's listener with an empty
        // argument list.
        assertEquals("javascript:NAHybridApp.invokeEventListenerCallback(\"onOpenGwMenu\", []);", web(post).getLastLoadedUrl());

        // back goes to the page first; the page handles it, so the app stays
        h.activity().onBackPressed();
        assertTrue(web(post).getLastEvaluatedJavascript().contains("invokeEventListenerCallback(\"Toolbar.onBackButtonClick\""));
        // The page answering "true" means it handled back, so no dialog appears.
        web(post).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertNull(h.dialog());
        // the page leaves it to the app: the quit confirmation
        h.activity().onBackPressed();
        // "false" hands back to the app, which asks before quitting.
        web(post).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertNotNull(h.dialog());
        assertTrue(h.screenText().contains(h.app.getString(R.string.QuitConfirm)));
    }

    @Test
    public void pageHost() throws Exception {
        h = AppHarness.startLoggedIn("kim", "kim1234!");
        NAWebKitView home = h.page("NATabHomeWebView");
        String homeUrl = web(home).getLastLoadedUrl();
        // The app appends "; mobileApps/android" to the WebView's user agent.
        assertTrue(home.webView.getSettings().getUserAgentString().endsWith("; mobileApps/android"));
        // The session cookie from the login is set for the home URL.
        assertTrue(CookieManager.getInstance().getCookie(homeUrl).contains("JSESSIONID="));

        // a POST with headers, as a page asks for it: sent with the session, the answer shown
        String url = url("/ekp/moblmain/board/search");
        // The plugin arguments are a JSON array of one object; "5" is the callback id.
        js(home).excute("InAppBrowser", "open", new JSONArray().put(new JSONObject().put("url", url).put("type", "post")
                .put("data", "q=budget").put("headers", new JSONArray().put(new JSONObject().put("X-Portlet", "p1")))).toString(), "5");
        // The app performs the POST itself and shows the answer through loadDataWithBaseURL, so
        // the test waits for both the new page and its data.
        assertTrue(h.idleUntil(() -> h.page("NANewWebKitView 0") != null
                && web(h.page("NANewWebKitView 0")).getLastLoadDataWithBaseURL() != null, 5000));
        ShadowWebView.LoadDataWithBaseURL shown = web(h.page("NANewWebKitView 0")).getLastLoadDataWithBaseURL();
        // The request URL is used as the base URL so relative links in the answer resolve against
        // it.
        assertEquals(url, shown.baseUrl);
        // The test server's answer names the logged-in user and echoes the form body.
        assertTrue(shown.data, shown.data.contains("Kim Minjun") && shown.data.contains("Received: q=budget"));
        h.activity().onBackPressed();
        h.idle(300);

        // links
        WebViewClient client = web(home).getWebViewClient();
        client.shouldOverrideUrlLoading(home.webView, "tel:010-1234-5678");
        // A tel: link opens a choice dialog; item 1 turns the number into an sms: link.
        shadowOf((android.app.AlertDialog) h.dialog()).clickOnItem(1); // "send SMS"
        assertEquals("sms:010-1234-5678", shadowOf(h.activity()).getNextStartedActivity().getDataString());
        client.shouldOverrideUrlLoading(home.webView, "mailto:lee@hanbit.example");
        // A mailto: link is wrapped in a chooser, so the mail intent sits in EXTRA_INTENT.
        Intent mail = shadowOf(h.activity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("lee@hanbit.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // With no address the mail still opens, with one empty recipient.
        assertTrue(client.shouldOverrideUrlLoading(home.webView, "mailto:")); // no address: a blank mail
        mail = shadowOf(h.activity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.scanner"));
        // The store intent is made resolvable so the app can start it.
        shadowOf(h.app.getPackageManager()).addResolveInfoForIntent(market, resolveInfo("com.example.store"));
        assertTrue(client.shouldOverrideUrlLoading(home.webView, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        assertEquals(market.getData(), shadowOf(h.activity()).getNextStartedActivity().getData());
        client.shouldOverrideUrlLoading(home.webView, "naon-unknown://open");
        // A scheme the app does not know ends in the url_scheme_error toast.
        assertEquals(h.app.getString(R.string.url_scheme_error), ShadowToast.getTextOfLatestToast());

        // an error URL: the native error page; retry loads the first page again
        assertTrue(client.shouldOverrideUrlLoading(home.webView, url("/common/error/notFound.jsp")));
        h.idle(200);
        BaseFragment error = h.fragment("NANativeErrorPageView");
        assertNotNull(error);
        error.getView().findViewById(R.id.error_page_exit).performClick();
        // Exit asks whether to log out; the negative button keeps the error page.
        assertTrue(h.screenText().contains(h.app.getString(R.string.LogoutConfirm)));
        h.tap(DialogInterface.BUTTON_NEGATIVE);
        // Retry removes the error page and reloads the first page the home tab loaded.
        error.getView().findViewById(R.id.error_page_retry).performClick();
        h.idle(200);
        assertNull(h.fragment("NANativeErrorPageView"));
        assertEquals(homeUrl, web(home).getLastLoadedUrl());

        // alert / confirm / prompt as native dialogs
        WebChromeClient chrome = web(home).getWebChromeClient();
        boolean[] answer = new boolean[1];
        // One result object serves all three dialogs; its listener records the confirm answer.
        JsPromptResult prompt = new JsPromptResult(r -> answer[0] = r.getResult());
        chrome.onJsConfirm(home.webView, homeUrl, "Delete the post?", prompt);
        assertTrue(h.screenText().contains("Delete the post?"));
        h.tap(DialogInterface.BUTTON_POSITIVE);
        assertTrue(answer[0]);
        chrome.onJsPrompt(home.webView, homeUrl, "Title?", "Draft", prompt);
        h.tap(DialogInterface.BUTTON_POSITIVE);
        // Accepting the prompt without typing returns its default text.
        assertEquals("Draft", prompt.getStringResult());
        chrome.onJsAlert(home.webView, homeUrl, "Saved.", prompt);
        assertTrue(h.screenText().contains("Saved."));
        h.tap(DialogInterface.BUTTON_POSITIVE);

        // geolocation prompt
        String[] geo = new String[1];
        chrome.onGeolocationPermissionsShowPrompt("http://maps.example", (origin, allow, retain) -> geo[0] = origin + allow);
        h.tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://maps.example" + true, geo[0]);

        // <input type=file>: the chooser's pick comes back to the page (request code 2)
        shadowOf(h.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), resolveInfo("android"));
        Uri[][] picked = new Uri[1][];
        chrome.onShowFileChooser(home.webView, uris -> picked[0] = uris, new Params());
        ShadowActivity.IntentForResult chooser = shadowOf(h.activity()).getNextStartedActivityForResult();
        // The app starts the file chooser with request code 2, and its result is matched back by
        // that code.
        assertEquals(2, chooser.requestCode);
        Uri doc = Uri.parse("content://com.example.docs/report.pdf");
        shadowOf(h.activity()).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(doc));
        // The picked document reaches the page's callback as the first element of the URI array.
        assertEquals(doc, picked[0][0]);
    }

    static ResolveInfo resolveInfo(String pkg) {
        // A minimal entry naming package pkg and activity pkg + ".Main", for example "android"
        // gives "android.Main".
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        return info;
    }

    /** What the WebView hands the chrome client for <input type=file>. */
    static class Params extends WebChromeClient.FileChooserParams {
        /**
         * Fixed answers: single-file mode, PDF only, no capture, and no ready-made intent.
         */
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[] {"application/pdf"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }
}
