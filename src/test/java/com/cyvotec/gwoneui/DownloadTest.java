/*
 * Tests downloads in a logged-in app end to end. The home web view's download listener shows a
 * confirmation, and the confirm button starts NAFileDownloadViewController for a result. That
 * activity fetches from the harness server, saves under ConstDefine.getDownloadRoot() and opens a
 * viewer, or a store search when no viewer takes the type. The StartApp plugin, called through the
 * JS bridge, downloads an APK and starts the installer, or shows a failure toast. Files are
 * registered with h.server.addFile, whose returned ID the url helper puts in the query.
 */
package com.cyvotec.gwoneui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvotec.gwoneui.datastore.ConstDefine;
import com.cyvotec.gwoneui.download.NAFileDownloadViewController;
import com.cyvotec.gwoneui.webkit.JsBridge;
import com.cyvotec.gwoneui.webkit.NAWebKitView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;

/** The download screen the page's download confirmation opens, and the StartApp plugin's APK download. */
public class DownloadTest extends AppTest {
    /**
     * The home tab's web view, looked up in setUp; its download listener and JS bridge are where
     * each test begins.
     */
    private NAWebKitView home;

    @Before
    public void setUp() {
        h = AppHarness.startLoggedIn("kim", "kim1234!");
        home = h.page("NATabHomeWebView");
    }

    private String url(String fileId) {
        // An ID the server does not hold, such as "Fnone", makes the server answer 404.
        return "http://" + h.server.domain() + "/ekp/service/file/moblAppsDownload?fileId=" + fileId + "&isMobileAppDownload=Y";
    }

    /**
     * Fills the array with i*31 cut to a byte, so position 9 gives 279, stored as 23. The pattern
     * changes along the array, so truncated or shifted data fails assertArrayEquals.
     */
    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 31);
        return b;
    }

    /** The page's link answers with a download: the user confirms, and the download screen opens. */
    private ActivityController<NAFileDownloadViewController> confirmDownload(String url, String name, String type, long size) {
        AppHarness.web(home).getDownloadListener().onDownloadStart(url, "", "attachment; filename=\"" + name + "\"", type, size);
        assertTrue(h.screenText().contains(h.app.getString(R.string.Download_FileDownload)));
        h.tap(DialogInterface.BUTTON_POSITIVE);
        // The harness only records the started intent, so the download activity is built from it
        // by hand below.
        Intent screen = UploadTest.startedForResult(h.activity());
        assertEquals(NAFileDownloadViewController.class.getName(), screen.getComponent().getClassName());
        // setup() runs create, start and resume, which starts the download.
        return Robolectric.buildActivity(NAFileDownloadViewController.class, screen).setup();
    }

    private void viewerFor(String type) {
        // An invented viewer whose filter makes ACTION_VIEW for the given MIME type resolve to an
        // activity.
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.ViewActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // addDataType throws a checked exception for a malformed type, so it is rethrown
            // unchecked.
            filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(h.app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(h.app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void confirmedDownloadIsSavedAndOpenedWithAViewer() throws Exception {
        byte[] data = bytes(300_000);
        String id = h.server.addFile("kim", "plan 2.pdf", "application/pdf", data);
        viewerFor("application/pdf");
        ActivityController<NAFileDownloadViewController> screen = confirmDownload(url(id), "plan%202.pdf", "application/pdf", data.length);
        // The screen finishes itself once the download ends. The test waits for that up to 10
        // seconds before checking what it started.
        assertTrue(h.idleUntil(() -> screen.get().isFinishing(), 10_000));
        Intent view = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer gets a content URI; reading it through the resolver proves the whole file was
        // saved.
        try (InputStream in = h.app.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(data, in.readAllBytes());
        }
        assertEquals(data.length, new File(ConstDefine.getDownloadRoot(), "plan 2.pdf").length());
    }

    @Test
    public void missingFileCancelAndNoViewerOpenNothing() throws Exception {
        // the server has no such file (404): nothing is saved or opened, the screen closes
        ActivityController<NAFileDownloadViewController> missing = confirmDownload(url("Fnone"), "gone.pdf", "application/pdf", 10);
        assertTrue(h.idleUntil(() -> missing.get().isFinishing(), 10_000));
        assertNull(shadowOf(missing.get()).getNextStartedActivity());
        assertFalse(new File(ConstDefine.getDownloadRoot(), "gone.pdf").exists());

        // cancelled while the server has not answered yet: the file is neither completed nor opened
        viewerFor("application/pdf");
        byte[] data = bytes(50_000);
        String id = h.server.addFile("kim", "big.pdf", "application/pdf", data);
        ActivityController<NAFileDownloadViewController> cancelled;
        // The server object's lock is held from confirming to the cancel tap, so the download
        // cannot complete before the cancel.
        synchronized (h.server) {
            cancelled = confirmDownload(url(id), "big.pdf", "application/pdf", data.length);
            h.idle(100);
            cancelled.get().findViewById(R.id.upload_download_popup_cancel).performClick();
        }
        // After the lock is released the server may answer, but the screen has already finished
        // and starts nothing.
        h.idle(500);
        assertTrue(cancelled.get().isFinishing());
        assertNull(shadowOf(cancelled.get()).getNextStartedActivity());
        // The check also passes if the partial file was removed, since File.length() is 0 for a
        // missing file.
        assertTrue(new File(ConstDefine.getDownloadRoot(), "big.pdf").length() < data.length);

        // no app takes the type: the store is searched by the extension
        Intent search = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://search?q=txt"));
        // Makes the store search resolvable; its query is the file's extension, "txt".
        shadowOf(h.app.getPackageManager()).addResolveInfoForIntent(search, WebTest.resolveInfo("com.example.store"));
        String txt = h.server.addFile("kim", "notes.txt", "text/plain", bytes(10));
        ActivityController<NAFileDownloadViewController> noViewer = confirmDownload(url(txt), "notes.txt", "text/plain", 10);
        assertTrue(h.idleUntil(() -> noViewer.get().isFinishing(), 10_000));
        assertEquals("market://search?q=txt", shadowOf(noViewer.get()).getNextStartedActivity().getDataString());
    }

    @Test
    public void startAppDownloadsTheApkAndStartsTheInstallerOrSaysItFailed() throws Exception {
        JsBridge js = AppHarness.js(home);
        // Clears earlier starts so that the first activity seen afterwards is the installer.
        shadowOf(h.activity()).clearNextStartedActivities();
        byte[] apk = bytes(40_000);
        String id = h.server.addFile("kim", "msgr.apk", "application/vnd.android.package-archive", apk);
        js.excute("StartApp", "start", "[{\"packageName\":\"com.cyvotec.gwwebmsgr\",\"url\":\"" + url(id) + "\"}]", "cb1");
        // The APK download runs in the background, so the test waits until some activity has been
        // started.
        assertTrue(h.idleUntil(() -> shadowOf(h.activity()).peekNextStartedActivity() != null, 10_000));
        Intent install = shadowOf(h.activity()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        try (InputStream in = h.app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
        // A successful install start shows no dialog.
        assertNull(h.dialog());

        js.excute("StartApp", "start", "[{\"packageName\":\"com.cyvotec.gwwebmsgr\",\"url\":\"" + url("Fnone") + "\"}]", "cb2");
        // The wait ends at the first toast; none was shown earlier in this test.
        assertTrue(h.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10_000));
        assertEquals(h.app.getString(R.string.appstore_download_fail), ShadowToast.getTextOfLatestToast());
        // A failed download starts no installer and shows only the toast.
        assertNull(shadowOf(h.activity()).getNextStartedActivity());
        assertNull(h.dialog());
    }
}
