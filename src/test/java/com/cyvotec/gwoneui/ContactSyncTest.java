/*
 * Checks two-way contact sync between the phone's ContactsContract provider and the groupware
 * address book on the test server. Server contacts are JSON objects whose fields, such as n, tel,
 * url, impp and photo, hold semicolon-separated parts; local raw contacts are tied to them by the
 * vcardID kept in SYNC1. Phone-side changes are made with plain provider calls under the sync
 * account, a sync runs, and each side is read back: server contacts by a field value and local
 * rows by vcardID and MIME type. account must be set before addOnPhone is used.
 */
package com.cyvotec.gwoneui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;

/** Job 2: contacts both ways between the phone's contacts provider and the groupware address book. */
public class ContactSyncTest extends AppTest {
    /**
     * Set by each test before addOnPhone, which creates raw contacts under it.
     */
    private Account account;

    private ContentResolver cr() {
        return h.app.getContentResolver();
    }

    /** A contact added in the phone's Contacts app (not as a sync adapter). */
    private long addOnPhone(String family, String given, String phone) {
        // The raw contact belongs to the sync account, so the sync of that account includes it.
        ContentValues raw = new ContentValues();
        raw.put(RawContacts.ACCOUNT_NAME, account.name);
        raw.put(RawContacts.ACCOUNT_TYPE, account.type);
        long id = ContentUris.parseId(cr().insert(RawContacts.CONTENT_URI, raw));
        addData(id, StructuredName.CONTENT_ITEM_TYPE, StructuredName.FAMILY_NAME, family, StructuredName.GIVEN_NAME, given);
        // A mobile number goes up as "CELL;" followed by the number.
        addData(id, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, phone, Phone.TYPE, Phone.TYPE_MOBILE);
        return id;
    }

    /**
     * kv alternates column names and values; byte arrays stay blobs, such as photos, and
     * everything else is stored as text, so TYPE_MOBILE is stored as "2"; an odd count runs past
     * the array end.
     */
    private void addData(long rawId, String mime, Object... kv) {
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, rawId);
        v.put(Data.MIMETYPE, mime);
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof byte[]) v.put((String) kv[i], (byte[]) kv[i + 1]);
            else v.put((String) kv[i], String.valueOf(kv[i + 1]));
        }
        cr().insert(Data.CONTENT_URI, v);
    }

    /** The local raw contact ids with this vcardID (sync1). */
    private long[] local(String vcardID) {
        // Returns every matching id, so a test can check for exactly one or none.
        try (Cursor c = cr().query(RawContacts.CONTENT_URI, new String[] {RawContacts._ID}, RawContacts.SYNC1 + "=?", new String[] {vcardID}, null)) {
            long[] ids = new long[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) ids[i] = c.getLong(0);
            return ids;
        }
    }

    /** One column of a local contact's data row of this kind, or null. */
    private String data(long rawId, String mime, String column) {
        // Returns the first matching row only; null when the contact has no row of this kind.
        try (Cursor c = cr().query(Data.CONTENT_URI, new String[] {column}, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[] {String.valueOf(rawId), mime}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Skips contacts without the field and fails the test if two match, so a duplicate made by the
     * sync cannot pass unnoticed; null when none match.
     */
    private JsonObject onServer(String field, String value) {
        JsonObject found = null;
        for (JsonElement e : h.server.contacts("kim")) {
            if (e.getAsJsonObject().has(field) && e.getAsJsonObject().get(field).getAsString().equals(value)) {
                assertNull("one contact with " + field + " " + value, found);
                found = e.getAsJsonObject();
            }
        }
        return found;
    }

    @Test
    public void syncNowBringsEachSidesNewContactToTheOther() throws Exception {
        h = AppHarness.startLoggedIn("kim", "kim1234!");
        SyncHost sync = new SyncHost(h);
        android.view.View screen = SyncTest.signIn(h);
        account = SyncHost.KIM;
        long mine = addOnPhone("Choi", "Minho", "010-1234-5678");
        // Made on the server before the sync: n holds the name parts, tel the type and number.
        h.server.editContact("kim", JsonParser.parseString("{vcardID:'V-3001',n:'Kang;Dami;;;',tel:'CELL;010-3001-0000',adr:''}").getAsJsonObject());
        // a label made in the Contacts app for this account
        ContentValues label = new ContentValues();
        // A group under the sync account, as the Contacts app creates for a label.
        label.put(Groups.ACCOUNT_NAME, account.name);
        label.put(Groups.ACCOUNT_TYPE, account.type);
        label.put(Groups.TITLE, "Family");
        cr().insert(Groups.CONTENT_URI, label);

        sync.syncNow(screen);
        // Every sync result collected by the host must be free of errors.
        for (android.content.SyncResult result : sync.results) assertFalse(result.toString(), result.hasError());
        // The label is kept through the sync and not duplicated.
        assertEquals(1, SyncTest.count(h, Groups.CONTENT_URI, Groups.TITLE + "=?", "Family"));

        JsonObject up = onServer("tel", "CELL;010-1234-5678");
        assertNotNull(up);
        // The name parts the phone left empty go up as the text "null":
        // family;given;null;null;null.
        assertEquals("Choi;Minho;null;null;null", up.get("n").getAsString());
        // The server's new vcardID was written back onto the same local row, so the contact is
        // linked, not copied.
        assertArrayEquals(new long[] {mine}, local(up.get("vcardID").getAsString()));
        assertEquals(1, local("V-3001").length);
        assertEquals("Dami", data(local("V-3001")[0], StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME));
        assertEquals(5, SyncTest.count(h, RawContacts.CONTENT_URI, null)); // the three of the book, then one from each side
    }

    @Test
    public void editsAndDeletesOnEachSideReachTheOther() throws Exception {
        h = AppHarness.create();
        SyncHost sync = new SyncHost(h);
        account = sync.signedIn();
        // url carries a type marker before the address, impp the service before the handle, plus a
        // nickname.
        h.server.editContact("kim", JsonParser.parseString("{vcardID:'V-3001',n:'Kang;Dami;;;',tel:'CELL;010-3001-0000',adr:'',"
                + "url:'_$<HOMEPAGE>$_;http://dami.example',impp:'LINE;dami.line',nickname:'Dam'}").getAsJsonObject());
        h.server.editContact("kim", JsonParser.parseString("{vcardID:'V-3002',n:'Yoon;Bora;;;',adr:''}").getAsJsonObject());
        // a name of three parts (no prefix or suffix)
        h.server.editContact("kim", JsonParser.parseString("{vcardID:'V-3003',n:'Seo;Jiho;Min',adr:''}").getAsJsonObject());
        sync.sync(account, ContactsContract.AUTHORITY);
        // A three-part n fills the family, given and middle names.
        assertEquals("Min", data(local("V-3003")[0], StructuredName.CONTENT_ITEM_TYPE, StructuredName.MIDDLE_NAME));
        long dami = local("V-3001")[0];
        assertEquals("Dam", data(dami, Nickname.CONTENT_ITEM_TYPE, Nickname.NAME));
        // The vcardID is also stored as the raw contact's SOURCE_ID.
        assertEquals("V-3001", sourceId(dami));

        // on the phone: an edit and a delete
        ContentValues number = new ContentValues();
        number.put(Phone.NUMBER, "010-3001-9999");
        cr().update(Data.CONTENT_URI, number, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[] {String.valueOf(dami), Phone.CONTENT_ITEM_TYPE});
        // V-1002 is not created here; it came down from the server's own data in the first sync.
        cr().delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, local("V-1002")[0]), null, null);
        // on the groupware: an edit and a delete
        JsonObject lee = onServer("vcardID", "V-1001");
        // The server object is changed in place and sent back with a note and a new middle name.
        lee.addProperty("note", "Moved to Busan");
        lee.addProperty("n", "Lee;Seoyeon;Ann");
        h.server.editContact("kim", lee);
        h.server.deleteContact("kim", "V-3002");

        sync.sync(account, ContactsContract.AUTHORITY);

        JsonObject up = onServer("vcardID", "V-3001");
        // The number changed on the phone goes up with its CELL type.
        assertEquals("CELL;010-3001-9999", up.get("tel").getAsString());
        // what only went down before comes back up unchanged
        assertEquals("_$<HOMEPAGE>$_;http://dami.example;X-ABLabel", up.get("url").getAsString());
        assertEquals("LINE;dami.line", up.get("impp").getAsString());
        assertEquals("Dam", up.get("nickname").getAsString());
        // Locally the marked url is a custom-type website holding only the address.
        assertEquals("http://dami.example", data(dami, Website.CONTENT_ITEM_TYPE, Website.URL));
        assertEquals(String.valueOf(Website.TYPE_CUSTOM), data(dami, Website.CONTENT_ITEM_TYPE, Website.TYPE));
        assertEquals("dami.line", data(dami, Im.CONTENT_ITEM_TYPE, Im.DATA));
        // The deletion on the phone removed the server contact, and no local row is left for it.
        assertNull(onServer("vcardID", "V-1002"));
        assertEquals(0, local("V-1002").length);
        assertEquals("Moved to Busan", data(local("V-1001")[0], Note.CONTENT_ITEM_TYPE, Note.NOTE));
        assertEquals("Ann", data(local("V-1001")[0], StructuredName.CONTENT_ITEM_TYPE, StructuredName.MIDDLE_NAME));
        // The deletion on the server removed the local contact.
        assertEquals(0, local("V-3002").length);
    }

    /**
     * The SOURCE_ID of one raw contact, or null when the row is missing.
     */
    private String sourceId(long rawId) {
        try (Cursor c = cr().query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId), new String[] {RawContacts.SOURCE_ID}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void anImAddedOnThePhoneGoesUpAndStays() throws Exception {
        h = AppHarness.create();
        SyncHost sync = new SyncHost(h);
        account = sync.signedIn();
        long mine = addOnPhone("Lee", "Jiwon", "010-2222-3333");
        // addData stores the Skype protocol constant as its number string.
        addData(mine, Im.CONTENT_ITEM_TYPE, Im.DATA, "lee.chat", Im.PROTOCOL, Im.PROTOCOL_SKYPE);

        sync.sync(account, ContactsContract.AUTHORITY);

        // The protocol number goes up as the service name before the handle, and the local row
        // keeps its handle.
        assertEquals("Skype;lee.chat", onServer("tel", "CELL;010-2222-3333").get("impp").getAsString());
        assertEquals("lee.chat", data(mine, Im.CONTENT_ITEM_TYPE, Im.DATA));
    }

    @Test
    public void aPhotoGoesUpAsAFileAndComesBack() throws Exception {
        h = AppHarness.create();
        SyncHost sync = new SyncHost(h);
        account = sync.signedIn();
        // A real PNG from the stub server's files, read relative to the working directory.
        byte[] png = Files.readAllBytes(Path.of("stubs/server/data/logo/HD/login_logo.png"));
        long mine = addOnPhone("Choi", "Minho", "010-1234-5678");
        addData(mine, Photo.CONTENT_ITEM_TYPE, Photo.PHOTO, png);

        sync.sync(account, ContactsContract.AUTHORITY);

        JsonObject up = onServer("tel", "CELL;010-1234-5678");
        // The photo field holds the image type, then the URL of the uploaded file.
        String[] photo = up.get("photo").getAsString().split(";");
        assertEquals("PNG", photo[0]);
        assertTrue(photo[1], photo[1].startsWith("http://"));
        // The file name is the last path segment of that URL, and the server holds exactly the
        // bytes sent.
        assertArrayEquals(png, h.server.uploadedFile(photo[1].substring(photo[1].lastIndexOf('/') + 1)).data());
        assertArrayEquals(new long[] {mine}, local(up.get("vcardID").getAsString()));
        try (Cursor c = cr().query(Data.CONTENT_URI, new String[] {Photo.PHOTO}, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[] {String.valueOf(mine), Photo.CONTENT_ITEM_TYPE}, null)) {
            assertTrue(c.moveToFirst());
            assertFalse(c.isNull(0)); // downloaded again from the groupware's file
        }
    }
}
