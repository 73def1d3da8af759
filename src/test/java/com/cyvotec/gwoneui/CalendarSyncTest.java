/*
 * Checks two-way calendar sync between the phone's CalendarContract provider and the groupware
 * calendars held by the test server. Events are made on the server through editEvent and on the
 * phone by plain provider inserts; a sync then runs, and each side is read back: server events by
 * a field value, local events by the server eventID kept in SYNC_DATA2, local calendars by the
 * server calendar id in CAL_SYNC1. base is a whole hour two days ahead, so every test event lies
 * in the future on an hour boundary.
 */
package com.cyvotec.gwoneui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

/** Job 3: events both ways between the phone's calendar provider and the groupware's calendars. */
public class CalendarSyncTest extends AppTest {
    /**
     * One hour is 3,600,000 ms and one day 86,400,000 ms.
     */
    private static final long HOUR = 3_600_000L, DAY = 24 * HOUR;
    /**
     * Integer division drops the minutes: a clock at 10:37 gives 10:00, and two days are added.
     */
    private final long base = System.currentTimeMillis() / HOUR * HOUR + 2 * DAY;

    private ContentResolver cr() {
        return h.app.getContentResolver();
    }

    /**
     * Gson's parser accepts the single-quoted keys and strings; each event lasts one hour with no
     * recurrence, alarms or attendees, and an existing eventID changes that event, as the
     * moved-event check relies on.
     */
    private void onServer(String eventID, String summary, long start) {
        h.server.editEvent("kim", JsonParser.parseString("{calendarID:'CAL-E1001',eventID:'" + eventID + "',summary:'" + summary
                + "',dtstart:" + start + ",dtend:" + (start + HOUR) + ",allDay:false,rrule:'',dtstartTimezone:'Asia/Seoul',alarms:[],attendee:[]}").getAsJsonObject());
    }

    /**
     * Returns the first event of calendar CAL-E1001 whose field equals the value, or null; every
     * event scanned must have the field, or get() yields null and getAsString throws.
     */
    private JsonObject serverEvent(String field, String value) {
        for (JsonElement e : h.server.events("kim", "CAL-E1001")) {
            if (e.getAsJsonObject().get(field).getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    /** An event added in the phone's Calendar app (not as a sync adapter) to the groupware calendar "My schedule". */
    private long addOnPhone(String title, long start) {
        ContentValues v = new ContentValues();
        // The local calendar is found through the server calendar id kept in CAL_SYNC1.
        v.put(Events.CALENDAR_ID, localId(Calendars.CONTENT_URI, Calendars.CAL_SYNC1, "CAL-E1001"));
        v.put(Events.TITLE, title);
        v.put(Events.DTSTART, start);
        v.put(Events.DTEND, start + HOUR);
        v.put(Events.EVENT_TIMEZONE, "Asia/Seoul");
        return ContentUris.parseId(cr().insert(Events.CONTENT_URI, v));
    }

    /**
     * Returns null rather than throwing when no row matches, so tests can assert that something is
     * gone.
     */
    private Long localId(android.net.Uri uri, String column, String value) {
        try (Cursor c = cr().query(uri, new String[] {"_id"}, column + "=?", new String[] {value}, null)) {
            return c.moveToFirst() ? c.getLong(0) : null;
        }
    }

    /**
     * Reads one column of the local event whose SYNC_DATA2 holds the server eventID, or null.
     */
    private String local(String eventID, String column) {
        try (Cursor c = cr().query(Events.CONTENT_URI, new String[] {column}, Events.SYNC_DATA2 + "=?", new String[] {eventID}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void syncNowBringsEachSidesNewEventToTheOther() throws Exception {
        // Runs through the logged-in app and the sync screen's button; the other tests create the
        // app without logging in and call sync directly.
        h = AppHarness.startLoggedIn("kim", "kim1234!");
        SyncHost sync = new SyncHost(h);
        android.view.View screen = SyncTest.signIn(h);
        // A first sync before adding anything, so the second one only has to carry the two new
        // events.
        sync.syncNow(screen);
        long mine = addOnPhone("Dentist", base);
        onServer("EV-3", "Quarterly review", base + DAY);

        sync.syncNow(screen);

        JsonObject up = serverEvent("summary", "Dentist");
        assertNotNull(up);
        assertEquals(base, up.get("dtstart").getAsLong());
        // The server's new eventID was written back onto the same local row, so the event is
        // linked, not copied.
        assertEquals(String.valueOf(mine), String.valueOf(localId(Events.CONTENT_URI, Events.SYNC_DATA2, up.get("eventID").getAsString())));
        assertEquals("Quarterly review", local("EV-3", Events.TITLE));
    }

    @Test
    public void changesOnEachSideAndAnEventMovedOnTheServer() throws Exception {
        h = AppHarness.create();
        SyncHost sync = new SyncHost(h);
        Account account = sync.signedIn();
        // Three events are synced down first so each can then be changed on one side only.
        onServer("EV-3", "Quarterly review", base);
        onServer("EV-4", "Budget draft", base + DAY);
        onServer("EV-5", "Team lunch", base + 2 * DAY);
        sync.sync(account, CalendarContract.AUTHORITY);

        onServer("EV-3", "Quarterly review", base + 3 * DAY); // moved on the groupware
        ContentValues title = new ContentValues();
        title.put(Events.TITLE, "Budget final");
        // A title change and a deletion made on the phone, found by their server ids.
        cr().update(ContentUris.withAppendedId(Events.CONTENT_URI, localId(Events.CONTENT_URI, Events.SYNC_DATA2, "EV-4")), title, null, null);
        cr().delete(ContentUris.withAppendedId(Events.CONTENT_URI, localId(Events.CONTENT_URI, Events.SYNC_DATA2, "EV-5")), null, null);
        addOnPhone("Dentist", base + 4 * DAY);
        sync.sync(account, CalendarContract.AUTHORITY);

        assertEquals(String.valueOf(base + 3 * DAY), local("EV-3", Events.DTSTART));
        assertEquals("Budget final", serverEvent("eventID", "EV-4").get("summary").getAsString());
        assertNull(serverEvent("eventID", "EV-5"));
        assertNull(local("EV-5", Events._ID));
        String dentist = serverEvent("summary", "Dentist").get("eventID").getAsString();
        // The server event's etag is stored in the local _SYNC_ID of the uploaded event.
        assertEquals(serverEvent("eventID", dentist).get("etag").getAsString(), local(dentist, Events._SYNC_ID));

        // nothing changed since: nothing goes up or comes down again
        String etags = h.server.events("kim", "CAL-E1001").toString();
        // The whole server event list text and the local row count before and after show that a
        // third sync with no changes alters nothing on either side.
        int events = SyncTest.count(h, Events.CONTENT_URI, null);
        sync.sync(account, CalendarContract.AUTHORITY);
        assertEquals(etags, h.server.events("kim", "CAL-E1001").toString());
        assertEquals(events, SyncTest.count(h, Events.CONTENT_URI, null));
    }

    @Test
    public void renamedRecurringEventsKeepTheirEndAndChair() throws Exception {
        h = AppHarness.create();
        SyncHost sync = new SyncHost(h);
        Account account = sync.signedIn();
        // AN-1 and EV-1 are not created here; they come down from the server's own data.
        sync.sync(account, CalendarContract.AUTHORITY);
        ContentValues title = new ContentValues();
        title.put(Events.TITLE, "Our anniversary");
        cr().update(ContentUris.withAppendedId(Events.CONTENT_URI, localId(Events.CONTENT_URI, Events.SYNC_DATA2, "AN-1")), title, null, null);
        title.put(Events.TITLE, "Weekly sales sync");
        cr().update(ContentUris.withAppendedId(Events.CONTENT_URI, localId(Events.CONTENT_URI, Events.SYNC_DATA2, "EV-1")), title, null, null);

        sync.sync(account, CalendarContract.AUTHORITY);

        JsonObject an = h.server.events("kim", "ANNY-E1001").get(0).getAsJsonObject(); // yearly, all day: kept as a duration
        assertEquals("Our anniversary", an.get("summary").getAsString());
        // After the rename this yearly all-day event keeps start equal to end on the server.
        assertEquals(an.get("dtstart").getAsLong(), an.get("dtend").getAsLong());
        JsonObject ev = serverEvent("eventID", "EV-1");
        assertEquals("Weekly sales sync", ev.get("summary").getAsString());
        // EV-1 keeps its one-hour length and its first attendee keeps the CHAIR role, although
        // only the title changed on the phone.
        assertEquals(ev.get("dtstart").getAsLong() + HOUR, ev.get("dtend").getAsLong());
        assertEquals("CHAIR", ev.getAsJsonArray("attendee").get(0).getAsJsonObject().get("role").getAsString());
    }

    @Test
    public void onlyACalendarDroppedOnTheServerGoesNotOneItFailedToList() throws Exception {
        h = AppHarness.create();
        SyncHost sync = new SyncHost(h);
        Account account = sync.signedIn();
        sync.sync(account, CalendarContract.AUTHORITY);
        assertNotNull(local("AN-1", Events._ID));

        h.server.setMaintenance(true); // 503 to the calendar list
        sync.sync(account, CalendarContract.AUTHORITY);
        // A failed calendar list keeps the local calendar and its events; a failure is not taken
        // as the calendar being gone.
        assertNotNull(localId(Calendars.CONTENT_URI, Calendars.CAL_SYNC1, "ANNY-E1001"));
        assertNotNull(local("AN-1", Events._ID));

        h.server.setMaintenance(false);
        h.server.deleteCalendar("kim", "ANNY-E1001");
        sync.sync(account, CalendarContract.AUTHORITY);

        // Once the list loads again without the calendar, it and its events are removed locally
        // while the other calendar's events stay.
        assertNull(localId(Calendars.CONTENT_URI, Calendars.CAL_SYNC1, "ANNY-E1001"));
        assertNull(local("AN-1", Events._ID));
        assertNotNull(local("EV-1", Events._ID));
    }
}
