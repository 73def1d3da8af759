/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * lacks; the run's host registers it. It keeps raw contacts, their data rows and groups, with what
 * a sync adapter relies on: a change by anyone else marks the raw contact DIRTY, and a delete by
 * anyone else only marks it DELETED; a sync adapter's writes leave DIRTY alone and its deletes
 * remove rows for good. A sync adapter's account parameters scope its queries to that account.
 * No aggregation into contacts, no lookup keys.
 */
package stubs.android;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

public class ContactsProviderStandIn extends SqlProvider {
    private static final String SYNC = "sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0";
    private static final String GROUP_MEMBERSHIP = "vnd.android.cursor.item/group_membership";

    @Override
    protected String[] schema() {
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0");
        for (int i = 1; i <= 14; i++) data.append(", data").append(i).append(" TEXT");
        data.append(", data15 BLOB, data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT)");
        return new String[] {
                "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, sourceid TEXT, " + SYNC + ")",
                data.toString(),
                "CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, sourceid TEXT, title TEXT, "
                        + "group_visible INTEGER DEFAULT 0, should_sync INTEGER DEFAULT 1, " + SYNC + ")"};
    }

    private static Where scoped(Uri uri, String selection, String[] args) {
        Where w = new Where(uri, selection, args);
        if (!table(uri).equals("data")) return forAccount(w, uri, "account_name", "account_type");
        String name = uri.getQueryParameter("account_name"), type = uri.getQueryParameter("account_type");
        return name == null || type == null ? w
                : w.and("raw_contact_id IN (SELECT _id FROM raw_contacts WHERE account_name=? AND account_type=?)", name, type);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Where w = scoped(uri, selection, selectionArgs);
        return db.query(table(uri), projection, w.sql, w.args(), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values = new ContentValues(values);
        String table = table(uri);
        if (!table.equals("data")) {
            putAccount(values, uri);
            if (!syncAdapter(uri)) values.put("dirty", 1);
        }
        long id = db.insertOrThrow(table, null, values);
        if (table.equals("data") && !syncAdapter(uri)) markDirty("raw_contacts", List.of(values.getAsString("raw_contact_id")));
        return ContentUris.withAppendedId(Uri.parse("content://com.android.contacts/" + table), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Where w = scoped(uri, selection, selectionArgs);
        String table = table(uri);
        values = new ContentValues(values);
        if (!table.equals("data") && !syncAdapter(uri)) values.put("dirty", 1);
        if (table.equals("data") && !syncAdapter(uri)) markDirty("raw_contacts", column("data", "raw_contact_id", w));
        return db.update(table, values, w.sql, w.args());
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Where w = scoped(uri, selection, selectionArgs);
        String table = table(uri);
        List<String> ids = column(table, table.equals("data") ? "raw_contact_id" : "_id", w);
        if (table.equals("data")) {
            if (!syncAdapter(uri)) markDirty("raw_contacts", ids);
            return db.delete("data", w.sql, w.args());
        }
        if (!syncAdapter(uri)) return db.update(table, deletedAndDirty(), w.sql, w.args());
        for (String id : ids) { // the rows that belong to what goes
            if (table.equals("raw_contacts")) db.delete("data", "raw_contact_id=?", new String[] {id});
            else db.delete("data", "mimetype=? AND data1=?", new String[] {GROUP_MEMBERSHIP, id});
        }
        return db.delete(table, w.sql, w.args());
    }
}
