/*
 * Shared part of the stand-ins for the device's contacts and calendar providers (ContactsProvider,
 * CalendarProvider), which Robolectric doesn't have. The run's host registers them under their
 * authorities; the app's code then writes and reads rows through ContentResolver as on a device.
 * One in-memory SQLite database; the first path segment of a Uri names the table, a second
 * numeric one the row. A Uri with caller_is_syncadapter=true is a sync adapter's call.
 */
package stubs.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

abstract class SqlProvider extends ContentProvider {
    protected SQLiteDatabase db;

    /** The CREATE statements of the tables and views. */
    protected abstract String[] schema();

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String sql : schema()) db.execSQL(sql);
        return true;
    }

    protected static boolean syncAdapter(Uri uri) {
        return "true".equals(uri.getQueryParameter("caller_is_syncadapter"));
    }

    protected static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    /** A selection with its arguments, to which conditions are added with AND. */
    protected static final class Where {
        String sql;
        final List<String> args = new ArrayList<>();

        Where(Uri uri, String selection, String[] selectionArgs) {
            sql = selection == null || selection.isEmpty() ? "1" : "(" + selection + ")";
            if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
            List<String> path = uri.getPathSegments();
            if (path.size() == 2 && path.get(1).matches("\\d+")) and("_id=?", path.get(1));
        }

        Where and(String condition, String... values) {
            sql += " AND " + condition;
            args.addAll(Arrays.asList(values));
            return this;
        }

        String[] args() {
            return args.toArray(new String[0]);
        }
    }

    /** The account a sync adapter names in the Uri, as a condition on the given columns. */
    protected static Where forAccount(Where w, Uri uri, String nameColumn, String typeColumn) {
        String name = uri.getQueryParameter("account_name"), type = uri.getQueryParameter("account_type");
        return name == null || type == null ? w : w.and(nameColumn + "=? AND " + typeColumn + "=?", name, type);
    }

    protected static void putAccount(ContentValues values, Uri uri) {
        if (!values.containsKey("account_name") && uri.getQueryParameter("account_name") != null) {
            values.put("account_name", uri.getQueryParameter("account_name"));
            values.put("account_type", uri.getQueryParameter("account_type"));
        }
    }

    /** The values of one column of the rows a selection picks. */
    protected List<String> column(String table, String column, Where w) {
        List<String> out = new ArrayList<>();
        try (Cursor c = db.query(table, new String[] {column}, w.sql, w.args(), null, null, null)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    protected static String in(List<String> ids) {
        return "_id IN (" + String.join(",", java.util.Collections.nCopies(ids.size(), "?")) + ")";
    }

    /** Marks the table's rows with these ids DIRTY. */
    protected void markDirty(String table, List<String> ids) {
        ContentValues dirty = new ContentValues();
        dirty.put("dirty", 1);
        if (!ids.isEmpty()) db.update(table, dirty, in(ids), ids.toArray(new String[0]));
    }

    /** What a delete by anyone but a sync adapter writes instead: the row marked DELETED and DIRTY. */
    protected static ContentValues deletedAndDirty() {
        ContentValues gone = new ContentValues();
        gone.put("deleted", 1);
        gone.put("dirty", 1);
        return gone;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
