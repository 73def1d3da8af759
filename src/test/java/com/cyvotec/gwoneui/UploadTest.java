/*
 * Drives the upload popup (NAFileUploadViewController) under Robolectric and checks what the test
 * server stores and what the page is told. Each test either has the page's JS interface ask for an
 * upload or has a share arrive. It then builds the popup from the intent the main screen started
 * for a result. The test answers the screen the popup itself starts (camera, file explorer,
 * gallery), waits for the popup to finish, and passes its result back to the main screen. The
 * helpers share the harness field h, and each one reads and empties Robolectric's record of
 * started screens, so the calls must follow the order the app starts them in.
 */
package com.cyvotec.gwoneui;

import static com.cyvotec.gwoneui.AppHarness.js;
import static com.cyvotec.gwoneui.AppHarness.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvotec.gwoneui.main.NAShareViewController;
import com.cyvotec.gwoneui.upload.NAFileUploadViewController;
import com.cyvotec.gwoneui.webkit.NAWebKitView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import stubs.server.GroupwareServer;

/** The upload popup the page opens (upLoadFile), and the share target that leads to it. */
public class UploadTest extends AppTest {
    /** A file another app keeps in shared storage. */
    static File file(String path, int size) throws Exception {
        // Writes size zero bytes under the external storage root, creating parent folders such as
        // Download first; a file already at that path is overwritten.
        File f = new File(android.os.Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }

    /** The screen the activity started for a result last (Android's record of started screens is then emptied). */
    static Intent startedForResult(Activity a) {
        // Null when nothing was started for a result; because the record is cleared right after, a
        // later call only sees screens started after this one.
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).clearNextStartedActivities();
        return r == null ? null : r.intent;
    }

    /** The page asks for an upload (JSInterface.upLoadFile(module, folder)); the popup opens. */
    static ActivityController<NAFileUploadViewController> openPopup(AppHarness h, NAWebKitView page, String module, String folder) {
        // The harness idle lets the work the call posts run before the started intent is read.
        js(page).upLoadFile(module, folder);
        h.idle(200);
        // setup runs the popup through create, start and resume with the very intent the main
        // screen asked for, so it sees the same extras.
        return Robolectric.buildActivity(NAFileUploadViewController.class, startedForResult(h.activity())).setup();
    }

    /** Waits for the popup to end and hands its result to the page's screen, as Android does. */
    static Intent finishPopup(AppHarness h, ActivityController<NAFileUploadViewController> popup) {
        // Fails the test if the popup has not finished within ten seconds, the time allowed for
        // its upload.
        assertTrue(h.idleUntil(() -> popup.get().isFinishing(), 10_000));
        ShadowActivity sp = shadowOf(popup.get());
        // The popup was built from the started intent, so its own intent identifies the request
        // the main screen made.
        shadowOf(h.activity()).receiveResult(popup.get().getIntent(), sp.getResultCode(), sp.getResultIntent());
        h.idle(200);
        return sp.getResultIntent();
    }

    @Test
    public void takenPhotoIsUploadedAndReachesThePage() throws Exception {
        h = AppHarness.startLoggedIn("kim", "kim1234!");
        NAWebKitView home = h.page("NATabHomeWebView");
        ActivityController<NAFileUploadViewController> popup = openPopup(h, home, "board", "fld7");
        ListView menu = popup.get().findViewById(R.id.upload_popup_listview);
        // The popup's menu has five entries; position 1 is the camera, 2 the gallery, 3 video
        // recording and 4 the file explorer, as the tests below use them.
        assertEquals(5, menu.getAdapter().getCount());
        menu.performItemClick(null, 1, 1);
        // the camera app writes the photo where the popup asked (through the FileProvider)
        Intent camera = startedForResult(popup.get());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Plays the camera: 300,000 bytes are written through the content resolver to the output
        // URI the popup handed over.
        try (OutputStream o = h.app.getContentResolver().openOutputStream(out)) {
            o.write(new byte[300_000]);
        }
        // A camera given EXTRA_OUTPUT returns no data intent, so the result carries only
        // RESULT_OK.
        shadowOf(popup.get()).receiveResult(camera, Activity.RESULT_OK, null);
        finishPopup(h, popup);
        View progress = popup.get().findViewById(R.id.upload_download_popup_count);
        // One file of one uploaded gives "1/1".
        assertEquals("1/1", ((TextView) progress).getText().toString());
        assertEquals("(100%)", ((TextView) popup.get().findViewById(R.id.upload_download_popup_percentage)).getText().toString());

        String script = web(home).getLastLoadedUrl();
        assertTrue(script, script.startsWith("javascript:fnUploadComplete([{"));
        // Drops the "javascript:fnUploadComplete(" prefix and the last two characters, which close
        // the call, leaving the JSON array of uploaded files.
        JSONObject info = new JSONArray(script.substring("javascript:fnUploadComplete(".length(), script.length() - 2)).getJSONObject(0);
        GroupwareServer.StoredFile stored = h.server.uploadedFile(info.getString("fileId"));
        assertEquals(300_000, stored.data().length);
        assertEquals("kim", stored.owner());
        assertEquals("board", stored.module());
        assertEquals("fld7", stored.folder());
        // The stored name must match the last segment of the URI the popup chose for the photo.
        assertEquals(out.getLastPathSegment(), stored.name());
    }

    @Test
    public void uploadRefusedByTheServerShowsItsMessage() throws Exception {
        h = AppHarness.startLoggedIn("kim", "kim1234!");
        NAWebKitView home = h.page("NATabHomeWebView");
        File doc = file("Download/minutes.txt", 1200);
        ActivityController<NAFileUploadViewController> popup = openPopup(h, home, "board", "fld7");
        // Expiring the session after the popup opened makes the upload request itself meet the
        // expired session.
        h.server.expireSessions("kim");
        ((ListView) popup.get().findViewById(R.id.upload_popup_listview)).performItemClick(null, 4, 4);
        // the file explorer (FilesTest runs it) returns the chosen file
        Intent explorer = startedForResult(popup.get());
        ArrayList<String> chosen = new ArrayList<>();
        chosen.add(doc.getPath());
        // The explorer answers with a "filenames" list of plain paths rather than content URIs.
        shadowOf(popup.get()).receiveResult(explorer, Activity.RESULT_OK, new Intent().putStringArrayListExtra("filenames", chosen));
        // Kept so the test can show the page receives no new script when the upload is refused.
        String before = web(home).getLastLoadedUrl();
        finishPopup(h, popup);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(popup.get()).getResultCode());
        // The text shown is the server's own refusal message.
        assertEquals("Your session has expired. Please log in again.", ShadowToast.getTextOfLatestToast());
        assertEquals(before, web(home).getLastLoadedUrl());
    }

    @Test
    public void pickedAndRecordedVideosAreUploaded() throws Exception {
        h = AppHarness.startLoggedIn("kim", "kim1234!");
        // The media host's video list is static and outlives a test, so it is cleared before the
        // two files are added.
        FilesTest.MediaHost.videos.clear();
        FilesTest.MediaHost.videos.add(file("Movies/trip.mp4", 4000).getPath());
        FilesTest.MediaHost.videos.add(file("DCIM/Camera/rec.mp4", 3000).getPath());
        Robolectric.buildContentProvider(FilesTest.MediaHost.class).create("media");
        String[] actions = {Intent.ACTION_PICK, MediaStore.ACTION_VIDEO_CAPTURE};
        // Round i=0 taps position 2 and expects ACTION_PICK (gallery); round i=1 taps position 3
        // and expects ACTION_VIDEO_CAPTURE.
        for (int i = 0; i < 2; i++) {
            // the gallery, or the camera after recording, answers with the video's entry in the media store
            ActivityController<NAFileUploadViewController> popup = openPopup(h, h.page("NATabHomeWebView"), "board", "fld7");
            ((ListView) popup.get().findViewById(R.id.upload_popup_listview)).performItemClick(null, 2 + i, 2 + i);
            Intent asked = startedForResult(popup.get());
            assertEquals(actions[i], asked.getAction());
            Uri video = Uri.parse("content://media/external/video/media/" + (i + 1));
            shadowOf(popup.get()).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(video));
            // The popup's result intent carries the uploaded files as a JSON array under
            // "upload_result".
            String fileId = new JSONArray(finishPopup(h, popup).getStringExtra("upload_result")).getJSONObject(0).getString("fileId");
            assertEquals(new File(FilesTest.MediaHost.videos.get(i)).getName(), h.server.uploadedFile(fileId).name());
        }
    }

    private static Intent share(String action, ArrayList<Uri> files) {
        // The type stays text/plain whatever the files are; the files travel as EXTRA_STREAM.
        Intent send = new Intent(action).setType("text/plain");
        return send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
    }

    @Test
    public void sharedFilesAreUploadedThroughTheSharePage() throws Exception {
        h = AppHarness.startLoggedIn("kim", "kim1234!");
        ArrayList<Uri> files = new ArrayList<>();
        files.add(Uri.fromFile(file("Documents/a.txt", 1000)));
        files.add(Uri.fromFile(file("Documents/b.txt", 2000)));
        // Empties the main screen's record so the share target's forwarding is not mixed with
        // earlier starts.
        shadowOf(h.activity()).clearNextStartedActivities();
        ActivityController<NAShareViewController> target = Robolectric.buildActivity(NAShareViewController.class,
                share(Intent.ACTION_SEND_MULTIPLE, files)).setup();
        // The share target forwards the share and finishes itself.
        Intent forwarded = shadowOf(target.get()).getNextStartedActivity();
        assertTrue(target.get().isFinishing());
        // Delivers the forwarded intent to the running main screen, which loads the share page in
        // tab 0.
        h.controller.newIntent(forwarded);
        NAWebKitView sharePage = h.tab(0);
        assertTrue(web(sharePage).getLastLoadedUrl().endsWith("/ekp/moblmain/main/share"));

        // the page reads what was shared, then asks for the upload of both
        js(sharePage).excute("Share", "getSharedInfo", "[]", "c1");
        h.idle(200);
        String info = web(sharePage).getLastLoadedUrl();
        assertTrue(info, info.startsWith("javascript:NAHybridApp.invokeSuccessCallback(\"c1\"") && info.contains("a.txt") && info.contains("b.txt"));
        // The page names module, folder and both files; "c2" is the id the upload's reply must
        // use.
        js(sharePage).excute("Share", "reqFileUpload", "[{\"moduleName\":\"board\",\"folderId\":\"f9\",\"selectFiles\":"
                + "[{\"name\":\"a.txt\",\"ext\":\"txt\",\"size\":\"1000\"},{\"name\":\"b.txt\",\"ext\":\"txt\",\"size\":\"2000\"}]}]", "c2");
        h.idle(200);
        Intent upload = startedForResult(h.activity());
        // The "share" extra tells the popup to take its files from the shared list rather than
        // show its menu.
        assertTrue(upload.getBooleanExtra("share", false));
        ActivityController<NAFileUploadViewController> popup = Robolectric.buildActivity(NAFileUploadViewController.class, upload).setup();
        Intent result = finishPopup(h, popup);
        JSONArray uploaded = new JSONArray(result.getStringExtra("upload_result"));
        // Results come back in the order asked, so index 1 is b.txt.
        assertEquals(2, uploaded.length());
        GroupwareServer.StoredFile b = h.server.uploadedFile(uploaded.getJSONObject(1).getString("fileId"));
        assertEquals("b.txt", b.name());
        assertEquals(2000, b.data().length);
        assertEquals("f9", b.folder());
        String reply = web(sharePage).getLastLoadedUrl();
        assertTrue(reply, reply.contains("invokeSuccessCallback(\"c2\"") && reply.contains(b.id()));
        // the shared list is emptied then: the same upload started again ends with a message
        assertTrue(Robolectric.buildActivity(NAFileUploadViewController.class, upload).setup().get().isFinishing());
        assertEquals(h.app.getString(R.string.upload_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moreThanTenSharedFilesAreRefused() throws Exception {
        // The share target is tested without a login; permissions are granted so only the count
        // limit is in play.
        h = AppHarness.create();
        h.grantPermissions();
        ArrayList<Uri> files = new ArrayList<>();
        // Eleven files, one more than the limit of ten.
        for (int i = 0; i < 11; i++) files.add(Uri.fromFile(file("Documents/f" + i + ".txt", 10)));
        ActivityController<NAShareViewController> target = Robolectric.buildActivity(NAShareViewController.class,
                share(Intent.ACTION_SEND_MULTIPLE, files)).setup();
        // a share of two files that comes while the refusal shows is forwarded
        ArrayList<Uri> two = new ArrayList<>(files.subList(0, 2));
        // The second share arrives on the same share target while its refusal is showing.
        target.newIntent(share(Intent.ACTION_SEND_MULTIPLE, two));
        Intent forwarded = shadowOf(target.get()).getNextStartedActivity();
        assertNotNull(forwarded);
        assertEquals(two, forwarded.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertEquals(h.app.getString(R.string.file_share_count_limit), h.answer());
        assertTrue(target.get().isFinishing());
        // Only the two-file share was forwarded; the eleven files never reached the main screen.
        assertNull(shadowOf(target.get()).getNextStartedActivity());
    }
}
