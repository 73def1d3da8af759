/*
 * Robolectric tests for the framework's file explorer, grid image picker and skin colour popup.
 * Each test either builds the activity from the intent an upload popup started for a result, or
 * builds it directly from a hand-made intent. It then clicks the activity's views and reads its
 * result intent. Where an upload popup started it, the result is handed back to the popup and the
 * test checks the file the test server stored. MediaHost serves the picker's image queries from
 * static lists, which a test fills before creating the provider under the "media" authority.
 */
package com.cyvotec.gwoneui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvotec.framework.activity.fileexplorer.filebrowser.FileItem;
import com.cyvotec.framework.activity.fileexplorer.filebrowser.NAFileExplorerActivity;
import com.cyvotec.framework.activity.imageloader.NAGridImageLoaderActivity;
import com.cyvotec.framework.view.CPopupSkinSetting;
import com.cyvotec.framework.widget.NAButton;
import com.cyvotec.gwoneui.datastore.ConstDefine;
import com.cyvotec.gwoneui.upload.NAFileUploadViewController;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The framework's own screens: the file explorer, the image picker and the skin colour popup. */
public class FilesTest extends AppTest {
    /** The device's media store (the host's): the images and videos on shared storage, newest first; id = place + 1. */
    public static class MediaHost extends ContentProvider {
        /**
         * Shared by every instance and every test, so a test clears and refills them before
         * creating the provider; the path at index i gets the id i + 1.
         */
        static final List<String> images = new ArrayList<>();
        static final List<String> videos = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor c = new MatrixCursor(new String[] {"_id", "_data"});
            // A URI whose path contains "/video/" reads the videos; any other URI reads the
            // images.
            List<String> media = uri.getPath().contains("/video/") ? videos : images;
            String id = uri.getLastPathSegment();
            // Walking from the last entry gives newest-first order: for images [one, two,
            // deleted], the rows are (3, deleted), (2, two), (1, one).
            for (int i = media.size() - 1; i >= 0; i--) {
                // A numeric last segment selects only the row with that id, so a URI ending in "2"
                // yields just (2, two); any other URI yields every row.
                if (!id.matches("\\d+") || Integer.parseInt(id) == i + 1) c.addRow(new Object[] {i + 1, media.get(i)});
            }
            return c;
        }
        /**
         * The provider is read-only, so inserts, deletes and updates change nothing and report
         * nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Picks the row of the go-to / sort / type popup showing now. */
    private void pickInPopup(int row) {
        // Takes the latest popup window Robolectric recorded, so this must run right after the
        // button that opens the popup; its rows are children of the content view's first child.
        ViewGroup track = (ViewGroup) ((ViewGroup) shadowOf(h.app).getLatestPopupWindow().getContentView()).getChildAt(0);
        track.getChildAt(row).performClick();
        // Lets the work posted by the click run before the list is read.
        h.idle(50);
    }

    private static String names(AbsListView list) {
        StringBuilder sb = new StringBuilder();
        // Reads the adapter rather than the laid-out children, so rows off screen count too; each
        // item must be a FileItem.
        for (int i = 0; i < list.getAdapter().getCount(); i++) sb.append(((FileItem) list.getAdapter().getItem(i)).name).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void explorerBrowsesSortsFiltersAndReturnsTheChoiceToTheUpload() throws Exception {
        h = AppHarness.startLoggedIn("kim", "kim1234!");
        File docs = new File(ConstDefine.getDownloadRoot(), "docs");
        // Sizes 300, 100 and 50 give the size sort below a different order from the name order.
        UploadTest.file("NaonGW/docs/b.txt", 300);
        UploadTest.file("NaonGW/docs/a.pdf", 100);
        UploadTest.file("NaonGW/docs/c.txt", 50);
        ActivityController<NAFileUploadViewController> popup = UploadTest.openPopup(h, h.page("NATabHomeWebView"), "board", "fld1");
        ((ListView) popup.get().findViewById(R.id.upload_popup_listview)).performItemClick(null, 4, 4);
        // The explorer is built from the very intent the popup asked for, so it gets the popup's
        // extras.
        Intent asked = UploadTest.startedForResult(popup.get());
        NAFileExplorerActivity explorer = Robolectric.buildActivity(NAFileExplorerActivity.class, asked).setup().get();
        ListView list = explorer.findViewById(android.R.id.list);

        // go to the project home (the download folder), then into "docs"
        explorer.findViewById(R.id.btn_bottom_goto_folder).performClick();
        pickInPopup(0);
        assertEquals("docs", names(list));
        // Entering "docs" lists its files by name first.
        list.performItemClick(null, 0, 0);
        assertEquals("a.pdf b.txt c.txt", names(list));
        // sort by size, then again for the reverse order; then only the text files
        explorer.findViewById(R.id.btn_bottom_file_sort).performClick();
        // Size order, smallest first: c.txt 50, a.pdf 100, b.txt 300.
        pickInPopup(1);
        assertEquals("c.txt a.pdf b.txt", names(list));
        explorer.findViewById(R.id.btn_bottom_file_sort).performClick();
        // Picking the same sort again reverses it to b.txt 300, a.pdf 100, c.txt 50.
        pickInPopup(1);
        assertEquals("b.txt a.pdf c.txt", names(list));
        explorer.findViewById(R.id.btn_bottom_type_search).performClick();
        // The text-type filter drops a.pdf and keeps the reversed size order.
        pickInPopup(1);
        assertEquals("b.txt c.txt", names(list));
        // the grid shows the same, and a tick there selects
        explorer.findViewById(R.id.btn_bottom_view_mode).performClick();
        AbsListView grid = explorer.findViewById(R.id.grid);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals("b.txt c.txt", names(grid));
        // The grid needs a layout pass before getChildAt returns its cells.
        h.idle(100);
        // Cell 1 is c.txt, the only file ticked.
        grid.getChildAt(1).findViewById(R.id.select_icon).performClick();
        Button ok = explorer.findViewById(R.id.btnSelectOk);
        // The button counts the ticked files against the limit the explorer received: one of ten.
        assertEquals(explorer.getString(R.string.Select) + "(1/10)", ok.getText().toString());
        ok.performClick();
        assertTrue(explorer.isFinishing());
        Intent chosen = shadowOf(explorer).getResultIntent();
        assertEquals(new File(docs, "c.txt").getPath(), chosen.getStringArrayListExtra("filenames").get(0));

        // Hands the explorer's result back as if the explorer had returned, so finishPopup uploads
        // the chosen file.
        shadowOf(popup.get()).receiveResult(asked, Activity.RESULT_OK, chosen);
        Intent result = UploadTest.finishPopup(h, popup);
        String fileId = new JSONArray(result.getStringExtra("upload_result")).getJSONObject(0).getString("fileId");
        assertEquals("c.txt", h.server.uploadedFile(fileId).name());
    }

    @Test
    public void emptyFolderAndTooManyTicks() throws Exception {
        // Not logged in, because the explorer is opened directly rather than through an upload
        // popup.
        h = AppHarness.create();
        // The folder is named like an image so the test shows it is still listed as a folder.
        File empty = new File(ConstDefine.getDownloadRoot(), "empty.png"); // a folder, though named like an image
        empty.mkdirs();
        UploadTest.file("NaonGW/x.txt", 10);
        UploadTest.file("NaonGW/y.txt", 10);
        // A limit of one makes the second tick below go over it.
        Intent intent = new Intent(h.app, NAFileExplorerActivity.class).putExtra("dir", empty.getPath()).putExtra("maxSelectCount", 1);
        NAFileExplorerActivity explorer = Robolectric.buildActivity(NAFileExplorerActivity.class, intent).setup().get();
        ListView list = explorer.findViewById(android.R.id.list);
        // An empty folder shows the empty view and hides the list.
        assertEquals(View.VISIBLE, explorer.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        // one level up: the folder (no tick, no size) and two files; the second tick is over the limit and undone
        explorer.findViewById(R.id.btn_parent_dir).performClick();
        // The parent is the download root, which holds the folder and the two files.
        assertEquals("empty.png x.txt y.txt", names(list));
        h.idle(100);
        // Folder rows show no tick and no size info.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.select_icon).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.info).getVisibility());
        list.getChildAt(1).findViewById(R.id.select_icon).performClick();
        // The second tick is over the limit of one; the dialog reports it and the tick is undone.
        list.getChildAt(2).findViewById(R.id.select_icon).performClick();
        h.idle(100);
        TextView message = h.dialog().findViewById(android.R.id.message);
        assertEquals(String.format(explorer.getString(R.string.upload_error_max_count_over), 1), message.getText().toString());
        explorer.findViewById(R.id.btnSelectOk).performClick();
        // Only the first ticked file is returned.
        assertEquals(1, shadowOf(explorer).getResultIntent().getStringArrayListExtra("filenames").size());
    }

    @Test
    public void pickedPhotoOfTheAddressBookIsUploaded() throws Exception {
        h = AppHarness.startLoggedIn("kim", "kim1234!");
        MediaHost.images.clear();
        MediaHost.images.add(UploadTest.file("DCIM/Camera/one.jpg", 700).getPath());
        MediaHost.images.add(UploadTest.file("DCIM/Camera/two.jpg", 800).getPath());
        // Points at deleted.jpg, which is never written, so the picker should leave out that row
        // of the media store.
        MediaHost.images.add(new File(UploadTest.file("DCIM/Camera/gone.jpg", 1).getParent(), "deleted.jpg").getPath());
        Robolectric.buildContentProvider(MediaHost.class).create("media");
        ActivityController<NAFileUploadViewController> popup = UploadTest.openPopup(h, h.page("NATabHomeWebView"), "addr", "");
        ListView menu = popup.get().findViewById(R.id.upload_popup_listview);
        // The address book module offers two entries, the first of which opens the image picker.
        assertEquals(2, menu.getAdapter().getCount());
        menu.performItemClick(null, 0, 0);
        Intent asked = UploadTest.startedForResult(popup.get());
        // The address book photo allows a single image.
        assertEquals(1, asked.getIntExtra("maxSelectCount", 0));
        NAGridImageLoaderActivity picker = Robolectric.buildActivity(NAGridImageLoaderActivity.class, asked).setup().get();
        AbsListView grid = picker.findViewById(R.id.gvImageList);
        // Two cells rather than three show that the missing file is dropped.
        assertTrue(h.idleUntil(() -> grid.getChildCount() == 2, 5_000));

        // newest first: two.jpg, one.jpg; a second pick is refused at the limit of one
        grid.getChildAt(1).findViewById(R.id.ivImage).performClick();
        // Cell 0 is two.jpg, the newest; picking it after one.jpg is refused at the limit of one.
        grid.getChildAt(0).findViewById(R.id.ivImage).performClick();
        h.idle(100);
        TextView message = h.dialog().findViewById(android.R.id.message);
        assertEquals(String.format(picker.getString(R.string.upload_error_max_count_over), 1), message.getText().toString());
        Button ok = picker.findViewById(R.id.btnSelectOk);
        assertEquals(picker.getString(R.string.Select) + "(1/1)", ok.getText().toString());
        ok.performClick();
        Intent chosen = shadowOf(picker).getResultIntent();
        // images.get(0) is one.jpg, the cell picked first.
        assertEquals(MediaHost.images.get(0), chosen.getStringArrayListExtra("filenames").get(0));

        shadowOf(popup.get()).receiveResult(asked, Activity.RESULT_OK, chosen);
        Intent result = UploadTest.finishPopup(h, popup);
        String fileId = new JSONArray(result.getStringExtra("upload_result")).getJSONObject(0).getString("fileId");
        assertEquals("one.jpg", h.server.uploadedFile(fileId).name());
        // The upload is filed under the module the popup was opened for.
        assertEquals("addr", h.server.uploadedFile(fileId).module());
    }

    @Test
    public void skinPopupPicksAColour() {
        h = AppHarness.create();
        // Index 3 is passed in, so the popup opens with colour 03 marked.
        Intent intent = new Intent(h.app, CPopupSkinSetting.class).putExtra("skincolorindex", 3);
        CPopupSkinSetting popup = Robolectric.buildActivity(CPopupSkinSetting.class, intent).setup().get();
        int selected = popup.getColor(R.color.popup_skin_select_color);
        assertEquals(selected, ((ColorDrawable) popup.findViewById(R.id.ll_skin_color_select_03).getBackground()).getColor());
        popup.findViewById(R.id.ll_skin_color_select_07).performClick();
        assertEquals(selected, ((ColorDrawable) popup.findViewById(R.id.ll_skin_color_select_07).getBackground()).getColor());
        // Choosing 07 moves the mark: 03 falls back to a colour value of 0.
        assertEquals(0, ((ColorDrawable) popup.findViewById(R.id.ll_skin_color_select_03).getBackground()).getColor());

        // the save button shows the chosen skin, and its pressed colour while pressed
        NAButton save = popup.findViewById(R.id.btn_save);
        View layer = save.findViewById(R.id.skin_color_back);
        assertEquals(popup.getColor(R.color.skin_color_07), ((ColorDrawable) layer.getBackground()).getColor());
        // While pressed, the save layer shows the unselected-button colour instead of the skin
        // colour.
        save.setPressed(true);
        assertEquals(popup.getColor(R.color.skin_btn_unselect_color), ((ColorDrawable) layer.getBackground()).getColor());
        save.setPressed(false);
        save.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());
        // The chosen index comes back as selectedIndex.
        assertEquals(7, shadowOf(popup).getResultIntent().getIntExtra("selectedIndex", -1));
    }
}
