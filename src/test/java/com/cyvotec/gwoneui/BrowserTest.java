/*
 * Exercises the browser fragment that opens over the home page: groupware links and window.open
 * create tabs, the toolbar's prev, home and multi buttons act on them, the multi-window viewer
 * lists, closes and adds tabs, and the QR scanner activity reports what it read back to the page.
 * press() clicks toolbar buttons by their position, and windowOpen() performs the WebView's
 * window.open exchange by hand. Each test starts a logged-in app and checks loaded URLs, fragments
 * and views after idling the main looper.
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
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import com.cyvotec.gwoneui.browser.NAWebBrowserView;
import com.cyvotec.gwoneui.components.NANavigationBar;
import com.cyvotec.gwoneui.components.PositionListener;
import com.cyvotec.gwoneui.datastore.ConstDefine;
import com.cyvotec.gwoneui.datastore.ToolbarButtonName;
import com.cyvotec.gwoneui.main.NAQRCodeViewController;
import com.cyvotec.gwoneui.webkit.NAWebKitView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/** The in-app multi-tab browser, its multi-window viewer, and the QR scanner. */
public class BrowserTest extends AppTest {
    /** Taps a toolbar button: prev, home, multi, menu from the left. */
    private void press(NAWebBrowserView browser, ToolbarButtonName name) {
        // The position comes from this fixed left-to-right order; only these four names are valid,
        // since any other gives -1.
        int i = java.util.Arrays.asList(ToolbarButtonName.prev, ToolbarButtonName.home, ToolbarButtonName.multi, ToolbarButtonName.menu).indexOf(name);
        ((android.view.ViewGroup) browser.toolBar.getChildAt(0)).getChildAt(i).performClick();
        // Lets the click's posted work finish before the caller checks the result.
        h.idle(300);
    }

    /** What the WebView does for window.open: asks the chrome client for a window, then loads the URL in it. */
    private void windowOpen(NAWebKitView page, String url) {
        // onCreateWindow is expected to place its new WebView in this transport; the test then
        // asks that view's own client to load the URL, as the new window would.
        WebView.WebViewTransport transport = page.webView.new WebViewTransport();
        // The message needs a target handler for the chrome client to send it; the main looper's
        // is used so it runs during idle.
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()));
        msg.obj = transport;
        // Not a dialog, and opened by a user gesture.
        web(page).getWebChromeClient().onCreateWindow(page.webView, false, true, msg);
        shadowOf(transport.getWebView()).getWebViewClient().shouldOverrideUrlLoading(transport.getWebView(), url);
        h.idle(300);
    }

    @Test
    public void browserAndMultiViewer() throws Exception {
        h = AppHarness.startLoggedIn("kim", "kim1234!");
        NAWebKitView home = h.page("NATabHomeWebView");
        // a link to another page of the groupware opens in the browser
        web(home).getWebViewClient().shouldOverrideUrlLoading(home.webView, url("/ekp/moblmain/board/list"));
        // Overriding a groupware URL on the home page opens it in the browser's first tab instead
        // of loading it in home.
        NAWebKitView board = h.tab(0);
        assertEquals(url("/ekp/moblmain/board/list"), web(board).getLastLoadedUrl());
        NAWebBrowserView browser = (NAWebBrowserView) h.fragment("NAWebBrowserView");
        windowOpen(board, url("/ekp/moblmain/board/read?id=3"));
        assertEquals(url("/ekp/moblmain/board/read?id=3"), web(h.tab(1)).getLastLoadedUrl());
        // The multi button's title shows the number of open tabs, here the board page and the new
        // window.
        assertEquals("2", browser.toolBar.findButton(ToolbarButtonName.multi).getViews().getTitleView().getText().toString());
        // prev: the page has no history left, so its tab closes
        press(browser, ToolbarButtonName.prev);
        // The window's tab is gone after prev, leaving only the board tab.
        assertNull(h.page("NANewWebKitView 1"));
        windowOpen(board, url("/ekp/moblmain/board/read?id=4"));

        // the multi-window viewer: a snapshot a tab, the page's menus to add
        press(browser, ToolbarButtonName.multi);
        assertNotNull(h.fragment("NAMultiWebKitViewer"));
        JSONArray menus = new JSONArray().put(new JSONObject().put("title", "Mail").put("menuUrl", "/ekp/moblmain/mail/list"));
        // Opening the viewer evaluates the menu script on the tab in front; the test answers its
        // callback with a one-item menu list, so the add button has something to offer.
        assertEquals(ConstDefine.getJavascriptMenuString(), web(h.tab(2)).getLastEvaluatedJavascript()); // the tab in front
        web(h.tab(2)).getLastEvaluatedJavascriptCallback().onReceiveValue(menus.toString());
        RecyclerView grid = h.activity().findViewById(R.id.multi_viewer_recycler_view);
        assertEquals(2, grid.getAdapter().getItemCount());
        android.widget.ImageView snapshot = grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_image);
        // The snapshot is set asynchronously, so this waits up to 2000 ms for it.
        assertTrue(h.idleUntil(() -> snapshot.getDrawable() != null, 2000));
        // Closing the item at position 1 removes that tab from both the grid and the browser's own
        // list, leaving one.
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_close).performClick();
        h.idle(300);
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals(1, browser.getWebViewList().size());
        h.activity().findViewById(R.id.multi_viewer_add).performClick();
        ListView list = h.dialog().findViewById(R.id.bottom_sheet_listview);
        // Picking the first menu closes the viewer and opens its relative menuUrl, resolved to the
        // server address, in a new tab.
        list.performItemClick(null, 0, 0);
        h.idle(300);
        assertNull(h.fragment("NAMultiWebKitViewer"));
        assertEquals(url("/ekp/moblmain/mail/list"), web(h.tab(3)).getLastLoadedUrl());
        press(browser, ToolbarButtonName.multi);
        // Close all removes both the viewer and the browser.
        h.activity().findViewById(R.id.multi_viewer_close_all).performClick();
        assertTrue(h.idleUntil(() -> h.fragment("NAWebBrowserView") == null && h.fragment("NAMultiWebKitViewer") == null, 2000));

        // the home button leaves the browser
        web(home).getWebViewClient().shouldOverrideUrlLoading(home.webView, url("/ekp/moblmain/board/list"));
        h.tab(4);
        press((NAWebBrowserView) h.fragment("NAWebBrowserView"), ToolbarButtonName.home);
        assertTrue(h.idleUntil(() -> h.fragment("NAWebBrowserView") == null, 2000));
    }

    @Test
    public void qrScanner() {
        h = AppHarness.startLoggedIn("kim", "kim1234!");
        NAWebKitView home = h.page("NATabHomeWebView");
        // startScan starts the scanner for a result and sends no reply until that result comes
        // back.
        js(home).excute("QRCode", "startScan", "[]", "51");
        h.idle(200);
        ShadowActivity.IntentForResult scan = shadowOf(h.activity()).getNextStartedActivityForResult();
        assertEquals(NAQRCodeViewController.class.getName(), scan.intent.getComponent().getClassName());

        // the scanner screen: torch on and off, then close
        ActivityController<NAQRCodeViewController> qr = Robolectric.buildActivity(NAQRCodeViewController.class, scan.intent).setup();
        NANavigationBar bar = qr.get().findViewById(R.id.login_setting_navigation_bar);
        // A one-element array, because a local variable captured by the listener class must be
        // effectively final.
        boolean[] torch = new boolean[1];
        ((DecoratedBarcodeView) qr.get().findViewById(R.id.zxing_barcode_scanner)).setTorchListener(new DecoratedBarcodeView.TorchListener() {
            @Override public void onTorchOn() { torch[0] = true; }
            @Override public void onTorchOff() { torch[0] = false; }
        });
        ((PositionListener) qr.get()).onPositionChanged(1);
        // Position 1, the right button, toggles the torch: the first press turns it on and selects
        // the button, the second turns it off.
        assertTrue(torch[0] && bar.getRightButton().isSelected());
        ((PositionListener) qr.get()).onPositionChanged(1);
        assertTrue(!torch[0] && !bar.getRightButton().isSelected());
        ((PositionListener) qr.get()).onPositionChanged(0);
        // Position 0 closes the scanner.
        assertTrue(qr.get().isFinishing());

        // what it read goes back to the page
        Intent read = new Intent().putExtra("SCAN_RESULT", "ROOM-401").putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        // The result comes back to the main activity under the same intent, and the page gets the
        // SCAN_RESULT text as the success value for id 51.
        shadowOf(h.activity()).receiveResult(scan.intent, Activity.RESULT_OK, read);
        h.idle(100);
        assertEquals("javascript:NAHybridApp.invokeSuccessCallback(51, [\"ROOM-401\"]);", web(home).getLastLoadedUrl());

        // the app's own scan: a link read opens in the browser
        js(home).excute("QRCode", "excuteScanner", "[]", "52");
        h.idle(200);
        scan = shadowOf(h.activity()).getNextStartedActivityForResult();
        // The same result intent is reused with SCAN_RESULT replaced by a groupware URL; for
        // excuteScanner a read link opens in the browser rather than going back as a reply.
        shadowOf(h.activity()).receiveResult(scan.intent, Activity.RESULT_OK, read.putExtra("SCAN_RESULT", url("/ekp/moblmain/room/401")));
        assertEquals(url("/ekp/moblmain/room/401"), web(h.tab(0)).getLastLoadedUrl());
    }
}
