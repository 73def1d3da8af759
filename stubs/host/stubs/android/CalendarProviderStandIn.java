/*
 * Stand-in for the device's calendar provider (authority com.android.calendar), which Robolectric
 * lacks; the run's host registers it. It keeps calendars, events, reminders and attendees, with
 * what a sync adapter relies on: a change by anyone else marks the event DIRTY, and their delete of
 * an event the server knows (_sync_id set) only marks it DELETED; a sync adapter's writes leave
 * DIRTY alone and its deletes remove rows for good, a calendar's with its events. Events are read
 * with their calendar's account and cal_sync1, as on a device. Instances are not expanded from
 * RRULE: each event is one instance at its own start.
 */
package stubs.android;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

public class CalendarProviderStandIn extends SqlProvider {
    @Override
    protected String[] schema() {
        StringBuilder events = new StringBuilder("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, "
                + "title TEXT, eventLocation TEXT, description TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT, allDay INTEGER DEFAULT 0, "
                + "rrule TEXT, rdate TEXT, exrule TEXT, exdate TEXT, eventTimezone TEXT, eventEndTimezone TEXT, eventStatus INTEGER, "
                + "original_id INTEGER, original_sync_id TEXT, originalInstanceTime INTEGER, originalAllDay INTEGER, "
                + "hasAlarm INTEGER DEFAULT 0, hasAttendeeData INTEGER DEFAULT 0, _sync_id TEXT, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0");
        for (int i = 1; i <= 10; i++) events.append(", sync_data").append(i).append(" TEXT");
        return new String[] {
                "CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, name TEXT, "
                        + "calendar_displayName TEXT, calendar_color INTEGER, calendar_access_level INTEGER, ownerAccount TEXT, "
                        + "calendar_timezone TEXT, visible INTEGER DEFAULT 1, sync_events INTEGER DEFAULT 0, "
                        + "cal_sync1 TEXT, cal_sync2 TEXT, cal_sync3 TEXT, cal_sync4 TEXT, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)",
                events.append(")").toString(),
                "CREATE VIEW view_events AS SELECT e.*, c.account_name AS account_name, c.account_type AS account_type, "
                        + "c.cal_sync1 AS cal_sync1 FROM events e JOIN calendars c ON e.calendar_id = c._id",
                "CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER, method INTEGER)",
                "CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, attendeeName TEXT, attendeeEmail TEXT, "
                        + "attendeeStatus INTEGER, attendeeType INTEGER, attendeeRelationship INTEGER)",
                "CREATE VIEW instances AS SELECT _id AS event_id, dtstart AS begin, ifnull(dtend, dtstart) AS end, "
                        + "originalInstanceTime, calendar_id, title FROM events WHERE deleted = 0"};
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        Where w = new Where(uri, selection, selectionArgs);
        String table = table(uri);
        if (table.equals("instances")) { // instances/when/<begin>/<end>
            w.and("begin<=? AND end>=?", path.get(3), path.get(2));
        } else if (table.equals("events")) {
            table = "view_events";
        }
        return db.query(table, projection, w.sql, w.args(), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values = new ContentValues(values);
        String table = table(uri);
        if (table.equals("calendars")) putAccount(values, uri);
        if (table.equals("events") && !syncAdapter(uri)) values.put("dirty", 1);
        // Stored without checks; the device's provider refuses an event that an app, not a sync
        // adapter, inserts without dtstart, eventTimezone, or dtend or duration.
        long id = db.insertOrThrow(table, null, values);
        // Adding a reminder here only marks its event dirty and leaves hasAlarm unchanged, whereas
        // the device's provider also sets the event's hasAlarm to 1.
        if (values.containsKey("event_id") && !syncAdapter(uri)) markDirty("events", List.of(values.getAsString("event_id")));
        return ContentUris.withAppendedId(Uri.parse("content://com.android.calendar/" + table), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Where w = new Where(uri, selection, selectionArgs);
        String table = table(uri);
        values = new ContentValues(values);
        if (!syncAdapter(uri)) {
            if (table.equals("events")) values.put("dirty", 1);
            else if (!table.equals("calendars")) markDirty("events", column(table, "event_id", w));
        }
        return db.update(table, values, w.sql, w.args());
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Where w = new Where(uri, selection, selectionArgs);
        String table = table(uri);
        if (table.equals("reminders") || table.equals("attendees")) {
            if (!syncAdapter(uri)) markDirty("events", column(table, "event_id", w));
            return db.delete(table, w.sql, w.args());
        }
        if (table.equals("events") && !syncAdapter(uri)) {
            int marked = db.update("events", deletedAndDirty(), w.sql + " AND ifnull(_sync_id,'')<>''", w.args());
            return marked + deleteEvents(column("events", "_id", w.and("ifnull(_sync_id,'')=''")));
        }
        if (table.equals("calendars")) {
            for (String id : column("calendars", "_id", w)) {
                deleteEvents(column("events", "_id", new Where(Uri.EMPTY, "calendar_id=?", new String[] {id})));
            }
            return db.delete("calendars", w.sql, w.args());
        }
        return deleteEvents(column("events", "_id", w));
    }

    /** Removes events for good, with their reminders and attendees. */
    private int deleteEvents(List<String> ids) {
        if (ids.isEmpty()) return 0;
        String[] args = ids.toArray(new String[0]);
        String byEvent = in(ids).replace("_id", "event_id");
        db.delete("reminders", byEvent, args);
        db.delete("attendees", byEvent, args);
        return db.delete("events", in(ids), args);
    }
}
