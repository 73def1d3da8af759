/*
 * Maps between the calendar provider's rows and the JSON exchanged with the groupware server for
 * one sync account. Calendars are listed, added, updated and deleted one row at a time, and
 * calendarIdsByServerId turns that listing into the lookup insertEvents uses to place server
 * events. Local events are read through queryEvents and eventFromCursor, which add each event's
 * alarms and attendees with one extra query apiece. Server events become Events, Reminders and
 * Attendees rows through eventValues, reminderValues and attendeeValues, and each insert or update
 * call writes them in one applyBatch. toMillisList and toRfcDates convert exception dates between
 * the provider's EXDATE text and millisecond lists.
 */
package com.cyvotec.gwoneui.contact.dao;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CalendarContract access for the groupware sync account. Local calendars carry the server
 * calendarID in cal_sync1; events carry the server eventID in sync_data2, the server calendarID in
 * sync_data3 and the server etag in both _sync_id and sync_data1. Every write goes through
 * sync-adapter Uris, so it leaves DIRTY unset and deletes rows for good.
 *
 * Events are exchanged as JSON: local ones (getEvents) use the provider's column names, with
 * dirty/deleted as "0"/"1", alarms as [{minutes}], attendee as [{attendeeEmail, attendeeName,
 * attendeeStatus, attendeeType, attendeeRelationship}] and exdate as start times in ms joined with
 * ','; server ones (insertEvents/updateEvents) use the groupware's shape: calendarID, eventID,
 * summary, location, description, dtstart, dtend, allDay, rrule ("RRULE:..."), dtstartTimezone,
 * dtendTimezone, exdate, alarms [{trigger}], attendee [{role, partstat, cn, mail}], etag.
 */
public class CalendarDbHelper {

    /**
     * One day in ms. Together with HOUR it sets default event lengths, the all-day end shift,
     * DURATION in days and the one-year instance window.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final long HOUR = 60 * 60 * 1000L;
    /**
     * Opaque colour used when the server sends no colour or one that Color.parseColor rejects.
     */
    private static final int DEFAULT_COLOR = 0xFF2E7D32;

    private final Context context;

    public CalendarDbHelper(Context context) {
        this.context = context;
    }

    /**
     * The provider accepts sync-adapter calls only when the account name and type are in the Uri
     * too. The marker also lets writes set sync columns such as SYNC_DATA and _SYNC_ID.
     */
    private static Uri asSyncAdapter(Uri uri, Account account) {
        return uri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, account.name)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, account.type)
                .build();
    }

    private ContentResolver resolver() {
        return context.getContentResolver();
    }

    // ---------------------------------------------------------------- calendars

    /** The account's calendars: [{_id, cal_sync1, calendar_displayName}]. */
    public JSONArray getCalendars(Account account) throws JSONException {
        // Rows are returned in the order the provider gives them; no sort order is requested.
        JSONArray result = new JSONArray();
        Cursor cur = resolver().query(asSyncAdapter(Calendars.CONTENT_URI, account),
                new String[]{Calendars._ID, Calendars.CAL_SYNC1, Calendars.CALENDAR_DISPLAY_NAME},
                Calendars.ACCOUNT_NAME + "=? AND " + Calendars.ACCOUNT_TYPE + "=?",
                new String[]{account.name, account.type}, null);
        // A null cursor gives an empty array instead of an error.
        if (cur == null) {
            return result;
        }
        try {
            while (cur.moveToNext()) {
                JSONObject cal = new JSONObject();
                cal.put("_id", cur.getInt(0));
                // A calendar with no server id yet is reported with "" rather than JSON null.
                cal.put("cal_sync1", cur.isNull(1) ? "" : cur.getString(1));
                cal.put("calendar_displayName", cur.getString(2));
                result.put(cal);
            }
        } finally {
            cur.close();
        }
        return result;
    }

    private ContentValues calendarValues(JSONObject serverCal) throws JSONException {
        String calendarId = serverCal.getString("calendarID");
        // A missing or null name falls back to the calendarID, so NAME and the display name are
        // always set.
        String name = serverCal.isNull("name") ? calendarId : serverCal.getString("name");
        ContentValues values = new ContentValues();
        values.put(Calendars.NAME, name);
        values.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(Calendars.CALENDAR_COLOR, parseColor(serverCal.opt("color")));
        values.put(Calendars.CAL_SYNC1, calendarId);
        // The sync token is stored as text whatever its JSON type; a missing or null token clears
        // CAL_SYNC2.
        values.put(Calendars.CAL_SYNC2, serverCal.isNull("syncToken") ? null : serverCal.get("syncToken").toString());
        return values;
    }

    private static int parseColor(Object color) {
        if (color instanceof Number) {
            // A number is taken as RGB and forced opaque: 0x1E88E5 becomes 0xFF1E88E5.
            return ((Number) color).intValue() | 0xFF000000;
        }
        if (color instanceof String && !((String) color).isEmpty()) {
            try {
                String text = (String) color;
                // A string without '#' gets one, so "1E88E5" and "#1E88E5" give the same colour.
                return Color.parseColor(text.startsWith("#") ? text : "#" + text);
            } catch (IllegalArgumentException e) {
                return DEFAULT_COLOR;
            }
        }
        return DEFAULT_COLOR;
    }

    /** Adds a visible, synced calendar owned by the account for a server calendar. */
    public void insertCalendar(Account account, JSONObject serverCal) throws JSONException {
        ContentValues values = calendarValues(serverCal);
        values.put(Calendars.ACCOUNT_NAME, account.name);
        values.put(Calendars.ACCOUNT_TYPE, account.type);
        values.put(Calendars.OWNER_ACCOUNT, account.name);
        values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        // A new calendar takes the device's current time zone.
        values.put(Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        values.put(Calendars.VISIBLE, 1);
        values.put(Calendars.SYNC_EVENTS, 1);
        resolver().insert(asSyncAdapter(Calendars.CONTENT_URI, account), values);
    }

    public void updateCalendar(Account account, JSONObject serverCal, int localId) throws JSONException {
        // Only the fields from calendarValues change. The account, access level, visibility and
        // zone set at insert stay as they were.
        resolver().update(ContentUris.withAppendedId(asSyncAdapter(Calendars.CONTENT_URI, account), localId),
                calendarValues(serverCal), null, null);
    }

    /** Deletes the local calendar (and with it its events). */
    public void deleteCalendar(Account account, JSONObject localCal) throws JSONException {
        // Takes the row id from an entry returned by getCalendars.
        resolver().delete(ContentUris.withAppendedId(asSyncAdapter(Calendars.CONTENT_URI, account),
                localCal.getLong("_id")), null, null);
    }

    private Map<String, Long> calendarIdsByServerId(Account account) throws JSONException {
        Map<String, Long> ids = new HashMap<String, Long>();
        JSONArray calendars = getCalendars(account);
        for (int i = 0; i < calendars.length(); i++) {
            JSONObject cal = calendars.getJSONObject(i);
            // All calendars without a server id share the key "". When two calendars have the same
            // server id, the later row wins.
            ids.put(cal.getString("cal_sync1"), cal.getLong("_id"));
        }
        return ids;
    }

    // ---------------------------------------------------------------- local events

    private static final String[] EVENT_PROJECTION = {
            Events._ID, Events.CALENDAR_ID, Events.SYNC_DATA2, Events.SYNC_DATA3, Events._SYNC_ID,
            Events.DIRTY, Events.DELETED, Events.TITLE, Events.EVENT_LOCATION, Events.DESCRIPTION,
            Events.DTSTART, Events.DTEND, Events.DURATION, Events.ALL_DAY, Events.RRULE,
            Events.EVENT_TIMEZONE, Events.EVENT_END_TIMEZONE, Events.EXDATE, Events.STATUS,
            Events.CAL_SYNC1};

    private JSONArray queryEvents(Account account, String selection, String[] args) throws JSONException {
        JSONArray result = new JSONArray();
        // The caller's selection is wrapped in parentheses so an OR inside it cannot reach past
        // the account filter. Its arguments are appended after the account's two.
        Cursor cur = resolver().query(asSyncAdapter(Events.CONTENT_URI, account), EVENT_PROJECTION,
                Events.ACCOUNT_NAME + "=? AND " + Events.ACCOUNT_TYPE + "=? AND (" + selection + ")",
                concat(new String[]{account.name, account.type}, args), null);
        if (cur == null) {
            return result;
        }
        try {
            while (cur.moveToNext()) {
                result.put(eventFromCursor(account, cur));
            }
        } finally {
            cur.close();
        }
        return result;
    }

    /**
     * Joins the account's arguments and the caller's arguments in that order, matching the order
     * of the '?' marks in the query.
     */
    private static String[] concat(String[] a, String[] b) {
        String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /**
     * Maps a null column to "", so JSON callers never see null for text fields.
     */
    private static String text(Cursor cur, int index) {
        return cur.isNull(index) ? "" : cur.getString(index);
    }

    private JSONObject eventFromCursor(Account account, Cursor cur) throws JSONException {
        JSONObject event = new JSONObject();
        long id = cur.getLong(0);
        event.put("_id", id);
        event.put("calendar_id", cur.getLong(1));
        // The indexes below follow the order of EVENT_PROJECTION, so a change to either one needs
        // the other changed too.
        event.put("sync_data2", text(cur, 2));
        // The server calendar is the one of the event's calendar; a new local event has no
        // sync_data3 of its own yet.
        event.put("sync_data3", cur.isNull(3) || cur.getString(3).isEmpty() ? text(cur, 19) : cur.getString(3));
        event.put("_sync_id", text(cur, 4));
        // Reported as "0" or "1" strings, with a null column counted as "0".
        event.put("dirty", cur.isNull(5) ? "0" : String.valueOf(cur.getInt(5)));
        event.put("deleted", cur.isNull(6) ? "0" : String.valueOf(cur.getInt(6)));
        event.put("title", text(cur, 7));
        event.put("eventLocation", text(cur, 8));
        event.put("description", text(cur, 9));
        event.put("dtstart", cur.getLong(10));
        // Recurring events written by eventValues have DURATION and no DTEND, so either key may be
        // missing.
        if (!cur.isNull(11)) event.put("dtend", cur.getLong(11));
        if (!cur.isNull(12) && !cur.getString(12).isEmpty()) event.put("duration", cur.getString(12));
        event.put("allDay", cur.getInt(13));
        if (!cur.isNull(14) && !cur.getString(14).isEmpty()) event.put("rrule", cur.getString(14));
        // A missing start zone is reported as the device's current zone.
        event.put("eventTimezone", cur.isNull(15) ? TimeZone.getDefault().getID() : cur.getString(15));
        if (!cur.isNull(16)) event.put("eventEndTimezone", cur.getString(16));
        if (!cur.isNull(17) && !cur.getString(17).isEmpty()) {
            // EXDATE text is turned into ms to match the server's exdate form; an empty column
            // leaves the key out.
            event.put("exdate", toMillisList(cur.getString(17)));
        }
        if (!cur.isNull(18)) event.put("eventStatus", cur.getInt(18));
        // Each event costs two more queries, one for its reminders and one for its attendees.
        event.put("alarms", getAlarms(account, id));
        event.put("attendee", getAttendees(account, id));
        return event;
    }

    private JSONArray getAlarms(Account account, long eventId) throws JSONException {
        JSONArray alarms = new JSONArray();
        Cursor cur = resolver().query(asSyncAdapter(Reminders.CONTENT_URI, account),
                new String[]{Reminders.MINUTES}, Reminders.EVENT_ID + "=?",
                new String[]{String.valueOf(eventId)}, null);
        if (cur == null) {
            return alarms;
        }
        try {
            while (cur.moveToNext()) {
                alarms.put(new JSONObject().put("minutes", cur.getInt(0)));
            }
        } finally {
            cur.close();
        }
        return alarms;
    }

    private JSONArray getAttendees(Account account, long eventId) throws JSONException {
        JSONArray attendees = new JSONArray();
        Cursor cur = resolver().query(asSyncAdapter(Attendees.CONTENT_URI, account),
                new String[]{Attendees.ATTENDEE_EMAIL, Attendees.ATTENDEE_NAME, Attendees.ATTENDEE_STATUS,
                        Attendees.ATTENDEE_TYPE, Attendees.ATTENDEE_RELATIONSHIP},
                Attendees.EVENT_ID + "=?", new String[]{String.valueOf(eventId)}, null);
        if (cur == null) {
            return attendees;
        }
        try {
            while (cur.moveToNext()) {
                JSONObject att = new JSONObject();
                att.put("attendeeEmail", text(cur, 0));
                att.put("attendeeName", text(cur, 1));
                att.put("attendeeStatus", cur.isNull(2) ? 0 : cur.getInt(2));
                att.put("attendeeType", cur.isNull(3) ? 0 : cur.getInt(3));
                att.put("attendeeRelationship", cur.isNull(4) ? 0 : cur.getInt(4));
                attendees.put(att);
            }
        } finally {
            cur.close();
        }
        return attendees;
    }

    /**
     * The account's events that the server's list for [start, end] is matched against: those
     * starting in the window, recurring ones and those of anniversary (ANNY*) calendars whatever
     * their start, as the server keeps those too. Exceptions of recurring events are left to
     * getEventExceptions unless they were already sent to the server as events of their own.
     */
    public JSONArray getEvents(Account account, long start, long end) throws JSONException {
        // The first clause keeps plain events, masters and any exception that already has a server
        // eventID. The start window includes both ends: with start 1000 and end 2000, dtstart 1000
        // and dtstart 2000 both match.
        return queryEvents(account,
                "(" + Events.ORIGINAL_ID + " IS NULL OR ifnull(" + Events.SYNC_DATA2 + ",'')<>'') AND (("
                        + Events.DTSTART + ">=? AND " + Events.DTSTART + "<=?) OR ifnull(" + Events.RRULE
                        + ",'')<>'' OR " + Events.CAL_SYNC1 + " LIKE 'ANNY%')",
                new String[]{String.valueOf(start), String.valueOf(end)});
    }

    /** The exceptions (changed or cancelled instances) of a recurring event. */
    public JSONArray getEventExceptions(Account account, long masterId) throws JSONException {
        return queryEvents(account, Events.ORIGINAL_ID + "=?", new String[]{String.valueOf(masterId)});
    }

    /** The instances of an event in the year from its start: [{begin, originalInstanceTime}]. */
    public JSONArray getInstances(long eventId) throws JSONException {
        JSONArray result = new JSONArray();
        long dtstart = 0;
        // This query has no sync-adapter marker. If the event is not found, dtstart stays 0 and
        // the window starts at the epoch.
        Cursor ev = resolver().query(ContentUris.withAppendedId(Events.CONTENT_URI, eventId),
                new String[]{Events.DTSTART}, null, null, null);
        if (ev != null) {
            try {
                if (ev.moveToFirst()) dtstart = ev.getLong(0);
            } finally {
                ev.close();
            }
        }
        Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, dtstart);
        // 366 days covers a whole year even when it contains a leap day.
        ContentUris.appendId(builder, dtstart + 366 * DAY);
        Cursor cur = resolver().query(builder.build(),
                new String[]{Instances.BEGIN, Instances.ORIGINAL_INSTANCE_TIME},
                Instances.EVENT_ID + "=?", new String[]{String.valueOf(eventId)}, null);
        if (cur == null) {
            return result;
        }
        try {
            while (cur.moveToNext()) {
                JSONObject instance = new JSONObject();
                instance.put("begin", cur.getLong(0));
                // An instance that was never moved has no original time, so its begin is reported
                // in that field.
                instance.put("originalInstanceTime", cur.isNull(1) ? cur.getLong(0) : cur.getLong(1));
                result.put(instance);
            }
        } finally {
            cur.close();
        }
        return result;
    }

    /**
     * Records what the server gave a pushed event: its eventID (sync_data2) and etag (sync_data1,
     * kept in _sync_id too, which the next run compares), and its exdate; clears DIRTY.
     */
    public void updateSyncInfo(Account account, JSONObject event) throws JSONException {
        ContentValues values = new ContentValues();
        // The etag may arrive as a number or a string and is stored as text. A missing etag clears
        // both etag columns.
        String etag = event.isNull("sync_data1") ? null : event.get("sync_data1").toString();
        values.put(Events.SYNC_DATA1, etag);
        values.put(Events._SYNC_ID, etag);
        values.put(Events.SYNC_DATA2, event.getString("sync_data2"));
        // sync_data3 and exdate are written only when given, so a push without them keeps the
        // values already stored.
        if (!event.isNull("sync_data3")) values.put(Events.SYNC_DATA3, event.getString("sync_data3"));
        if (!event.isNull("exdate")) values.put(Events.EXDATE, toRfcDates(event.getString("exdate")));
        // The write goes through the sync-adapter Uri, so this DIRTY 0 stays and the provider does
        // not mark the row dirty again.
        values.put(Events.DIRTY, 0);
        resolver().update(ContentUris.withAppendedId(asSyncAdapter(Events.CONTENT_URI, account),
                event.getLong("_id")), values, null, null);
    }

    public void deleteEvent(Account account, String id) {
        // id must be the numeric local _id; a non-numeric string throws NumberFormatException.
        resolver().delete(ContentUris.withAppendedId(asSyncAdapter(Events.CONTENT_URI, account),
                Long.parseLong(id)), null, null);
    }

    // ---------------------------------------------------------------- server events

    /** Adds the server's events, with their alarms and attendees, to the matching local calendars. */
    public void insertEvents(Account account, JSONArray serverEvents)
            throws JSONException, RemoteException, OperationApplicationException {
        // Built once per call. Events whose calendarID has no local calendar are skipped below.
        Map<String, Long> calendarIds = calendarIdsByServerId(account);
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for (int i = 0; i < serverEvents.length(); i++) {
            JSONObject server = serverEvents.getJSONObject(i);
            Long calendarId = calendarIds.get(server.getString("calendarID"));
            if (calendarId == null) {
                continue;
            }
            ContentValues values = eventValues(server);
            values.put(Events.CALENDAR_ID, calendarId);
            // The batch position of this event's insert. Back references fill EVENT_ID in its
            // reminders and attendees with the new row id, which is not known until the batch
            // runs.
            int index = ops.size();
            ops.add(ContentProviderOperation.newInsert(asSyncAdapter(Events.CONTENT_URI, account))
                    .withValues(values).build());
            for (ContentValues reminder : reminderValues(server)) {
                ops.add(ContentProviderOperation.newInsert(asSyncAdapter(Reminders.CONTENT_URI, account))
                        .withValues(reminder).withValueBackReference(Reminders.EVENT_ID, index).build());
            }
            for (ContentValues attendee : attendeeValues(server)) {
                ops.add(ContentProviderOperation.newInsert(asSyncAdapter(Attendees.CONTENT_URI, account))
                        .withValues(attendee).withValueBackReference(Attendees.EVENT_ID, index).build());
            }
        }
        if (!ops.isEmpty()) {
            // All operations go in one applyBatch call; an empty list skips the call.
            resolver().applyBatch(CalendarContract.AUTHORITY, ops);
        }
    }

    /** Overwrites the local events named by _id with the server's copies, alarms and attendees. */
    public void updateEvents(Account account, JSONArray serverEvents)
            throws JSONException, RemoteException, OperationApplicationException {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for (int i = 0; i < serverEvents.length(); i++) {
            JSONObject server = serverEvents.getJSONObject(i);
            // Each server event here must carry the local _id the caller matched it to.
            long id = server.getLong("_id");
            String[] idArg = {String.valueOf(id)};
            ops.add(ContentProviderOperation.newUpdate(
                    ContentUris.withAppendedId(asSyncAdapter(Events.CONTENT_URI, account), id))
                    .withValues(eventValues(server)).build());
            // Old reminders and attendees are deleted before the new ones are inserted; in the
            // other order, the new rows would be deleted as well.
            ops.add(ContentProviderOperation.newDelete(asSyncAdapter(Reminders.CONTENT_URI, account))
                    .withSelection(Reminders.EVENT_ID + "=?", idArg).build());
            ops.add(ContentProviderOperation.newDelete(asSyncAdapter(Attendees.CONTENT_URI, account))
                    .withSelection(Attendees.EVENT_ID + "=?", idArg).build());
            for (ContentValues reminder : reminderValues(server)) {
                reminder.put(Reminders.EVENT_ID, id);
                ops.add(ContentProviderOperation.newInsert(asSyncAdapter(Reminders.CONTENT_URI, account))
                        .withValues(reminder).build());
            }
            for (ContentValues attendee : attendeeValues(server)) {
                attendee.put(Attendees.EVENT_ID, id);
                ops.add(ContentProviderOperation.newInsert(asSyncAdapter(Attendees.CONTENT_URI, account))
                        .withValues(attendee).build());
            }
        }
        if (!ops.isEmpty()) {
            resolver().applyBatch(CalendarContract.AUTHORITY, ops);
        }
    }

    private static String optText(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? "" : json.get(key).toString();
    }

    /**
     * The Events columns for a server event. The server's all-day dtend is the last day itself,
     * the provider's is the day after; a recurring event keeps its length as DURATION, not DTEND.
     */
    private static ContentValues eventValues(JSONObject server) throws JSONException {
        ContentValues values = new ContentValues();
        // allDay must be a JSON boolean or the text "true" or "false". A missing or null value
        // means a timed event.
        boolean allDay = !server.isNull("allDay") && server.getBoolean("allDay");
        long dtstart = server.isNull("dtstart") ? 0L : server.getLong("dtstart");
        // A missing dtend gives a timed event one hour. For an all-day event it gives the start
        // itself, which the shift below turns into one day.
        long dtend = server.isNull("dtend") ? dtstart + (allDay ? 0 : HOUR) : server.getLong("dtend");
        if (allDay && dtend >= dtstart) {
            // The server's all-day end is inclusive and the provider's is exclusive, so a start
            // and end on the same midnight end up exactly one day apart.
            dtend += DAY;
        }
        String rrule = optText(server, "rrule");
        // The server sends "RRULE:FREQ=WEEKLY" and the provider stores only "FREQ=WEEKLY".
        if (rrule.startsWith("RRULE:")) {
            rrule = rrule.substring("RRULE:".length());
        }
        String etag = server.isNull("etag") ? null : server.get("etag").toString();

        values.put(Events.TITLE, optText(server, "summary"));
        values.put(Events.EVENT_LOCATION, optText(server, "location"));
        values.put(Events.DESCRIPTION, optText(server, "description"));
        values.put(Events.DTSTART, dtstart);
        values.put(Events.ALL_DAY, allDay ? 1 : 0);
        String tz = optText(server, "dtstartTimezone");
        // All-day events are stored in UTC, as the provider requires for them. Timed events use
        // the server's zone, or the device's zone when none is given.
        values.put(Events.EVENT_TIMEZONE, allDay ? "UTC" : (tz.isEmpty() ? TimeZone.getDefault().getID() : tz));
        String endTz = optText(server, "dtendTimezone");
        values.put(Events.EVENT_END_TIMEZONE, allDay || endTz.isEmpty() ? null : endTz);
        if (!rrule.isEmpty()) {
            values.put(Events.RRULE, rrule);
            // The length is stored as DURATION. All-day events use whole days, at least one: a
            // two-day span gives "P2D". Timed events use seconds: 90 minutes gives "P5400S", and
            // an end before the start gives "P0S".
            values.put(Events.DURATION, allDay
                    ? "P" + Math.max(1, (dtend - dtstart) / DAY) + "D"
                    : "P" + Math.max(0, (dtend - dtstart) / 1000) + "S");
            values.putNull(Events.DTEND);
        } else {
            values.putNull(Events.RRULE);
            values.putNull(Events.DURATION);
            values.put(Events.DTEND, dtend);
        }
        String exdate = optText(server, "exdate");
        values.put(Events.EXDATE, exdate.isEmpty() ? null : toRfcDates(exdate));
        values.put(Events.SYNC_DATA1, etag);
        // The etag goes in both columns; _SYNC_ID is the one the next run compares.
        values.put(Events._SYNC_ID, etag);
        // eventID is required and is stored as text whatever its JSON type.
        values.put(Events.SYNC_DATA2, server.get("eventID").toString());
        values.put(Events.SYNC_DATA3, server.getString("calendarID"));
        values.put(Events.DIRTY, 0);
        JSONArray alarms = server.optJSONArray("alarms");
        values.put(Events.HAS_ALARM, alarms != null && alarms.length() > 0 ? 1 : 0);
        values.put(Events.HAS_ATTENDEE_DATA, 1);
        return values;
    }

    /** Reminders from alarm triggers: NNDB, NNHB, NNMB = NN days, hours, minutes before; 00DT = at the start. */
    private static ArrayList<ContentValues> reminderValues(JSONObject server) throws JSONException {
        ArrayList<ContentValues> list = new ArrayList<ContentValues>();
        JSONArray alarms = server.optJSONArray("alarms");
        for (int i = 0; alarms != null && i < alarms.length(); i++) {
            String trigger = optText(alarms.getJSONObject(i), "trigger");
            // A trigger needs at least one digit and a two-letter unit; shorter ones are skipped.
            if (trigger.length() < 3) {
                continue;
            }
            int amount;
            try {
                // For example, "15MB" gives 15 minutes, "2HB" gives 120 and "1DB" gives 1440. An
                // alarm whose prefix is not a number is skipped.
                amount = Integer.parseInt(trigger.substring(0, trigger.length() - 2));
            } catch (NumberFormatException e) {
                continue;
            }
            String unit = trigger.substring(trigger.length() - 2);
            int minutes;
            if (unit.equals("DB")) {
                minutes = amount * 1440;
            } else if (unit.equals("HB")) {
                minutes = amount * 60;
            } else if (unit.equals("MB")) {
                minutes = amount;
            } else {
                // Any other unit, such as DT, gives a reminder at the start: 0 minutes.
                minutes = 0;
            }
            ContentValues values = new ContentValues();
            values.put(Reminders.MINUTES, minutes);
            // Every reminder is stored as an alert.
            values.put(Reminders.METHOD, Reminders.METHOD_ALERT);
            list.add(values);
        }
        return list;
    }

    /** Attendees; CHAIR is the organizer and goes back up as CHAIR (attendee type 2). */
    private static ArrayList<ContentValues> attendeeValues(JSONObject server) throws JSONException {
        ArrayList<ContentValues> list = new ArrayList<ContentValues>();
        JSONArray attendees = server.optJSONArray("attendee");
        for (int i = 0; attendees != null && i < attendees.length(); i++) {
            JSONObject att = attendees.getJSONObject(i);
            String partstat = optText(att, "partstat");
            boolean chair = "CHAIR".equals(optText(att, "role"));
            ContentValues values = new ContentValues();
            values.put(Attendees.ATTENDEE_EMAIL, optText(att, "mail"));
            values.put(Attendees.ATTENDEE_NAME, optText(att, "cn"));
            // Any partstat other than ACCEPTED or DECLINED, including a missing one, becomes
            // INVITED.
            values.put(Attendees.ATTENDEE_STATUS, "ACCEPTED".equals(partstat) ? Attendees.ATTENDEE_STATUS_ACCEPTED
                    : "DECLINED".equals(partstat) ? Attendees.ATTENDEE_STATUS_DECLINED
                    : Attendees.ATTENDEE_STATUS_INVITED);
            // A chair gets TYPE_OPTIONAL and the organizer relationship; every other attendee is
            // required and has the attendee relationship.
            values.put(Attendees.ATTENDEE_TYPE, chair ? Attendees.TYPE_OPTIONAL : Attendees.TYPE_REQUIRED);
            values.put(Attendees.ATTENDEE_RELATIONSHIP, chair ? Attendees.RELATIONSHIP_ORGANIZER
                    : Attendees.RELATIONSHIP_ATTENDEE);
            list.add(values);
        }
        return list;
    }

    // ---------------------------------------------------------------- exdate formats

    /** Provider EXDATE ("[TZID=zone;]20240101T090000Z,...") to start times in ms joined with ','. */
    private static String toMillisList(String exdate) {
        ArrayList<Long> times = new ArrayList<Long>();
        // EXDATE can hold several lines, each with its own optional parameter before ';'.
        for (String line : exdate.split("\n")) {
            TimeZone zone = TimeZone.getTimeZone("UTC");
            int semicolon = line.indexOf(';');
            if (semicolon >= 0) {
                String param = line.substring(0, semicolon);
                if (param.startsWith("TZID=")) {
                    // Only a TZID parameter changes the zone. Any other parameter is dropped, and
                    // that line is read in UTC. TimeZone.getTimeZone gives GMT for an id it does
                    // not know.
                    zone = TimeZone.getTimeZone(param.substring(5));
                }
                line = line.substring(semicolon + 1);
            }
            for (String date : line.split(",")) {
                date = date.trim();
                if (date.isEmpty()) continue;
                try {
                    // The pattern follows the part's shape: eight characters is a date read as
                    // midnight in the zone, a trailing Z means UTC, and anything else is a local
                    // time in the line's zone.
                    String pattern = date.length() == 8 ? "yyyyMMdd"
                            : date.endsWith("Z") ? "yyyyMMdd'T'HHmmss'Z'" : "yyyyMMdd'T'HHmmss";
                    SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                    format.setTimeZone(date.endsWith("Z") ? TimeZone.getTimeZone("UTC") : zone);
                    times.add(format.parse(date).getTime());
                } catch (ParseException e) {
                    // not a date: left out
                }
            }
        }
        // The result has no spaces between values; input with no parseable part gives "".
        return TextUtils.join(",", times);
    }

    /** Start times in ms joined with ',' to the provider's EXDATE; parts already in that form are kept. */
    private static String toRfcDates(String millisList) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        ArrayList<String> dates = new ArrayList<String>();
        for (String part : millisList.split(",")) {
            part = part.trim();
            if (part.isEmpty()) continue;
            try {
                // Each ms value is written in UTC with a trailing Z, so the zone of the original
                // text is not kept.
                dates.add(format.format(new java.util.Date(Long.parseLong(part))));
            } catch (NumberFormatException e) {
                // Parts that are not numbers, such as ones already in the provider's form, are
                // kept unchanged.
                dates.add(part);
            }
        }
        return TextUtils.join(",", dates);
    }
}
