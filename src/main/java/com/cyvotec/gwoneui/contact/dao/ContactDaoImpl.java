/*
 * Moves the contacts and groups of one account between the Android contacts provider and JSON
 * objects. Those objects pack several values into comma-separated entries made of
 * semicolon-separated parts. init must run before anything else, because every data method reads
 * the context and account it stores, and all callers share the one static instance. getRawContacts
 * lists raw contacts with their SYNC1, SYNC2, dirty and deleted state, and getContactData flattens
 * one raw contact's data rows into fields such as n, tel, adr and email. insertContact and
 * updateContact parse those same fields back into data rows and write them with one applyBatch
 * call, while markSynced, saveGroup and deleteGroup keep sync state and SYNC1-keyed groups
 * current.
 */
package com.cyvotec.gwoneui.contact.dao;

import static android.provider.ContactsContract.Data.MIMETYPE;
import static android.provider.ContactsContract.RawContacts.DIRTY;
import static android.provider.ContactsContract.RawContacts.SYNC1;
import static android.provider.ContactsContract.RawContacts.SYNC2;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.cyvotec.framework.FrameworkUtils;

/**
 * Relies on helpers that are used unqualified and not declared here, and so are inherited through
 * ContactDaoBase: accountUri, syncAdapterUri, newOperation, OperationType and DATA_SYNC1. Beyond
 * the context and account set by init, the instance keeps no state between calls, so each public
 * method works on whatever account was set last.
 */
public class ContactDaoImpl extends ContactDaoBase {

    /**
     * Created eagerly when the class loads. Its context and account stay null until init runs, so
     * a data method that reaches context before init fails with a NullPointerException.
     */
    private static ContactDaoImpl instance = new ContactDaoImpl();

    /**
     * Source of the ContentResolver for every query, update and batch below. getContactData also
     * uses its resources to look up IM protocol labels.
     */
    private Context context;
    /**
     * Account set by init. It is passed to accountUri for the URIs and written as ACCOUNT_TYPE and
     * ACCOUNT_NAME of new raw contacts. Inside getRawContacts the method's own account argument
     * hides this field.
     */
    private Account account;

    /**
     * Returns the same object every time, so an init from any caller replaces the context and
     * account that all other callers see.
     */
    public static ContactDaoImpl getInstance() {
        return instance;
    }

    /**
     * Downloads the image at img_url, decodes it to a Bitmap and re-encodes it at quality 70. It
     * uses JPEG when img_type is jpeg or jpg in any case, and PNG otherwise. Returns null when the
     * decoded bitmap needs more than 1,048,576 bytes, or when any step throws: for example a
     * malformed URL, a null img_type, or a stream that does not decode, since decodeStream then
     * returns null and getByteCount throws.
     */
    private static byte[] loadPhotoBytes(String img_type, String img_url) {
        byte[] retval = null;
        // PNG is the fallback, so an unrecognised type string such as gif still yields PNG bytes.
        Bitmap.CompressFormat FORMAT = Bitmap.CompressFormat.PNG;
        try {
            if (img_type.equalsIgnoreCase("jpeg") || img_type.equalsIgnoreCase("jpg")) {
                FORMAT = Bitmap.CompressFormat.JPEG;
            } else if (img_type.equalsIgnoreCase("png")) {
                FORMAT = Bitmap.CompressFormat.PNG;
            }

            InputStream is = null;
            URL url = new URL(img_url);
            is = (InputStream) url.getContent();
            try {

            Bitmap bm = BitmapFactory.decodeStream(is);
            // getByteCount measures decoded pixel memory, not download size. At ARGB_8888, 4 bytes
            // per pixel, a 512 by 512 bitmap needs exactly 1,048,576 bytes and is kept, while 513
            // by 512 needs 1,050,624 bytes and makes the method return null.
            int bitmap_size = bm.getByteCount();
            if(bitmap_size <= (1024* 1024)) {    // 이미지크기 1메가 이하
                ByteArrayOutputStream dd = new ByteArrayOutputStream();
                // Quality 70 only matters for JPEG; PNG compression is lossless and ignores the
                // quality value.
                bm.compress(FORMAT, 70, dd);
                retval = dd.toByteArray();
            }
            } finally {
                // Runs in finally so the downloaded stream is closed even when decoding or
                // compressing throws; that exception still reaches the outer catch.
                is.close();
            }

        } catch (Exception e) {
            // Failures are only printed. The caller cannot tell a failed download from an
            // oversized image, because both give null.
            e.printStackTrace();
        }
        return retval;
    }

    /**
     * Deletes the one raw contact whose row id is the JSON "_id"; no other key of contactData is
     * read.
     */
    public void deleteRawContact(JSONObject contactData) throws JSONException {
        Log.d("ContactDaoImpl", "delete ==> " + contactData.toString());
        // A missing or JSON-null "_id" becomes -1, which the check below treats as nothing to
        // delete. getLong throws JSONException when the value is present but not a number.
        long rawContactId = contactData.isNull("_id") ? -1 : contactData.getLong("_id");

        if (rawContactId < 0)
            return;

        // The id is appended to the accountUri form of RawContacts.CONTENT_URI, so the delete
        // targets that single row; the returned count is not checked.
        Uri uri = accountUri(ContactsContract.RawContacts.CONTENT_URI, account);
        // 주소록 삭제
        context.getContentResolver().delete(
                ContentUris.withAppendedId(uri, rawContactId), null, null);
    }

    /**
     * Deletes the group whose SYNC1 equals vCardId. Nothing is deleted when none matches, or for
     * a group made on the phone (no vCardId). When several match, only the last one read is
     * deleted.
     */
    public void deleteGroup(String vCardId) {
        // Returning here means the SYNC1 query is never run with a null selection argument.
        if (vCardId == null) return;
        Uri uri = accountUri(ContactsContract.Groups.CONTENT_URI, account);
        // Stays -1 when the loop reads no row, and the check below then returns without deleting.
        long groupId = -1;

        String selection = ContactsContract.Groups.SYNC1 + "=?";
        String[] selectionArgs = {vCardId};

        // Selects groups whose SYNC1 equals vCardId. The null projection returns every column, and
        // cursorRowToContentValues copies each one so _ID can be read by name.
        Cursor cur = context.getContentResolver().query(uri, null, selection,
                selectionArgs, null);
        while (cur.moveToNext()) {
            ContentValues vals = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cur, vals);

            groupId = vals.getAsLong(ContactsContract.Groups._ID);
        }
        cur.close();

        if (groupId < 0)
            return;

        // Rebuilds the same accountUri form and appends the chosen id, so exactly one group row is
        // addressed.
        Uri delUri = accountUri(ContactsContract.Groups.CONTENT_URI, account);
        delUri = ContentUris.withAppendedId(delUri, groupId);
        context.getContentResolver().delete(delUri, null, null);
    }

    /**
     * Returns one JSON object per raw contact, each holding _id, sync1, sync2, dirty and deleted.
     * A first query through syncAdapterUri checks whether any raw contact exists; when none does,
     * the empty array is returned and the second query never runs.
     */
    public JSONArray getRawContacts(Account account) throws JSONException {
        Log.d("ContactDaoImpl", "getData BEGINNING");

        // Result array; it stays empty when the probe below finds no row.
        JSONArray JSONarray = new JSONArray();

        Log.d("ContactDaoImpl", "getRawContacts BEGINNING");

        JSONArray arrContactData = new JSONArray();

        // Only a probe: its value decides the early return and is otherwise only logged.
        long contactID = -1;

        // Asking for _ID alone is enough to learn whether any row exists.
        String[] projection = new String[]{ContactsContract.RawContacts._ID};
        Uri uri = syncAdapterUri(ContactsContract.RawContacts.CONTENT_URI, account);
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        // moveToFirst looks at the first row only; its id is used for nothing but the check and
        // the log.
        if (cursor.moveToFirst()) {
            contactID = cursor.getLong(0);
        }
        cursor.close();
        Log.d("ContactDaoImpl", "contactID : " + contactID);

        // No raw contact under the probe URI means there is nothing to report, so the wider query
        // below is skipped.
        if (contactID < 0) {
            return JSONarray;
        }

        // Column order here does not matter, because each row is copied into ContentValues and
        // read back by column name.
        String[] rawProjection = new String[]{
                ContactsContract.RawContacts._ID,
                SYNC1, SYNC2, ContactsContract.RawContacts.DIRTY, ContactsContract.RawContacts.DELETED};

        // No selection or sort order is given, so every raw contact the accountUri form returns is
        // listed, in the provider's order.
        Cursor rawCur = context.getContentResolver().query(
                accountUri(ContactsContract.RawContacts.CONTENT_URI, account),
                rawProjection, null, null, null);
        while (rawCur.moveToNext()) {
            ContentValues vals = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(rawCur, vals);

            JSONObject rawContactJson = new JSONObject();
            Log.d("ContactDaoImpl", vals.toString());

            // getAsLong is unboxed into a primitive, so each row is expected to carry an _ID
            // value.
            long rawContactId = vals.getAsLong(ContactsContract.RawContacts._ID);
            String vCardId = vals.getAsString(SYNC1);
            String sync2 = vals.getAsString(SYNC2);
            // Only a stored 1 counts as true; 0 gives false. The same rule applies to DELETED just
            // below.
            boolean dirty = vals.getAsInteger(ContactsContract.RawContacts.DIRTY) == 1 ? true
                    : false;
            boolean deleted = vals.getAsInteger(ContactsContract.RawContacts.DELETED) == 1 ? true
                    : false;

            // vcard 정보들을 JSON Object로 감싸 준다
            rawContactJson.put("_id", rawContactId);
            // JSONObject.put with a null value removes the key. A raw contact without SYNC1 or
            // SYNC2 therefore has no "sync1" or "sync2" entry at all, rather than a null one.
            rawContactJson.put("sync1", vCardId);
            rawContactJson.put("sync2", sync2);
            rawContactJson.put("dirty", dirty);
            rawContactJson.put("deleted", deleted);

            JSONarray.put(rawContactJson);
        }
        rawCur.close();

        return JSONarray;
    }

    /**
     * Builds the JSON for one raw contact from all of its Data rows, choosing the handling by
     * MIMETYPE. Single-valued kinds such as n, org, title, nickname, note, partner, photo and bday
     * are put directly, so a later row of the same kind replaces an earlier one. Multi-valued
     * kinds are gathered in lists and joined at the end. Parts are separated by ';' and entries by
     * ',', so most label and address texts have those characters stripped first.
     */
    public JSONObject getContactData(long rawContactId) throws JSONException {

        JSONObject contactData = new JSONObject();

        Uri uri = accountUri(ContactsContract.Data.CONTENT_URI, account);

        // Reads every column of the Data rows whose raw_contact_id is the given id. There is no
        // MIMETYPE filter, so rows of kinds not handled below are read and ignored.
        Cursor dataCur = context.getContentResolver().query(uri, null, "raw_contact_id=?",
                new String[]{String.valueOf(rawContactId)}, null);

        // One list per multi-valued field. Each element is one entry, and the list becomes one
        // comma-joined string at the end.
        List<String> address = new ArrayList<String>();
        List<String> email = new ArrayList<String>();
        List<String> url = new ArrayList<String>();
        List<String> phone = new ArrayList<String>();
        List<String> impp = new ArrayList<String>();
        List<String> anniversary = new ArrayList<String>();

        while (dataCur.moveToNext()) {
            // getColumnIndexOrThrow makes a missing column fail with IllegalArgumentException
            // instead of reading index -1.
            String mimeType = dataCur.getString(dataCur.getColumnIndexOrThrow(MIMETYPE));
            if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
                String number = dataCur.getString(dataCur.getColumnIndexOrThrow(Phone.DATA1));
                int type = dataCur.getInt(dataCur.getColumnIndexOrThrow(Phone.DATA2));
                dataCur.getString(dataCur.getColumnIndexOrThrow(DATA_SYNC1));
                String value = "";

                // Puts a type label in front of the number; for example, TYPE_MOBILE with number
                // 5550100 gives "CELL;5550100". insertContact reads the first part back as the
                // phone label.
                switch (type) {
                    // Custom types take their label from DATA3. "iPhone" in any case is written as
                    // the two-part "IPHONE;number", which insertContact turns back into the label
                    // "iPhone". Any other label gets a third part, X-ABLabel, which makes
                    // insertContact keep TYPE_CUSTOM.
                    case Phone.TYPE_CUSTOM:
                        String typeStr = dataCur.getString(dataCur
                                .getColumnIndexOrThrow(Phone.DATA3));
                        if (typeStr.equalsIgnoreCase("iPhone")) {
                            value = "IPHONE;" + number;
                        } else {
                            // Removing ';' and ',' keeps the label from splitting the entry: "Lab,
                            // main" becomes "Lab main;5550100;X-ABLabel".
                            typeStr = typeStr.replaceAll(";", "").replaceAll(",", "");
                            value = typeStr + ";" + number + ";X-ABLabel";
                        }
                        break;
                    case Phone.TYPE_HOME:
                        value = "HOME;" + number;
                        break;
                    // Work and home fax share the FAX label, and insertContact maps FAX to
                    // TYPE_FAX_WORK.
                    case Phone.TYPE_FAX_WORK:
                    case Phone.TYPE_FAX_HOME:
                        value = "FAX;" + number;
                        break;
                    case Phone.TYPE_MOBILE:
                        value = "CELL;" + number;
                        break;
                    // Both pager types become PAGER, which insertContact stores as TYPE_PAGER.
                    case Phone.TYPE_PAGER:
                    case Phone.TYPE_WORK_PAGER:
                        value = "PAGER;" + number;
                        break;
                    case Phone.TYPE_WORK:
                        value = "WORK;" + number;
                        break;
                    case Phone.TYPE_MAIN:
                        value = "MAIN;" + number;
                        break;
                    case Phone.TYPE_OTHER:
                        value = "OTHER;" + number;
                        break;
                    // Any type not listed above, such as TYPE_ASSISTANT, is written with the CELL
                    // label.
                    default:
                        value = "CELL;" + number;
                }
                phone.add(value);
            } else if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) {
                // StructuredName columns: DATA3 is family, DATA2 given, DATA5 middle, DATA4 prefix
                // and DATA6 suffix. They are assembled below in that order.
                String lastname = dataCur.getString(dataCur
                        .getColumnIndexOrThrow(StructuredName.DATA3));
                String firstname = dataCur.getString(dataCur
                        .getColumnIndexOrThrow(StructuredName.DATA2));
                String midname = dataCur.getString(dataCur
                        .getColumnIndexOrThrow(StructuredName.DATA5));
                String prefix = dataCur.getString(dataCur
                        .getColumnIndexOrThrow(StructuredName.DATA4));
                String suffix = dataCur.getString(dataCur
                        .getColumnIndexOrThrow(StructuredName.DATA6));

                // Each non-null part loses ';' and ',' so the five-part n string keeps its shape.
                if (lastname != null)
                    lastname = lastname.replaceAll(";", "").replaceAll(",", "");
                if (firstname != null)
                    firstname = firstname.replaceAll(";", "").replaceAll(",", "");
                if (midname != null)
                    midname = midname.replaceAll(";", "").replaceAll(",", "");
                if (prefix != null)
                    prefix = prefix.replaceAll(";", "").replaceAll(",", "");
                if (suffix != null)
                    suffix = suffix.replaceAll(";", "").replaceAll(",", "");

                // Null parts become the text "null" through string concatenation. Family Doe and
                // given Jane with nothing else give "Doe;Jane;null;null;null". insertContact
                // removes "null" again when it writes the name.
                String n = lastname + ";" + firstname + ";" + midname + ";" + prefix + ";" + suffix;

                Log.d("ContactDaoImpl", "n::: " + n);
                contactData.put("n", n);
            } else if (mimeType.equals(StructuredPostal.CONTENT_ITEM_TYPE)) {
                // Go by the column constants, not the local names. In ContactsContract, DATA4 is
                // STREET, DATA5 POBOX, DATA7 CITY, DATA8 REGION, DATA9 POSTCODE and DATA10
                // COUNTRY, and the address parts are joined in that order.
                int type = dataCur
                        .getInt(dataCur.getColumnIndexOrThrow(StructuredPostal.DATA2));
                String street = dataCur.getString(dataCur
                        .getColumnIndexOrThrow(StructuredPostal.DATA4));
                String city = dataCur.getString(dataCur
                        .getColumnIndexOrThrow(StructuredPostal.DATA5));
                String state = dataCur.getString(dataCur
                        .getColumnIndexOrThrow(StructuredPostal.DATA7));
                String zip = dataCur.getString(dataCur
                        .getColumnIndexOrThrow(StructuredPostal.DATA8));
                String street2 = dataCur.getString(dataCur
                        .getColumnIndexOrThrow(StructuredPostal.DATA9));
                String country = dataCur.getString(dataCur
                        .getColumnIndexOrThrow(StructuredPostal.DATA10));

                // OTHER is kept for any type the checks below do not match.
                String addressType = "OTHER";
                if (street != null) {
                    street = street.replaceAll(";", "").replaceAll(",", "");
                }
                if (city != null) {
                    city = city.replaceAll(";", "").replaceAll(",", "");
                }
                if (state != null) {
                    state = state.replaceAll(";", "").replaceAll(",", "");
                }
                if (zip != null) {
                    zip = zip.replaceAll(";", "").replaceAll(",", "");
                }
                if (street2 != null) {
                    street2 = street2.replaceAll(";", "").replaceAll(",", "");
                }
                if (country != null) {
                    country = country.replaceAll(";", "").replaceAll(",", "");
                }
                if (type == StructuredPostal.TYPE_WORK) {
                    addressType = "WORK";
                } else if (type == StructuredPostal.TYPE_HOME) {
                    addressType = "HOME";
                } else if (type == StructuredPostal.TYPE_OTHER) {
                    addressType = "OTHER";
                } else if (type == StructuredPostal.TYPE_CUSTOM) {
                    // For TYPE_CUSTOM, the label in DATA3 replaces the type name, with ';' and ','
                    // removed.
                    addressType = dataCur
                            .getString(dataCur.getColumnIndexOrThrow(StructuredPostal.DATA3));
                    addressType = addressType.replaceAll(";", "").replaceAll(",", "");
                }

                // Newlines in the street become spaces so that the entry stays on one line.
                if (street != null) {
                    street = street.replaceAll("\n", " ");
                    street = street.replaceAll(",", " ");
                }
                // Example: street S1, city C1 and postcode P1, with the other parts null, give
                // "S1;null;C1;null;P1;null".
                String retval = street + ";" + city + ";" + state + ";" + zip + ";" + street2 + ";"
                        + country;
                // Commas and newlines in every part, not only the street, become spaces, because
                // ',' separates whole addresses in the joined adr field.
                retval = retval.replaceAll(",", " ");
                retval = retval.replaceAll("\n", " ");
                // The two empty parts after the type put the street at index 3 when insertContact
                // splits on ';'. "HOME;;;S1;null;C1;null;P1;null" gives index 3 STREET, 4 POBOX, 5
                // CITY, 6 REGION, 7 POSTCODE and 8 COUNTRY.
                address.add(addressType + ";;;" + retval);
                Log.d("ContactDaoImpl", "ADR :::" + addressType + ";;;" + street + ";" + city
                        + ";" + state + ";" + zip + ";" + street2 + ";" + country);
            } else if (mimeType.equals(Email.CONTENT_ITEM_TYPE)) {
                // Phone.DATA1 and Phone.DATA2 name the generic data1 and data2 columns that every
                // kind shares, so here they read the email address and its type.
                String emailAddress = dataCur.getString(dataCur
                        .getColumnIndexOrThrow(Phone.DATA1));
                int type = dataCur.getInt(dataCur.getColumnIndexOrThrow(Phone.DATA2));
                dataCur.getString(dataCur.getColumnIndexOrThrow(DATA_SYNC1));
                String retval = "";
                // HOME and WORK keep their names. Every other non-custom type, including
                // TYPE_OTHER and TYPE_MOBILE, is written with the WORK label.
                switch (type) {
                    case Email.TYPE_HOME:
                        retval = "HOME;" + emailAddress;
                        break;
                    case Email.TYPE_WORK:
                        retval = "WORK;" + emailAddress;
                        break;
                    case Email.TYPE_OTHER:
                        retval = "WORK;" + emailAddress;
                        break;
                    case Email.TYPE_MOBILE:
                    default:
                        retval = "WORK;" + emailAddress;
                        break;
                    // Custom emails use the three-part form label;address;X-ABLabel, which
                    // insertContact stores as TYPE_CUSTOM with that label.
                    case Email.TYPE_CUSTOM:
                        retval = dataCur
                                .getString(dataCur.getColumnIndexOrThrow(Phone.DATA3));
                        retval = retval.replaceAll(";", "").replaceAll(",", "");
                        retval = retval + ";" + emailAddress + ";X-ABLabel";
                        break;
                }
                email.add(retval);
            } else if (mimeType.equals(Organization.CONTENT_ITEM_TYPE)) {
                // Organization columns, read through the shared Phone constants: DATA1 is company,
                // DATA5 department and DATA4 title.
                String company = dataCur.getString(dataCur.getColumnIndexOrThrow(Phone.DATA1));
                String department = dataCur.getString(dataCur.getColumnIndexOrThrow(Phone.DATA5));
                String title = dataCur.getString(dataCur.getColumnIndexOrThrow(Phone.DATA4));

                if (company != null) {
                    company = company.replaceAll(";", "").replaceAll(",", "");
                }
                if (department != null) {
                    department = department.replaceAll(";", "").replaceAll(",", "");
                }
                if (title != null) {
                    title = title.replaceAll(";", "").replaceAll(",", "");
                }

                // Stored as "company;department", where a missing part becomes the text "null"
                // that insertContact removes again. Title goes under its own key, and only when it
                // is non-empty.
                contactData.put("org", company + ";" + department);
                if (title != null && !title.equals("")) {
                    contactData.put("title", title);
                }

            } else if (mimeType.equals(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)) {
                String web = dataCur.getString(dataCur.getColumnIndexOrThrow(Website.DATA1));
                // Starts at 0, the value of Website.TYPE_CUSTOM, so a cursor without a DATA2
                // column falls into the custom branch.
                int urlType = 0;
                if (dataCur.getColumnIndex(Website.DATA2) > 0)
                    urlType = dataCur.getInt(dataCur.getColumnIndexOrThrow(Website.DATA2));
                dataCur.getString(dataCur.getColumnIndexOrThrow(DATA_SYNC1));
                String retval = "";
                String labelString = "";
                // Homepage and any unlisted type use the fixed label "_$<HOMEPAGE>$_" in
                // three-part form. insertContact then stores TYPE_CUSTOM with that text as the
                // label, because three-part entries skip its label matching.
                switch (urlType) {
                    case Website.TYPE_HOMEPAGE:
                    default:
                        retval = "_$<HOMEPAGE>$_;" + web + ";X-ABLabel";
                        break;
                    case Website.TYPE_HOME:
                        retval = "HOME;" + web;
                        break;
                    case Website.TYPE_WORK:
                        retval = "WORK;" + web;
                        break;
                    case Website.TYPE_OTHER:
                        retval = "_$<OTHER>$_;" + web + ";X-ABLabel";
                        break;
                    // Blog, FTP, profile and custom sites use DATA3 as the label when it is
                    // present, stripped of ';' and ','. Without it they fall back to the homepage
                    // placeholder.
                    case Website.TYPE_BLOG:
                    case Website.TYPE_FTP:
                    case Website.TYPE_PROFILE:
                    case Website.TYPE_CUSTOM:
                        if (dataCur.getColumnIndex(Website.DATA3) > 0
                                && dataCur.getString(dataCur.getColumnIndexOrThrow(Website.DATA3)) != null)
                            labelString = dataCur.getString(
                                    dataCur.getColumnIndexOrThrow(Website.DATA3))
                                    .replaceAll(";", "").replaceAll(",", "");
                        else
                            labelString = "_$<HOMEPAGE>$_";
                        retval = labelString + ";" + web + ";X-ABLabel";
                        break;
                }
                url.add(retval);

            } else if (mimeType.equals(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)) {
                // Nickname and note are put as stored, without stripping ';' or ',', because
                // insertContact writes them whole instead of splitting them.
                String nicknameString = dataCur.getString(dataCur.getColumnIndexOrThrow(
                        ContactsContract.CommonDataKinds.Nickname.DATA1));
                contactData.put("nickname", nicknameString);

            } else if (mimeType.equals(
                    ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)) {
                String noteString = dataCur.getString(dataCur.getColumnIndexOrThrow(
                        ContactsContract.CommonDataKinds.Note.DATA1));
                // A later note row replaces an earlier one in the JSON.
                contactData.put("note", noteString);

            } else if (mimeType.equals(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)) {
                // Photo.DATA1 names the shared data1 column, which holds the IM value in Im rows.
                // DATA_SYNC1 holds the whole "protocol;value" entry that insertContact stored, so
                // synced rows come back verbatim.
                String imValue = dataCur.getString(dataCur.getColumnIndexOrThrow(Photo.DATA1));
                dataCur.getInt(dataCur.getColumnIndexOrThrow(Photo.DATA2));
                String imppValue = dataCur.getString(dataCur.getColumnIndexOrThrow(DATA_SYNC1));
                // Rows added on the phone have no DATA_SYNC1; they are written as "protocol;value",
                // the form insertContact reads.
                if (imppValue == null && imValue != null) {
                    // A null PROTOCOL is taken as PROTOCOL_CUSTOM, so the label then comes from
                    // CUSTOM_PROTOCOL. ';' and ',' are removed from the label before it is joined
                    // to the value.
                    int protocolColumn = dataCur.getColumnIndexOrThrow(Im.PROTOCOL);
                    String protocol = Im.getProtocolLabel(context.getResources(),
                            dataCur.isNull(protocolColumn) ? Im.PROTOCOL_CUSTOM : dataCur.getInt(protocolColumn),
                            dataCur.getString(dataCur.getColumnIndexOrThrow(Im.CUSTOM_PROTOCOL))).toString();
                    imppValue = protocol.replaceAll(";", "").replaceAll(",", "") + ";" + imValue;
                }
                // Rows that have neither a stored entry nor a value add nothing to impp.
                if (imppValue != null)
                    impp.add(imppValue);
            } else if (mimeType.equals(ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)) {
                // The partner name is read from DATA_SYNC1, where insertContact writes it. A
                // relation row without that column set gives null, and put with null leaves no
                // "partner" key.
                String name = dataCur.getString(dataCur.getColumnIndexOrThrow(DATA_SYNC1));
                contactData.put("partner", name);
            } else if (mimeType.equals(Photo.CONTENT_ITEM_TYPE)) {
                // DATA_SYNC1 holds the image type insertContact stored with the photo; rows
                // without it are labelled PNG.
                String imgtype = dataCur.getString(dataCur.getColumnIndexOrThrow(DATA_SYNC1));
                if (imgtype == null) imgtype = "PNG";
                byte[] imgblob = dataCur.getBlob(dataCur.getColumnIndexOrThrow(Photo.PHOTO));
                if (imgblob == null) {
                    Log.e("ContactDaoImpl", "getLocalData -- PNG -- DATA == null");
                } else {
                    // Flag 0 is Base64.DEFAULT, whose output contains line breaks. The JSON value
                    // becomes "type;base64".
                    String value = Base64.encodeToString(imgblob, 0);
                    contactData.put("photo", imgtype + ";" + value);
                }
            } else if (mimeType.equals(Event.CONTENT_ITEM_TYPE)) {
                Log.d("ContactDaoImpl", "ANNI::: " + dataCur.getString(
                        dataCur.getColumnIndexOrThrow(Event.START_DATE)));
                // Dates lose their dashes, so a START_DATE of the form YYYY-MM-DD becomes
                // YYYYMMDD. Anniversary, other and custom events go to the anniversary list as
                // label;date;X-ABLabel, birthdays go to bday, and any other event type is dropped.
                int eventType = dataCur.getInt(dataCur.getColumnIndexOrThrow(Event.TYPE));
                if (eventType == Event.TYPE_ANNIVERSARY) {
                    anniversary.add("_$!<Anniversary>!$_;" + dataCur.getString(
                            dataCur.getColumnIndexOrThrow(Event.START_DATE))
                            .replaceAll("-", "") + ";X-ABLabel");
                } else if (eventType == Event.TYPE_OTHER) {
                    anniversary.add("_$!<Other>!$_;" + dataCur.getString(
                            dataCur.getColumnIndexOrThrow(Event.START_DATE))
                            .replaceAll("-", "") + ";X-ABLabel");
                } else if (eventType == Event.TYPE_CUSTOM) {
                    // A custom event's label comes from DATA3 with ';' and ',' removed.
                    String evnetLabel = dataCur.getString(dataCur.getColumnIndexOrThrow(Event.DATA3));
                    evnetLabel = evnetLabel.replaceAll(";", "").replaceAll(",", "");
                    anniversary.add(evnetLabel + ";" + dataCur.getString(
                            dataCur.getColumnIndexOrThrow(Event.START_DATE))
                            .replaceAll("-", "") + ";X-ABLabel");
                } else if (eventType == Event.TYPE_BIRTHDAY) {
                    // Only one birthday is kept; a later birthday row replaces the earlier value.
                    contactData.put("bday", dataCur.getString(
                            dataCur.getColumnIndexOrThrow(Event.START_DATE))
                            .replaceAll("-", ""));
                    Log.d("ContactDaoImpl", "RETVAL::" + contactData.get("bday"));
                }
            }
        }
        // The cursor is closed only after every row is read; the joins below use just the lists.
        dataCur.close();

        // Each list is handed to FrameworkUtils.join with ','. insertContact and updateContact
        // split these same fields on ',' to get the entries back.
        contactData.put("tel", FrameworkUtils.join(phone, ","));

        contactData.put("email", FrameworkUtils.join(email, ","));
        contactData.put("url", FrameworkUtils.join(url, ","));
        contactData.put("impp", FrameworkUtils.join(impp, ","));
        contactData.put("adr", FrameworkUtils.join(address, ","));
        contactData.put("anniversary", FrameworkUtils.join(anniversary, ","));

        return contactData;
    }

    /**
     * Returns the group rows of the accountUri form of Groups.CONTENT_URI, each as a ContentValues
     * with all columns, in cursor order. The list is empty when there are no groups.
     */
    public List<ContentValues> getGroups() {
        List<ContentValues> groups = new ArrayList<ContentValues>();

        Uri uri = accountUri(ContactsContract.Groups.CONTENT_URI, account);

        // No selection is given, so groups without SYNC1, such as those made on the phone, are
        // included.
        Cursor cur = context.getContentResolver().query(uri, null, null, null, null);
        while (cur.moveToNext()) {
            ContentValues vals = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cur, vals);

            groups.add(vals);
        }
        cur.close();
        return groups;
    }

    /**
     * Must run before any other data method. It stores the context whose ContentResolver and
     * resources the methods use, and the account every URI and new raw contact is tied to. Calling
     * it again replaces both for all users of the shared instance.
     */
    public void init(Context context, Account account) {
        this.context = context;
        this.account = account;
    }

    /**
     * Creates one raw contact and its data rows from JSON fields in the format getContactData
     * produces. Operation 0 inserts the raw contact, and every later data operation refers back to
     * it by index. All rows are written by the single applyBatch at the end, so if parsing throws
     * before that call, nothing is written.
     */
    public void insertContact(JSONObject contactData)
            throws OperationApplicationException, RemoteException, JSONException {
        OperationType type = OperationType.INSERT;

        // Group entries belong to saveGroup, so this returns without writing anything when "group"
        // is true.
        boolean isGroup = contactData.isNull("group") ? false : contactData
                .getBoolean("group");
        if (isGroup) {
            return;
        }

        int rawContactId = contactData.isNull("_id") ? -1 : contactData
                .getInt("_id");
        String vCardId = contactData.isNull("vcardID") ? null : contactData
                .getString("vcardID");
        // tel defaults to an empty string and the other fields to null; the checks below treat
        // both as absent.
        String tel = contactData.isNull("tel") ? "" : contactData
                .getString("tel");
        String n = contactData.isNull("n") ? null : contactData
                .getString("n");
        String fn = contactData.isNull("fn") ? null : contactData
                .getString("fn");
        String strAdr = contactData.isNull("adr") ? null : contactData
                .getString("adr");
        String email = contactData.isNull("email") ? null : contactData
                .getString("email");
        String title = contactData.isNull("title") ? null : contactData
                .getString("title");
        String org = contactData.isNull("org") ? null : contactData
                .getString("org");
        String impp = contactData.isNull("impp") ? null : contactData
                .getString("impp");
        String url = contactData.isNull("url") ? null : contactData
                .getString("url");
        String partner = contactData.isNull("partner") ? null : contactData
                .getString("partner");
        String bday = contactData.isNull("bday") ? null : contactData
                .getString("bday");
        String note = contactData.isNull("note") ? null : contactData
                .getString("note");
        String nickname = contactData.isNull("nickname") ? null : contactData
                .getString("nickname");
        String anniversary = contactData.isNull("anniversary") ? null : contactData
                .getString("anniversary");
        String photo = contactData.isNull("photo") ? null : contactData
                .getString("photo");

        ArrayList<ContentProviderOperation> operationList =
                new ArrayList<ContentProviderOperation>();

        // updatedAt is kept in SYNC2 as text, with "0" when the key is missing or null.
        String sync2 = contactData.isNull("updatedAt") ? "0" : contactData
                .getString("updatedAt");

        // 이후 데이터 행들이 참조할 raw contact 작업의 위치
        int rawContactIndex = operationList.size();
        // SYNC1 and SOURCE_ID both receive vCardId. getRawContacts later reports SYNC1 as "sync1",
        // and saveGroup finds members by this same SYNC1 value.
        operationList
                .add(newOperation(accountUri(ContactsContract.RawContacts.CONTENT_URI, account),
                        type)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
                        .withValue(SYNC1, vCardId)
                        .withValue(SYNC2, sync2)
                        .withValue(ContactsContract.RawContacts.SOURCE_ID, vCardId)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                        .build());

        Log.d("ContactDaoImpl", "insert ==> " + vCardId + ", " + n + ", " + "TEL ::: " + tel);

        if (tel != null && !tel.equals("")) {

            // Entries are "label;number" or "label;number;X-ABLabel". For example, "CELL;5550100"
            // gives TYPE_MOBILE with label CELL, and "Lab;5550100;X-ABLabel" gives TYPE_CUSTOM
            // with label Lab.
            String[] teles = tel.split(",");

            for (String one : teles) {
                // split drops trailing empty parts, so "CELL;" leaves one part and adds no row.
                String[] infos = one.split(";");
                String telLabel = infos[0];
                // Matches the "IPHONE" label getContactData writes, restoring the custom label
                // "iPhone".
                if (telLabel.equalsIgnoreCase("IPHONE"))
                    telLabel = "iPhone";
                int label = Phone.TYPE_CUSTOM;

                // Only two-part entries are matched against known names; a third part, as in
                // X-ABLabel entries, keeps TYPE_CUSTOM.
                if (infos.length < 3) {
                    if (telLabel.equals("HOME")) {
                        label = Phone.TYPE_HOME;
                    } else if (telLabel.equals("CELL")) {
                        label = Phone.TYPE_MOBILE;
                    } else if (telLabel.equals("WORK")) {
                        label = Phone.TYPE_WORK;
                    } else if (telLabel.equals("OTHER")) {
                        label = Phone.TYPE_OTHER;
                    } else if (telLabel.equals("FAX")) {
                        label = Phone.TYPE_FAX_WORK;
                    } else if (telLabel.equals("PAGER")) {
                        label = Phone.TYPE_PAGER;
                    }
                    else
                        label = Phone.TYPE_CUSTOM;
                }

                // An entry with no number, an empty number or the text "null" adds no row.
                // DATA_SYNC1 keeps the whole entry. The repeated MIMETYPE values set the same key
                // again and change nothing.
                if (infos.length >= 2 && !infos[1].equals("") && !infos[1].equals("null")) {
                    operationList.add(newOperation(accountUri(Data.CONTENT_URI, account), type)
                            .withValueBackReference(Phone.RAW_CONTACT_ID, rawContactIndex)
                            .withValue(MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                            .withValue(Phone.NUMBER, infos[1].replace("null", ""))
                            .withValue(MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                            .withValue(Phone.TYPE, label)
                            .withValue(MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                            .withValue(Phone.LABEL, telLabel)
                            .withValue(MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                            .withValue(DATA_SYNC1, one)
                            .build());
                }
            }
        }

        // n holds family;given;middle;prefix;suffix. The display name joins the parts with no
        // spaces except after the prefix: "Doe;Jane;Q;Dr;Jr" gives "Dr DoeQJaneJr", and "Doe;Jane"
        // gives "DoeJane".
        if (n != null) {
        String fullName = null;
        String[] names = n.split(";");
        if (names.length == 1)
            fullName = names[0];
        else if (names.length == 2)
            fullName = names[0] + names[1];
        else if (names.length == 3)
            fullName = names[0] + names[2] + names[1];
        else if (names.length == 4)
            fullName = names[3] + " " + names[0] + names[2] + names[1];
        else if (names.length > 4)
            fullName = names[3] + " " + names[0] + names[2] + names[1] + names[4];

        // The "null" text that getContactData writes for empty parts is removed from the display
        // name. "Doe;Jane;null;null;null" builds "null DoenullJanenull", which is stored as "
        // DoeJane".
        ContentProviderOperation.Builder op = newOperation(
                accountUri(ContactsContract.Data.CONTENT_URI, account), type)
                .withValueBackReference(StructuredName.RAW_CONTACT_ID, rawContactIndex)
                .withValue(MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, fullName.replaceAll("null", ""));
        // With a single part only DISPLAY_NAME is set; family and given names need at least two
        // parts.
        if (names.length > 1) {
            op.withValue(MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.FAMILY_NAME,
                    names[0].replace("null", ""));
            op.withValue(MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.GIVEN_NAME,
                    names[1].replace("null", ""));
        }

        // Above two parts, a prefix or suffix that n lacks is left empty. String.split drops
        // trailing empty parts, so "Doe;Jane;Q;;" gives three parts.
        if (names.length > 2) {
            op.withValue(MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(
                    ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                    names[2].replace("null", ""));
            op.withValue(MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(
                    ContactsContract.CommonDataKinds.StructuredName.PREFIX,
                    names.length > 3 ? names[3].replace("null", "") : "");
            op.withValue(MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(
                    ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
                    names.length > 4 ? names[4].replace("null", "") : "");
        }
        // The unsplit n string is kept in the name row's Data.SYNC1 column.
        op.withValue(MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(
                ContactsContract.Data.SYNC1, n);
        operationList.add(op.build());
        }

        if (email != null && !email.equals("")) {

            // Entries are "label;address", or have three parts for custom labels.
            String[] nns = email.split(",");

            for (String one : nns) {
                // A trailing ';' leaves one part after split, so "HOME;" is skipped by the length
                // check below.
                String[] emails = one.split(";");

                if (emails.length < 2)
                    continue;

                if (emails[1].equals("null") || emails[1].equals("") || emails[1] == null) {
                    continue;
                }

                String labelString = emails[0];
                int label = Email.TYPE_CUSTOM;

                // Two-part entries map HOME, WORK and OTHER to their types and anything else to
                // TYPE_CUSTOM, while three-part entries stay TYPE_CUSTOM. LABEL always receives
                // the first part and DATA_SYNC1 the whole entry.
                if (emails.length < 3) {
                    if (labelString.equals("HOME")) {
                        label = Email.TYPE_HOME;
                    } else if (labelString.equals("WORK")) {
                        label = Email.TYPE_WORK;
                    } else if (labelString.equals("OTHER")) {
                        label = Email.TYPE_OTHER;
                    }
                    else{
                        label = Email.TYPE_CUSTOM;
                    }
                }

                operationList.add(newOperation(accountUri(Data.CONTENT_URI, account), type)
                        .withValueBackReference(Email.RAW_CONTACT_ID, rawContactIndex)
                        .withValue(MIMETYPE, Email.CONTENT_ITEM_TYPE)
                        .withValue(Email.DATA, emails[1].replace("null", ""))
                        .withValue(MIMETYPE, Email.CONTENT_ITEM_TYPE)
                        .withValue(Email.TYPE, label)
                        .withValue(MIMETYPE, Email.CONTENT_ITEM_TYPE)
                        .withValue(Email.LABEL, labelString)
                        .withValue(MIMETYPE, Email.CONTENT_ITEM_TYPE).withValue(DATA_SYNC1,
                                one).build());
            }
        }

        // Each address has the layout "type;;;street;pobox;city;region;postcode;country" that
        // getContactData writes; indexes 1 and 2 are not read.
        String[] strAdrs = strAdr.split(",");
        for (String adr : strAdrs) {

            // "HOME;;;S1;;C1" splits into six parts, since split drops only trailing empties.
            // STREET and CITY are then set, and POBOX is skipped because it is empty.
            String[] adrToken = adr.split(";");

            ContentProviderOperation.Builder postalOp = newOperation(accountUri(Data.CONTENT_URI, account), type)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, rawContactIndex);
            String label = adrToken[0];

            // 1, 2 and 3 equal StructuredPostal.TYPE_HOME, TYPE_WORK and TYPE_OTHER. 0, which is
            // TYPE_CUSTOM, is kept for any other label, and that label is still stored in LABEL.
            int addrType = 0;
            if (label.equals("HOME")) addrType = 1;
            else if (label.equals("WORK")) addrType = 2;
            else if (label.equals("OTHER")) addrType = 3;

            postalOp.withValue(MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, addrType);
            postalOp.withValue(MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, label);
            // Each part is written only when present and non-empty. The text "null" passes this
            // check and is stored as an empty value.
            if (adrToken.length >= 4 && adrToken[3] != null && !adrToken[3].equals("")) {
                Log.d("ContactDaoImpl", "주소1:" + adrToken[3]);
                postalOp.withValue(MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                                adrToken[3].replace("null", ""));
            }
            if (adrToken.length >= 5 && adrToken[4] != null && !adrToken[4].equals("")) {
                Log.d("ContactDaoImpl", "주소2:" + adrToken[4]);
                postalOp.withValue(MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
                                adrToken[4].replace("null", ""));
            }
            if (adrToken.length >= 6 && adrToken[5] != null && !adrToken[5].equals("")) {
                Log.d("ContactDaoImpl", "도시:" + adrToken[5]);
                postalOp.withValue(MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                                adrToken[5].replace("null", ""));
            }
            if (adrToken.length >= 7 && adrToken[6] != null && !adrToken[6].equals("")) {
                Log.d("ContactDaoImpl", "도:" + adrToken[6]);
                postalOp.withValue(MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                                adrToken[6].replace("null", ""));
            }
            if (adrToken.length >= 8 && adrToken[7] != null && !adrToken[7].equals("")) {
                Log.d("ContactDaoImpl", "우편번호:" + adrToken[7]);
                postalOp.withValue(MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                                adrToken[7].replace("null", ""));
            }
            if (adrToken.length >= 9 && adrToken[8] != null && !adrToken[8].equals("")) {
                Log.d("ContactDaoImpl", "국가:" + adrToken[8]);
                String countryString = adrToken[8].replace("null", "");
                // Two numeric country values are replaced by fixed country names; any other value
                // is stored as given.
                if (countryString.equals("82"))
                    countryString = "대한민국";
                else if (countryString.equals("81"))
                    countryString = "일본";
                postalOp.withValue(MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                                countryString);
            }

            // One postal row is added per entry, even when only the label is present.
            operationList.add(postalOp.build());

        }

        // org is "company;department", as getContactData writes it. title is used only here, so a
        // title without org is not stored. Empty parts are left out of the row; for example,
        // "Example Co;null" sets COMPANY only.
        if (org != null && !org.equals("")) {

            String orgCompany = "";
            String orgDepartment = "";
            String orgTitle = "";
            String[] orgs = org.split(";");
            if(orgs.length > 0) orgCompany = orgs[0].replace("null", "");
            if(orgs.length > 1) orgDepartment = orgs[1].replace("null", "");
            if (title != null && !title.equals("")) {
                orgTitle = title;
            }
            ContentProviderOperation.Builder organizationOp = newOperation(accountUri(Data.CONTENT_URI, account), type)
                    .withValueBackReference(Organization.RAW_CONTACT_ID, rawContactIndex);
            if(!orgCompany.equals(""))
                organizationOp.withValue(MIMETYPE, Organization.CONTENT_ITEM_TYPE).withValue(Organization.COMPANY, orgCompany);
            if(!orgDepartment.equals(""))
                organizationOp.withValue(MIMETYPE, Organization.CONTENT_ITEM_TYPE).withValue(Organization.DEPARTMENT, orgDepartment);
            if(!orgTitle.equals(""))
                organizationOp.withValue(MIMETYPE, Organization.CONTENT_ITEM_TYPE).withValue(Organization.TITLE, orgTitle);

            organizationOp.withValue(MIMETYPE, Organization.CONTENT_ITEM_TYPE).withValue(Organization.TYPE, "0");
            operationList.add(organizationOp.build());
        }

        // Each entry is "protocol;value". The protocol text goes into both TYPE and
        // CUSTOM_PROTOCOL with PROTOCOL_CUSTOM, and DATA_SYNC1 keeps the whole entry so
        // getContactData returns it unchanged.
        if (impp != null && !impp.equals("")) {
            String[] imps = impp.split(",");
            for (String imp : imps) {
                String[] impInfos = imp.split(";");
                // An entry without a value, such as the "null" older versions sent, adds no row.
                if (impInfos.length < 2)
                    continue;
                operationList.add(newOperation(accountUri(Data.CONTENT_URI, account), type)
                        .withValueBackReference(Im.RAW_CONTACT_ID, rawContactIndex)
                        .withValue(MIMETYPE, Im.CONTENT_ITEM_TYPE)
                        .withValue(Im.DATA, impInfos[1])
                        .withValue(MIMETYPE, Im.CONTENT_ITEM_TYPE)
                        .withValue(Im.TYPE, impInfos[0])
                        .withValue(Im.CUSTOM_PROTOCOL, impInfos[0])
                        .withValue(Im.PROTOCOL, Im.PROTOCOL_CUSTOM)
                        .withValue(DATA_SYNC1, imp)
                        .build());
            }
        }

        if (url != null && !url.equals("")) {

            String[] beforeSplitURL = url.split(",");

            for (String one : beforeSplitURL) {
                // Two-part entries whose label contains HOMEPAGE become TYPE_HOMEPAGE, OTHER
                // becomes TYPE_OTHER, and anything else becomes TYPE_CUSTOM. Three-part entries,
                // which getContactData writes for homepage, other and custom sites, stay
                // TYPE_CUSTOM with the first part as the label.
                String[] urls = one.split(";");
                String labelString = urls[0];
                int label = Website.TYPE_CUSTOM;

                if (urls.length < 3) {
                    if (labelString.contains("HOMEPAGE")) {
                        label = Website.TYPE_HOMEPAGE;
                    } else if (labelString.equals("OTHER")) {
                        label = Website.TYPE_OTHER;
                    }
                    else{
                        label = Website.TYPE_CUSTOM;
                    }
                }

                operationList.add(
                        newOperation(accountUri(Data.CONTENT_URI, account), type).withValueBackReference(
                                Website.RAW_CONTACT_ID, rawContactIndex)
                                .withValue(MIMETYPE, Website.CONTENT_ITEM_TYPE)
                                .withValue(Website.URL, urls[1].replace("null", ""))
                                .withValue(MIMETYPE, Website.CONTENT_ITEM_TYPE)
                                .withValue(Website.TYPE, label)
                                .withValue(MIMETYPE, Website.CONTENT_ITEM_TYPE)
                                .withValue(Website.LABEL, labelString)
                                .withValue(MIMETYPE, Website.CONTENT_ITEM_TYPE)
                                .withValue(DATA_SYNC1, one)
                                .build()
                );
            }
        }

        // Note and nickname are single values written whole, not split on ',' or ';'.
        if (note != null && !note.equals("")) {
            operationList.add(newOperation(accountUri(Data.CONTENT_URI, account), type)
                    .withValueBackReference(Note.RAW_CONTACT_ID, rawContactIndex)
                    .withValue(MIMETYPE, Note.CONTENT_ITEM_TYPE)
                    .withValue(Note.NOTE, note)
                    .build());
        }

        if (nickname != null && !nickname.equals("")) {
            operationList.add(newOperation(accountUri(Data.CONTENT_URI, account), type)
                    .withValueBackReference(Nickname.RAW_CONTACT_ID, rawContactIndex)
                    .withValue(MIMETYPE, Nickname.CONTENT_ITEM_TYPE)
                    .withValue(Nickname.NAME, nickname)
                    .build());
        }

        // The partner name goes only into DATA_SYNC1 of a Relation row, the column getContactData
        // reads it back from.
        if (partner != null && !partner.equals("")) {
            operationList.add(newOperation(accountUri(Data.CONTENT_URI, account), type)
                    .withValueBackReference(Relation.RAW_CONTACT_ID, rawContactIndex)
                    .withValue(MIMETYPE, Relation.CONTENT_ITEM_TYPE)
                    .withValue(DATA_SYNC1, partner)
                    .build());
        }

        // bday is stored as given, for example in the dashless YYYYMMDD form getContactData
        // produces, with TYPE_BIRTHDAY.
        if (bday != null && !bday.equals("")) {
            operationList.add(newOperation(accountUri(Data.CONTENT_URI, account), type)
                    .withValueBackReference(Event.RAW_CONTACT_ID, rawContactIndex)
                    .withValue(MIMETYPE, Event.CONTENT_ITEM_TYPE)
                    .withValue(Event.START_DATE, bday)
                    .withValue(MIMETYPE, Event.CONTENT_ITEM_TYPE)
                    .withValue(Event.TYPE, Event.TYPE_BIRTHDAY)
                    .build());
        }

        // Entries are "label;date;X-ABLabel", and a one-part entry uses that part as both date and
        // label. The two placeholder labels are matched case-insensitively to TYPE_OTHER and
        // TYPE_ANNIVERSARY, and any other label gives TYPE_CUSTOM. Event.LABEL always receives the
        // first part.
        if (anniversary != null && !anniversary.equals("")) {

            String[] anniv = anniversary.split(",");

            for (String eachAnniv : anniv) {
                String[] annivs = eachAnniv.split(";");
                String annivString = null;
                if (annivs.length > 1)
                    annivString = annivs[1];
                else
                    annivString = annivs[0];

                int annivType = Event.TYPE_CUSTOM;
                if (annivs[0].equalsIgnoreCase("_$!<Other>!$_")) {
                    annivType = Event.TYPE_OTHER;
                } else if (annivs[0].equalsIgnoreCase("_$!<Anniversary>!$_")) {
                    annivType = Event.TYPE_ANNIVERSARY;
                }
                Log.d("ContactDaoImpl", "ANNI DATE:::" + annivString + ", anniversary" + annivType);

                operationList.add(
                        newOperation(accountUri(Data.CONTENT_URI, account), type)
                                .withValueBackReference(Event.RAW_CONTACT_ID, rawContactIndex)
                                .withValue(MIMETYPE, Event.CONTENT_ITEM_TYPE)
                                .withValue(Event.START_DATE, annivString)
                                .withValue(MIMETYPE, Event.CONTENT_ITEM_TYPE)
                                .withValue(Event.TYPE, annivType)
                                .withValue(MIMETYPE, Event.CONTENT_ITEM_TYPE)
                                .withValue(Event.LABEL, annivs[0])
                                .build()
                );
            }
        }

        // photo is "type;url", and the image is downloaded inside this method before the batch
        // runs. Any exception, such as a value without ';' making photos[1] fail, is swallowed and
        // only the photo row is dropped. A null from loadPhotoBytes still adds a row with no image
        // bytes. DATA_SYNC1 keeps the type for getContactData.
        if (photo != null && !photo.equals("")) {

            String[] photos = photo.split(";");

            try {
                // 이미지를 로딩함
                byte[] imgData = loadPhotoBytes(photos[0], photos[1]);

                operationList.add(newOperation(accountUri(Data.CONTENT_URI, account), type)
                        .withValueBackReference(Photo.RAW_CONTACT_ID,
                                rawContactIndex)
                        .withValue(MIMETYPE, Photo.CONTENT_ITEM_TYPE)
                        .withValue(Photo.PHOTO, imgData)
                        .withValue(MIMETYPE, Photo.CONTENT_ITEM_TYPE)
                        .withValue(DATA_SYNC1, photos[0])
                        .build());
            } catch (Exception e) {
            }
        }

        // The batch is sent to the authority of the accountUri form of Contacts.CONTENT_URI. The
        // back-references to index 0 are resolved during this call, once the raw contact insert
        // has produced its id.
        context.getContentResolver().applyBatch(
                accountUri(ContactsContract.Contacts.CONTENT_URI, account).getAuthority(),
                operationList);
    }

    /**
     * Creates or renames the group whose SYNC1 is vcardID, then adds a membership row for each
     * listed member that exists as a raw contact. "vcardID" and "n" are required, since getString
     * throws JSONException when either is missing.
     */
    public void saveGroup(JSONObject profileData) throws OperationApplicationException,
            RemoteException, JSONException {
        String vCardId = profileData.getString("vcardID");
        // The title is the part of n before the first ';'; for example, "Friends;;;;" gives
        // "Friends".
        String n = profileData.getString("n").split(";")[0];

        String memberString = profileData.isNull("member") ? null : profileData
                .getString("member");
        Uri uri = accountUri(ContactsContract.Groups.CONTENT_URI, account);
        Cursor cur = context.getContentResolver().query(uri,
                null, ContactsContract.Groups.SYNC1 + "=?", new String[]{vCardId}, null);

        ContentValues vals = new ContentValues();
        // Only the first matching group is used. vals stays empty when none matches, and its size
        // below chooses between update and insert.
        if (cur.getCount() > 0) {
            cur.moveToFirst();
            DatabaseUtils.cursorRowToContentValues(cur, vals);
        }
        cur.close();

        ContentValues values = new ContentValues();

        values.put(ContactsContract.Groups.TITLE, n);

        long groupId = -1;
        if (vals.size() > 0) {
            // An existing group only has its title replaced; visibility, SYNC1 and SHOULD_SYNC are
            // left as they are.
            context.getContentResolver().update(uri,
                    values, ContactsContract.Groups._ID + "=?", new String[]{
                            String.valueOf(vals.getAsInteger(ContactsContract.Groups._ID))});
            groupId = vals.getAsLong(ContactsContract.Groups._ID);
        } else {
            // A new group gets GROUP_VISIBLE, SHOULD_SYNC, and SYNC1 set to vCardId so that later
            // calls and deleteGroup find it. Its id is parsed from the URI the insert returns.
            values.put(ContactsContract.Groups.GROUP_VISIBLE, "1");
            values.put(ContactsContract.Groups.SYNC1, vCardId);
            values.put(ContactsContract.Groups.SHOULD_SYNC, true);
            groupId = ContentUris.parseId(context.getContentResolver().insert(
                    uri, values));
        }

        // 멤버리스트를 이용해서 그룹수정을 해 줌
        if (memberString != null && !memberString.equals("")) {
            // member is a comma-separated list of SYNC1 values. Existing memberships are neither
            // removed nor checked, so this step only adds rows.
            String[] memberList = memberString.split(",");

            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

            Uri dataUri = accountUri(ContactsContract.Data.CONTENT_URI, account);

            for (String memberVcardId : memberList) {
                Log.d("ContactDaoImpl", "search member" + memberVcardId);
                Uri rawContactsUri = accountUri(ContactsContract.RawContacts.CONTENT_URI, account);
                // A member is found by the SYNC1 of its raw contact, the value insertContact
                // stores from vcardID. Only the first match is used.
                Cursor rawCur = context.getContentResolver().query(rawContactsUri, null, SYNC1 + "=?",
                        new String[]{memberVcardId}, null);

                ContentValues contact = new ContentValues();
                long contactId = -1;
                if (rawCur.getCount() > 0) {
                    rawCur.moveToFirst();
                    DatabaseUtils.cursorRowToContentValues(rawCur, contact);
                    contactId = contact
                            .getAsLong(ContactsContract.RawContacts._ID);
                }
                rawCur.close();

                // Only ids above 0 get a row; -1 remains when no raw contact matched, and that
                // member is skipped.
                if (contactId > 0) {
                    // Built with newInsert directly rather than newOperation. Each row ties the
                    // raw contact to groupId through GROUP_ROW_ID.
                    ops.add(ContentProviderOperation
                            .newInsert(dataUri)
                            .withValue(GroupMembership.RAW_CONTACT_ID,
                                    contactId)
                            .withValue(GroupMembership.GROUP_ROW_ID, groupId)
                            .withValue(GroupMembership.MIMETYPE,
                                    GroupMembership.CONTENT_ITEM_TYPE)
                            .build());
                }
            }

            // All membership rows go in one batch; the list is empty when no member matched.
            context.getContentResolver().applyBatch(
                    accountUri(ContactsContract.Data.CONTENT_URI, account).getAuthority(),
                    ops);
        }
    }

    /**
     * Replaces the data rows of an existing raw contact with rows built from profileData, using
     * the same field formats and parsing as insertContact. Rows refer to the raw contact by its
     * "_id" value directly instead of by back-reference. Before the batch, a separate update
     * clears DIRTY and stores updatedAt in SYNC2 on the raw contact row.
     */
    public void updateContact(JSONObject profileData)
            throws OperationApplicationException, RemoteException, JSONException {
        OperationType type = OperationType.INSERT;

        // The old data rows are deleted as the first operations of the batch applied at the end.
        long _id = profileData.isNull("_id") ? -1 : profileData.getLong("_id");

        boolean isGroup = profileData.isNull("group") ? false : profileData
                .getBoolean("group");
        if (isGroup) {
            return;
        }

        // The same "_id" is read again as an int for the raw contact update and for every
        // RAW_CONTACT_ID value below.
        int rawContactId = profileData.isNull("_id") ? -1 : profileData
                .getInt("_id");
        String vCardId = profileData.isNull("vcardID") ? null : profileData
                .getString("vcardID");
        String tel = profileData.isNull("tel") ? "" : profileData
                .getString("tel");
        String n = profileData.isNull("n") ? null : profileData
                .getString("n");
        String fn = profileData.isNull("fn") ? null : profileData
                .getString("fn");
        String strAdr = profileData.isNull("adr") ? null : profileData
                .getString("adr");
        String email = profileData.isNull("email") ? null : profileData
                .getString("email");
        String title = profileData.isNull("title") ? null : profileData
                .getString("title");
        String org = profileData.isNull("org") ? null : profileData
                .getString("org");
        String impp = profileData.isNull("impp") ? null : profileData
                .getString("impp");
        String url = profileData.isNull("url") ? null : profileData
                .getString("url");
        String partner = profileData.isNull("partner") ? null : profileData
                .getString("partner");
        String bday = profileData.isNull("bday") ? null : profileData
                .getString("bday");
        String note = profileData.isNull("note") ? null : profileData
                .getString("note");
        String nickname = profileData.isNull("nickname") ? null : profileData
                .getString("nickname");
        String anniversary = profileData.isNull("anniversary") ? null : profileData
                .getString("anniversary");
        String photo = profileData.isNull("photo") ? null : profileData
                .getString("photo");

        ArrayList<ContentProviderOperation> operationList =
                new ArrayList<ContentProviderOperation>();

        // 기존 데이터를 먼저 삭제하고 다시 추가한다
        if (_id >= 0)
            operationList.add(ContentProviderOperation.newDelete(
                    accountUri(ContactsContract.Data.CONTENT_URI, account))
                    .withSelection(Data.RAW_CONTACT_ID + "=?", new String[]{String.valueOf(_id)})
                    .build());

        // Read before the raw contact update below, which stores it in SYNC2, with "0" when
        // absent.
        String sync2 = profileData.isNull("updatedAt") ? "0" : profileData
                .getString("updatedAt");

        {

            {
                // Because this update runs before the batch as its own call, DIRTY and SYNC2
                // change even if the batch later fails. With rawContactId -1, the selection
                // matches no row.
                Uri uri = accountUri(ContactsContract.RawContacts.CONTENT_URI, account);
                String selection = "_id = ?";
                String[] selectionArgs = {String.valueOf(rawContactId)};

                ContentValues values = new ContentValues();
                // Clearing DIRTY makes getRawContacts report dirty as false for this raw contact.
                values.put(DIRTY, 0);
                values.put(SYNC2, sync2);

                context.getContentResolver().update(uri, values, selection, selectionArgs);
            }

        }

        Log.d("ContactDaoImpl", "updateData ==> " + tel + ", " + n);

        // Phone entries parse as in insertContact: "label;number" or three-part custom entries,
        // skipping those without a number.
        if (tel != null && !tel.equals("")) {

            String[] teles = tel.split(",");

            for (String one : teles) {
                String[] infos = one.split(";");
                String telLabel = infos[0];
                if (telLabel.equalsIgnoreCase("IPHONE"))
                    telLabel = "iPhone";
                int label = Phone.TYPE_CUSTOM;

                if (infos.length < 3) {
                    if (telLabel.equals("HOME")) {
                        label = Phone.TYPE_HOME;
                    } else if (telLabel.equals("CELL")) {
                        label = Phone.TYPE_MOBILE;
                    } else if (telLabel.equals("WORK")) {
                        label = Phone.TYPE_WORK;
                    } else if (telLabel.equals("OTHER")) {
                        label = Phone.TYPE_OTHER;
                    } else if (telLabel.equals("FAX")) {
                        label = Phone.TYPE_FAX_WORK;
                    } else if (telLabel.equals("PAGER")) {
                        label = Phone.TYPE_PAGER;
                    }
                    else
                        label = Phone.TYPE_CUSTOM;
                }

                if (infos.length >= 2 && !infos[1].equals("") && !infos[1].equals("null")) {
                    // rawContactId is a plain value here, because the raw contact already exists
                    // and this batch contains no raw contact insert to refer back to.
                    operationList.add(newOperation(accountUri(Data.CONTENT_URI, account), type)
                            .withValue(Phone.RAW_CONTACT_ID, rawContactId)
                            .withValue(MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                            .withValue(Phone.NUMBER, infos[1].replace("null", ""))
                            .withValue(MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                            .withValue(Phone.TYPE, label)
                            .withValue(MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                            .withValue(Phone.LABEL, telLabel)
                            .withValue(MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                            .withValue(DATA_SYNC1, one)
                            .build());
                }
            }
        }

        if (n != null) {
        String fullName = null;
        // Same name rules as in insertContact.
        String[] names = n.split(";");
        if (names.length == 1)
            fullName = names[0];
        else if (names.length == 2)
            fullName = names[0] + names[1];
        else if (names.length == 3)
            fullName = names[0] + names[2] + names[1];
        else if (names.length == 4)
            fullName = names[3] + " " + names[0] + names[2] + names[1];
        else if (names.length > 4)
            fullName = names[3] + " " + names[0] + names[2] + names[1] + names[4];

        // Added as a new StructuredName row for rawContactId. Any earlier name row falls under the
        // delete of all data rows at the start of the batch.
        ContentProviderOperation.Builder op = newOperation(
                accountUri(ContactsContract.Data.CONTENT_URI, account), type)
                .withValue(StructuredName.RAW_CONTACT_ID, rawContactId)
                .withValue(MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, fullName.replaceAll("null", ""));
        if (names.length > 1) {
            op.withValue(MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.FAMILY_NAME,
                    names[0].replace("null", ""));
            op.withValue(MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.GIVEN_NAME,
                    names[1].replace("null", ""));
        }

        if (names.length > 2) {
            op.withValue(MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(
                    ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                    names[2].replace("null", ""));
            op.withValue(MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(
                    ContactsContract.CommonDataKinds.StructuredName.PREFIX,
                    names.length > 3 ? names[3].replace("null", "") : "");
            op.withValue(MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(
                    ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
                    names.length > 4 ? names[4].replace("null", "") : "");
        }
        op.withValue(MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(
                ContactsContract.Data.SYNC1, n);
        operationList.add(op.build());
        }

        // Email entries parse as in insertContact, skipping entries without an address.
        if (email != null && !email.equals("")) {

            String[] nns = email.split(",");

            for (String one : nns) {
                String[] emails = one.split(";");

                if (emails.length < 2)
                    continue;

                if (emails[1].equals("null") || emails[1].equals("") || emails[1] == null) {
                    continue;
                }

                String labelString = emails[0];
                int label = Email.TYPE_CUSTOM;

                if (emails.length < 3) {
                    if (labelString.equals("HOME")) {
                        label = Email.TYPE_HOME;
                    } else if (labelString.equals("WORK")) {
                        label = Email.TYPE_WORK;
                    } else if (labelString.equals("OTHER")) {
                        label = Email.TYPE_OTHER;
                    }
                    else{
                        label = Email.TYPE_CUSTOM;
                    }
                }

                operationList.add(newOperation(accountUri(Data.CONTENT_URI, account), type)
                        .withValue(Email.RAW_CONTACT_ID, rawContactId)
                        .withValue(MIMETYPE, Email.CONTENT_ITEM_TYPE)
                        .withValue(Email.DATA, emails[1].replace("null", ""))
                        .withValue(MIMETYPE, Email.CONTENT_ITEM_TYPE)
                        .withValue(Email.TYPE, label)
                        .withValue(MIMETYPE, Email.CONTENT_ITEM_TYPE)
                        .withValue(Email.LABEL, labelString)
                        .withValue(MIMETYPE, Email.CONTENT_ITEM_TYPE).withValue(DATA_SYNC1,
                                one).build());
            }
        }

        // Addresses use the same nine-part layout as in insertContact. Every address is added
        // again, because the delete at the start of the batch removes the old rows.
        String[] strAdrs = strAdr.split(",");
        for (String adr : strAdrs) {

            String[] adrToken = adr.split(";");

            ContentProviderOperation.Builder postalOp = newOperation(accountUri(Data.CONTENT_URI, account), type)
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, rawContactId);
            String label = adrToken[0];

            int addrType = 0;
            if (label.equals("HOME")) addrType = 1;
            else if (label.equals("WORK")) addrType = 2;
            else if (label.equals("OTHER")) addrType = 3;

            postalOp.withValue(MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, addrType);
            postalOp.withValue(MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, label);
            if (adrToken.length >= 4 && adrToken[3] != null && !adrToken[3].equals("")) {
                postalOp.withValue(MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                                adrToken[3].replace("null", ""));
            }
            if (adrToken.length >= 5 && adrToken[4] != null && !adrToken[4].equals("")) {
                postalOp.withValue(MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
                                adrToken[4].replace("null", ""));
            }
            if (adrToken.length >= 6 && adrToken[5] != null && !adrToken[5].equals("")) {
                postalOp.withValue(MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                                adrToken[5].replace("null", ""));
            }
            if (adrToken.length >= 7 && adrToken[6] != null && !adrToken[6].equals("")) {
                postalOp.withValue(MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                                adrToken[6].replace("null", ""));
            }
            if (adrToken.length >= 8 && adrToken[7] != null && !adrToken[7].equals("")) {
                postalOp.withValue(MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                                adrToken[7].replace("null", ""));
            }
            if (adrToken.length >= 9 && adrToken[8] != null && !adrToken[8].equals("")) {
                String countryString = adrToken[8].replace("null", "");
                if (countryString.equals("82"))
                    countryString = "대한민국";
                else if (countryString.equals("81"))
                    countryString = "일본";
                postalOp.withValue(MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                                countryString);
            }

            operationList.add(postalOp.build());

        }

        // The organization row is built as in insertContact; title is only written together with
        // org.
        if (org != null && !org.equals("")) {

            String orgCompany = "";
            String orgDepartment = "";
            String orgTitle = "";
            String[] orgs = org.split(";");
            if(orgs.length > 0) orgCompany = orgs[0].replace("null", "");
            if(orgs.length > 1) orgDepartment = orgs[1].replace("null", "");
            if (title != null && !title.equals("")) {
                orgTitle = title;
            }
            ContentProviderOperation.Builder organizationOp = newOperation(accountUri(Data.CONTENT_URI, account), type)
                    .withValue(Organization.RAW_CONTACT_ID, rawContactId);
            if(!orgCompany.equals(""))
                organizationOp.withValue(MIMETYPE, Organization.CONTENT_ITEM_TYPE).withValue(Organization.COMPANY, orgCompany);
            if(!orgDepartment.equals(""))
                organizationOp.withValue(MIMETYPE, Organization.CONTENT_ITEM_TYPE).withValue(Organization.DEPARTMENT, orgDepartment);
            if(!orgTitle.equals(""))
                organizationOp.withValue(MIMETYPE, Organization.CONTENT_ITEM_TYPE).withValue(Organization.TITLE, orgTitle);

            organizationOp.withValue(MIMETYPE, Organization.CONTENT_ITEM_TYPE).withValue(Organization.TYPE, "0");
            operationList.add(organizationOp.build());
        }

        // IM entries follow insertContact, keeping the whole entry in DATA_SYNC1.
        if (impp != null && !impp.equals("")) {
            String[] imps = impp.split(",");
            for (String imp : imps) {
                String[] impInfos = imp.split(";");
                // An entry without a value, such as the "null" older versions sent, adds no row.
                if (impInfos.length < 2)
                    continue;
                operationList.add(newOperation(accountUri(Data.CONTENT_URI, account), type)
                        .withValue(Im.RAW_CONTACT_ID, rawContactId)
                        .withValue(MIMETYPE, Im.CONTENT_ITEM_TYPE)
                        .withValue(Im.DATA, impInfos[1])
                        .withValue(MIMETYPE, Im.CONTENT_ITEM_TYPE)
                        .withValue(Im.TYPE, impInfos[0])
                        .withValue(Im.CUSTOM_PROTOCOL, impInfos[0])
                        .withValue(Im.PROTOCOL, Im.PROTOCOL_CUSTOM)
                        .withValue(DATA_SYNC1, imp)
                        .build());
            }
        }

        // URL entries map their labels as in insertContact.
        if (url != null && !url.equals("")) {

            String[] beforeSplitURL = url.split(",");

            for (String one : beforeSplitURL) {
                String[] urls = one.split(";");
                String labelString = urls[0];
                int label = Website.TYPE_CUSTOM;

                if (urls.length < 3) {
                    if (labelString.contains("HOMEPAGE")) {
                        label = Website.TYPE_HOMEPAGE;
                    } else if (labelString.equals("OTHER")) {
                        label = Website.TYPE_OTHER;
                    }
                    else{
                        label = Website.TYPE_CUSTOM;
                    }
                }

                operationList.add(
                        newOperation(accountUri(Data.CONTENT_URI, account), type).withValue(
                                Website.RAW_CONTACT_ID, rawContactId)
                                .withValue(MIMETYPE, Website.CONTENT_ITEM_TYPE)
                                .withValue(Website.URL, urls[1].replace("null", ""))
                                .withValue(MIMETYPE, Website.CONTENT_ITEM_TYPE)
                                .withValue(Website.TYPE, label)
                                .withValue(MIMETYPE, Website.CONTENT_ITEM_TYPE)
                                .withValue(Website.LABEL, labelString)
                                .withValue(MIMETYPE, Website.CONTENT_ITEM_TYPE)
                                .withValue(DATA_SYNC1, one)
                                .build()
                );
            }
        }

        // Note, nickname, partner and birthday each become one row, written as in insertContact.
        if (note != null && !note.equals("")) {
            operationList.add(newOperation(accountUri(Data.CONTENT_URI, account), type)
                    .withValue(Note.RAW_CONTACT_ID, rawContactId)
                    .withValue(MIMETYPE, Note.CONTENT_ITEM_TYPE)
                    .withValue(Note.NOTE, note)
                    .build());
        }

        if (nickname != null && !nickname.equals("")) {
            operationList.add(newOperation(accountUri(Data.CONTENT_URI, account), type)
                    .withValue(Nickname.RAW_CONTACT_ID, rawContactId)
                    .withValue(MIMETYPE, Nickname.CONTENT_ITEM_TYPE)
                    .withValue(Nickname.NAME, nickname)
                    .build());
        }

        if (partner != null && !partner.equals("")) {
            operationList.add(newOperation(accountUri(Data.CONTENT_URI, account), type)
                    .withValue(Relation.RAW_CONTACT_ID, rawContactId)
                    .withValue(MIMETYPE, Relation.CONTENT_ITEM_TYPE)
                    .withValue(DATA_SYNC1, partner)
                    .build());
        }

        if (bday != null && !bday.equals("")) {
            operationList.add(newOperation(accountUri(Data.CONTENT_URI, account), type)
                    .withValue(Event.RAW_CONTACT_ID, rawContactId)
                    .withValue(MIMETYPE, Event.CONTENT_ITEM_TYPE)
                    .withValue(Event.START_DATE, bday)
                    .withValue(MIMETYPE, Event.CONTENT_ITEM_TYPE)
                    .withValue(Event.TYPE, Event.TYPE_BIRTHDAY)
                    .build());
        }

        // Anniversary entries parse as in insertContact, with a one-part entry used as both date
        // and label.
        if (anniversary != null && !anniversary.equals("")) {

            String[] anniv = anniversary.split(",");

            for (String eachAnniv : anniv) {
                String[] annivs = eachAnniv.split(";");
                String annivString = null;
                if (annivs.length > 1)
                    annivString = annivs[1];
                else
                    annivString = annivs[0];

                int annivType = Event.TYPE_CUSTOM;
                if (annivs[0].equalsIgnoreCase("_$!<Other>!$_")) {
                    annivType = Event.TYPE_OTHER;
                } else if (annivs[0].equalsIgnoreCase("_$!<Anniversary>!$_")) {
                    annivType = Event.TYPE_ANNIVERSARY;
                }

                operationList.add(
                        newOperation(accountUri(Data.CONTENT_URI, account), type)
                                .withValue(Event.RAW_CONTACT_ID, rawContactId)
                                .withValue(MIMETYPE, Event.CONTENT_ITEM_TYPE)
                                .withValue(Event.START_DATE, annivString)
                                .withValue(MIMETYPE, Event.CONTENT_ITEM_TYPE)
                                .withValue(Event.TYPE, annivType)
                                .withValue(MIMETYPE, Event.CONTENT_ITEM_TYPE)
                                .withValue(Event.LABEL, annivs[0])
                                .build()
                );
            }
        }

        // The photo download and error handling match insertContact. When the download or parse
        // fails, no photo row is added, and the old photo row is still removed by the delete at
        // the start of the batch.
        if (photo != null && !photo.equals("")) {

            String[] photos = photo.split(";");

            try {
                // 이미지를 로딩함
                byte[] imgData = loadPhotoBytes(photos[0], photos[1]);

                operationList.add(newOperation(accountUri(Data.CONTENT_URI, account), type)
                        .withValue(Photo.RAW_CONTACT_ID,
                                rawContactId)
                        .withValue(MIMETYPE, Photo.CONTENT_ITEM_TYPE)
                        .withValue(Photo.PHOTO, imgData)
                        .withValue(MIMETYPE, Photo.CONTENT_ITEM_TYPE)
                        .withValue(DATA_SYNC1, photos[0])
                        .build());
            } catch (Exception e) {
            }
        }

        // Same single batch as in insertContact, which also deletes the old data rows. The
        // DIRTY/SYNC2 update above has already been applied by a separate call.
        context.getContentResolver().applyBatch(
                accountUri(ContactsContract.Contacts.CONTENT_URI, account).getAuthority(),
                operationList);
    }

    /**
     * Clears DIRTY on the raw contact whose row id is "_id" and stores "vcardID" in its SYNC1, the
     * value getRawContacts reports as "sync1" and saveGroup matches members by. Both keys are
     * required, since getInt and getString throw JSONException when either is missing.
     */
    public void markSynced(JSONObject contactData) throws JSONException {
        int rawContactId = contactData.getInt("_id");
        String vCardId = contactData.getString("vcardID");

        Uri uri = accountUri(ContactsContract.RawContacts.CONTENT_URI, account);
        String selection = "_id=?";
        String[] selectionArgs = {String.valueOf(rawContactId)};

        ContentValues vals = new ContentValues();
        vals.put(ContactsContract.RawContacts.DIRTY, 0);
        vals.put(SYNC1, vCardId);

        context.getContentResolver().update(uri, vals, selection, selectionArgs);
    }

}
