/*
 * Keeps one account's calendars and events in step between the local calendar store, reached
 * through CalendarDbHelper, and a remote server, reached through APIHelper. sync is the entry
 * point: it resets the per-run lists, mirrors the calendar list, and fetches server and local
 * events for a window from midnight a given number of days ago to one year ahead. It then
 * classifies the changes in a fixed order: local changes first, then server events, then recurring
 * exceptions, because the later steps read the index and delete list the first step fills. Finally
 * it pushes local creates, updates and deletes to the server, then writes the server's new and
 * changed events locally and removes local rows the server no longer has. All lists and maps are
 * instance fields shared by these private methods and rebuilt at the start of each sync call.
 */
package com.cyvotec.gwoneui.caldav.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cyvotec.framework.FrameworkUtils;
import com.cyvotec.gwoneui.push.PushNotifier;
import com.cyvotec.gwoneui.api.sync.APIHelper;
import com.cyvotec.gwoneui.api.sync.SyncPreferences;
import com.cyvotec.gwoneui.api.sync.UnauthorizedException;
import com.cyvotec.gwoneui.contact.dao.CalendarDbHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The six JSONArray lists split into two directions: createList, updateList and deleteList hold
 * local rows to push to the server, while createEvents, updateEvents and deleteEvents hold changes
 * to apply to the local store.
 */
public class CalendarSyncer {
    private Context context;
    /**
     * Filled from listCalendars on each run; each entry is read for "calendarID" and, in
     * fetchServerEvents, for "syncToken".
     */
    private JSONArray serverCalendars;
    /**
     * Local calendar rows whose "cal_sync1" column holds the server calendar ID and whose "_id" is
     * the local row ID.
     */
    private JSONArray localCalendars;
    private AccountManager accountManager;
    private Account account;
    private CalendarDbHelper eventDb;
    private APIHelper caldavClient;

    /**
     * Local rows that are marked deleted and already carry a server ID; classifyServerEvents also
     * checks it so a server event deleted locally is not downloaded again.
     */
    private JSONArray deleteList;
    private JSONArray createList;
    private JSONArray updateList;
    /**
     * Server events with no local row, inserted locally after the server pushes finish.
     */
    private JSONArray createEvents;
    private JSONArray updateEvents;
    private JSONArray deleteEvents;


    /**
     * Local events with an rrule, collected in classifyLocalChanges and read only by
     * handleRecurringExceptions.
     */
    private JSONArray recurringEvents;

    /**
     * Local rows keyed by "sync_data2", the server event ID; rows deleted locally are taken out
     * again, so classifyServerEvents neither updates them nor treats them as missing on the
     * server.
     */
    private Map<String, JSONObject> localEventsBySyncId = new HashMap<String, JSONObject>();
    private Map<String, JSONObject> localEventsById = new HashMap<String, JSONObject>();

    /**
     * Calendar lookups keyed by server calendar ID (local rows by "cal_sync1"), rebuilt in sync
     * just before syncCalendars reads them.
     */
    Map<String, JSONObject> localCalendarsById = new HashMap<String, JSONObject>();
    Map<String, JSONObject> serverCalendarsById = new HashMap<String, JSONObject>();

    /**
     * Every eventID returned by the current server fetch; local rows whose ID is not in it are
     * queued for local deletion.
     */
    private List<String> serverEventIds = new ArrayList<String>();

    /**
     * Picks the API client from the account's "protocol", "url" and "port" user data, then copies
     * the current logcat buffer into a text file under the app's files directory.
     */
    public CalendarSyncer(Context context, AccountManager accountManager, Account account) {
        this.context = context;
        eventDb = new CalendarDbHelper(context);
        this.accountManager = accountManager;
        this.account = account;
        caldavClient = APIHelper.getInstance(accountManager.getUserData(account, "protocol"),
                accountManager.getUserData(account, "url"),
                accountManager.getUserData(account, "port"));

        // FileWriter opened without append truncates this file, so each construction replaces the
        // previous dump.
        String outPath = context.getFilesDir().getPath()+File.separator+"naonSyncAdapter.txt";

        // The -d flag makes logcat print the buffer and exit, which is what lets the readLine loop
        // below reach end of stream; "*:V" selects every tag at verbose level.
        String command = "logcat -d";

        Log.d("CalendarSyncService", "command: " + command + " *:V");

        // Dumps the current logcat output into a file in the app's internal files directory.
        File outFile = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command + " *:V");

            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            FileWriter outWriter = null;
            try {
                outFile = new File(outPath);
                // createNewFile returns false when the file already exists, which is harmless
                // because the writer opened next truncates it anyway.
                outFile.createNewFile();
                outWriter = new FileWriter(outFile);

                String line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    outWriter.write(line + "\n");
                }

                outWriter.flush();
                outWriter.close();

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closes the writer even when reading or writing threw part way; a failed dump is
                // only printed and never stops construction.
                if (outWriter != null) {
                    try {
                        outWriter.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The logcat process is destroyed on every path, including when exec itself failed
            // before process was assigned.
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Matches calendars by server calendarID against local cal_sync1. For example, server
     * calendars A and B against local A and C: B is inserted, A is updated using its local "_id",
     * and C is deleted. Both lookup maps must be built before this runs.
     */
    private void syncCalendars() throws JSONException {
        for (int i = 0; i < serverCalendars.length(); i++) {
            JSONObject serverCalendar = serverCalendars.getJSONObject(i);
            if (!localCalendarsById.containsKey(serverCalendar.getString("calendarID"))) {
                eventDb.insertCalendar(account, serverCalendar);
            } else {
                int calendarIdInLocalDb = localCalendarsById.get(serverCalendar.getString("calendarID")).getInt("_id");
                eventDb.updateCalendar(account, serverCalendar, calendarIdInLocalDb);
            }
        }

        for (int i = 0; i < localCalendars.length(); i++) {
            JSONObject localCalendar = localCalendars.getJSONObject(i);
            if (!serverCalendarsById.containsKey(localCalendar.getString("cal_sync1"))) {
                eventDb.deleteCalendar(account, localCalendar);
            }
        }
    }

    /**
     * For each local row, builds the server JSON, sends it with a fresh random UUID as the event
     * ID, then reads the new event's etag back and stores the etag in "sync_data1" and the UUID in
     * "sync_data2" through updateSyncInfo. The next run then recognises the row as already on the
     * server. "sync_data3" supplies the target calendar.
     */
    private void createEventsOnServer(JSONArray eventsToCreate) throws IOException, JSONException {
        Log.d("CalendarSyncService", "createEventOnServer beginning");
        for (int i = 0; i < eventsToCreate.length(); i++) {
            ArrayList<String> duplicateRules = new ArrayList<String>();
            ArrayList<String> exdate = new ArrayList<String>();
            JSONObject event = eventsToCreate.getJSONObject(i);
            String mstratRecurrences;
            if (!event.isNull("exdate")) {
                mstratRecurrences = event.getString("exdate");
            }
            JSONObject eventObject = new JSONObject();
            eventObject.put("calendarID", event.getString("sync_data3"));
            UUID uuid = UUID.randomUUID();
            eventObject.put("eventID", uuid);
            eventObject.put("summary", !event.isNull("title") ? event.getString("title") : "");
            // Unlike title and description, location has no fallback: a missing key makes
            // getString throw a JSONException, which ends the whole run through the generic catch
            // in sync.
            eventObject.put("location", event.getString("eventLocation"));
            eventObject.put("description", !event.isNull("description") ? event.getString("description") : "");
            eventObject.put("dtstart", event.getLong("dtstart"));
            // org.json removes a key when put is given null, so a missing dtend leaves no "dtend"
            // key and isNull reports true further down.
            eventObject.put("dtend", !event.isNull("dtend") ? event.getLong("dtend") : null);
            eventObject.put("duration", !event.isNull("duration") ? event.getString("duration") : null);
            eventObject.put("allDay", event.getInt("allDay")==1?true:false);
            // The local rrule is stored without a prefix; the "RRULE:" label is added here for the
            // server.
            eventObject.put("rrule", !event.isNull("rrule") ? "RRULE:" + event.getString("rrule") : null);
            eventObject.put("dtstartTimezone", event.getString("eventTimezone"));
            eventObject.put("dtendTimezone", !event.isNull("eventEndTimezone") ? event.getString("eventEndTimezone") : null);
            eventObject.put("exdate", !event.isNull("exdate") ? event.getString("exdate") : null);
            eventObject.put("dtupd", !event.isNull("secTimeStamp") ? event.getLong("secTimeStamp") : 0L);

            // When only a duration is known, dtend is computed from it. "PT3600S" becomes "3600",
            // giving 3,600,000 ms after dtstart; "P2D" becomes "2", giving 172,800,000 ms. Any
            // other suffix, such as "PT1H", leaves dtend unset, and duration is removed in every
            // case.
            if(eventObject.isNull("dtend") && !eventObject.isNull("duration")) {
                String duration = eventObject.getString("duration");
                if(duration.endsWith("S")) {
                    duration = duration.replace("PT", "")
                            .replace("P", "")
                            .replace("S", "");
                    long millis = Long.parseLong(duration) * (1000);
                    millis += eventObject.getLong("dtstart");
                    eventObject.put("dtend", millis);

                } else if(duration.endsWith("D")) {
                    duration = duration.replace("P", "")
                            .replace("D", "");
                    long millis = Long.parseLong(duration) * (24*60*60*1000);
                    millis += eventObject.getLong("dtstart");
                    eventObject.put("dtend", millis);
                }
                eventObject.remove("duration");
            }

            // Shortens an all-day event's end by one day when it lies after the start. For
            // example, an event from midnight to the next midnight ends up with dtend equal to
            // dtstart. If no dtend could be set, getLong throws and the run aborts.
            if(eventObject.getBoolean("allDay")) {
                if (eventObject.getLong("dtstart") < eventObject.getLong("dtend")) {
                    eventObject.put("dtend", eventObject.getLong("dtend") - 24*60*60*1000);
                }
            }

            // has() is false only for an absent key; then the builders receive null and return
            // empty arrays, so the server always gets an "alarms" and an "attendee" array.
            JSONArray localAlarms = event.has("alarms") ? event.getJSONArray("alarms") : null;
            JSONArray attendee = event.has("attendee") ? event.getJSONArray("attendee") : null;

            JSONArray alarms = buildAlarms(localAlarms);
            JSONArray attendees = buildAttendees(attendee);

            eventObject.put("alarms", alarms);
            eventObject.put("attendee", attendees);
            eventObject.put("exdate", !event.isNull("exdate") ? event.getString("exdate") : null);

            JSONObject createEventJson = new JSONObject();
            // The client takes a batch object with an "events" array; each event is sent in its
            // own request holding one element.
            createEventJson.put("events", new JSONArray());
            createEventJson.getJSONArray("events").put(eventObject);
            caldavClient.editEvent(account.name, accountManager.getPassword(account), createEventJson);

            Log.d("CalendarSyncService", "UPDATE SYNC INFO : " + event.toString());
            // Takes the etag from the first element listEventSchedule returns for this calendar
            // and event ID; an empty result throws here, after the event was already sent, so no
            // sync info is saved for the row.
            event.put("sync_data1", caldavClient.listEventSchedule(account.name, accountManager.getPassword(account), eventObject.getString("calendarID"), eventObject.getString("eventID")).getJSONObject(0).getLong("etag"));
            event.put("sync_data2", eventObject.getString("eventID"));
            Log.d("CalendarSyncService", "updateSyncInfo BEGINNIG");
            Log.d("CalendarSyncService", event.toString());
            eventDb.updateSyncInfo(account, event);
        }
        Log.d("CalendarSyncService", "createEventOnServer destroyed");
    }

    /**
     * Deletes each event on the server by calendar ("sync_data3") and event ID ("sync_data2"),
     * then removes the local row by "_id". If the server call throws, the local row is kept, so it
     * is found deleted and dirty again on the next run.
     */
    private void deleteEventsOnServer(JSONArray eventsToDelete) throws IOException, JSONException {
        Log.d("CalendarSyncService", "deleteEventOnServer beginning");
        for (int i = 0; i < eventsToDelete.length(); i++) {
            JSONObject event = eventsToDelete.getJSONObject(i);
            caldavClient.deleteEvent(account.name, accountManager.getPassword(account), event.getString("sync_data3"), event.getString("sync_data2"));
            eventDb.deleteEvent(account, event.getString("_id"));

        }
        Log.d("CalendarSyncService", "deleteEventOnServer destroyed");

    }

    /**
     * Reads the per-calendar arrays from fetchServerEvents. An event with no local row goes to
     * createEvents, unless a pending local delete carries its ID. An event with a local row is
     * queued in updateEvents only when the row is clean (dirty "0") and its "_sync_id" differs
     * from the server etag. Dirty rows are left to the upload lists, so a local edit is not
     * overwritten by the server version.
     */
    private void classifyServerEvents(JSONArray serverEvents) throws JSONException {
        Log.d("CalendarSyncService", "DOWNSYNC BEGINNING");
        Log.d("CalendarSyncService", "SERVERCALENDAR :" + serverEvents.toString());

        // Reset here as well as in sync, so the missing-on-server check below only sees IDs from
        // this fetch.
        serverEventIds = new ArrayList<String>();
        for (int j = 0; j < serverEvents.length(); j++) {
            JSONArray eventsForCalendar = serverEvents.getJSONArray(j);
            for (int k = 0; k < eventsForCalendar.length(); k++) {
                JSONObject remoteEvent = eventsForCalendar.getJSONObject(k);
                serverEventIds.add(remoteEvent.get("eventID").toString());

                if (!localEventsBySyncId.containsKey(remoteEvent.get("eventID").toString())) {
                    String id = remoteEvent.get("eventID").toString();
                    boolean foundInDeleted = false;
                    for (int i = 0; i < deleteList.length(); i++) {
                        JSONObject t = deleteList.getJSONObject(i);
                        if (t.getString("sync_data2").equals(id)) {
                            foundInDeleted = true;
                            break;
                        }
                    }
                    if (!foundInDeleted) {
                        createEvents.put(remoteEvent);
                    }
                } else {
                    String localEtag = localEventsBySyncId.get(remoteEvent.get("eventID").toString()).getString("_sync_id");
                    String isDirty = localEventsBySyncId.get(remoteEvent.get("eventID").toString()).getString("dirty");
                    if (isDirty == null) isDirty = "0";
                    String local_id = localEventsBySyncId.get(remoteEvent.get("eventID").toString()).getString("_id");

                    if (isDirty.equals("0")) {
                        if (!remoteEvent.get("etag").toString().equals(localEtag)) {
                            JSONObject et = localEventsBySyncId.get(remoteEvent.get("eventID").toString());
                            // Copies the local row and calendar IDs onto the server event so
                            // updateEvents rewrites the existing row instead of adding another.
                            remoteEvent.put("_id", et.getString("_id"));
                            remoteEvent.put("calendar_id", et.getString("calendar_id"));
                            updateEvents.put(remoteEvent);
                        }
                    }

                }
            }

        }

        // Any indexed local row whose server ID did not come back in this fetch is removed from
        // the server's view. Rows deleted locally were taken out of the index in
        // classifyLocalChanges, so they are not handled twice.
        for (String eventId : localEventsBySyncId.keySet()) {
            if (!serverEventIds.contains(eventId)) {
                if(localEventsBySyncId.get(eventId).get("sync_data2")!=null) {
                    deleteEvents.put(localEventsBySyncId.get(eventId));
                } else {
                    JSONArray temp = new JSONArray();
                    temp.put(localEventsBySyncId.get(eventId));
                    createList.put(localEventsBySyncId.get(eventId));
                }
            }
        }
        Log.d("CalendarSyncService", "DOWNSYNC DESTROYED");
    }

    /**
     * Issues one listEvents call per server calendar and returns an array of per-calendar arrays
     * in the same order as serverCalendars. An event is kept when it starts at or after startDate,
     * has a non-empty rrule, or its calendarID starts with "ANNY". A missing dtstart counts as 0,
     * so such an event is kept only by the last two tests. Each kept event is tagged with its
     * calendar's syncToken.
     */
    private JSONArray fetchServerEvents(String user, String password, long startDate, long endDate) throws IOException, JSONException {
        Log.d("CalendarSyncService", "getServerEvents beginning");

        JSONArray serverEvents = new JSONArray();
        for (int i = 0; i < serverCalendars.length(); i++) {
            JSONObject calendar = serverCalendars.getJSONObject(i);
            String calendarID = calendar.getString("calendarID");
            JSONArray events = caldavClient.listEvents(user, password, calendarID, startDate, endDate);
            JSONArray filterdEvents = new JSONArray();
            for (int k = 0; k < events.length(); k++) {
                JSONObject event = events.getJSONObject(k);
                long begin = 0l;
                if (!event.isNull("dtstart")) {
                    begin = event.getLong("dtstart");
                }
                Log.d("CalendarSyncService", "getServerEvents summary ==> " + event.getString("summary"));
                Log.d("CalendarSyncService", "getServerEvents dtstart ==> " + FrameworkUtils.formatDate(begin, "dd/MM/yyyy HH:mm:ss.SSS"));

                String calId = event.getString("calendarID");
                String rrule = event.getString("rrule");
                Log.d("CalendarSyncService", "rrule : " + rrule);
                if (begin >= startDate || (rrule != null && !rrule.equals("")) || calId.startsWith("ANNY")) {
                    event.put("syncToken", calendar.getLong("syncToken"));
                    filterdEvents.put(event);
                }
            }
            serverEvents.put(filterdEvents);
        }
        return serverEvents;
    }

    /**
     * Turns each local reminder's minutes into a trigger string, using the largest whole unit with
     * integer division and two-digit padding. For example, 2880 gives "02DB", 90 gives "01HB", 15
     * gives "15MB", and 0 or a negative value gives "00DT". Because org.json drops null values,
     * each output object ends up holding only "trigger".
     */
    private JSONArray buildAlarms(JSONArray alarms) throws JSONException {
        JSONArray outAlarms = new JSONArray();
        if (alarms != null) {
            for (int l = 0; l < alarms.length(); l++) {
                JSONObject alarm = alarms.getJSONObject(l);
                JSONObject newAlarm = new JSONObject();
                int minutes = alarm.getInt("minutes");
                String trigger = "";
                if(minutes == 1440 || 1440 <= minutes) {
                    String days = String.format("%02d", minutes / 1440);
                    trigger = days + "DB";
                } else if(minutes == 60 || 60 <= minutes) {
                    String hours = String.format("%02d", minutes / 60);
                    trigger = hours + "HB";
                } else if(minutes == 1 || 1 <= minutes) {
                    trigger = String.format("%02d", minutes) + "MB";
                } else {
                    trigger = "00DT";
                }
                newAlarm.put("trigger", trigger);
                newAlarm.put("repeat", (String) null);
                newAlarm.put("duration", (String) null);
                outAlarms.put(newAlarm);
            }
        }
        return outAlarms;
    }

    /**
     * Builds one server attendee per local attendee, in the same order. Name and email go to "cn"
     * and "mail", and "rsvp" is always empty. Only status values 1 and 2 and attendee type 2
     * change the defaults "NEEDS-ACTION" and "REQ-PARTICIPANT".
     */
    private JSONArray buildAttendees(JSONArray attendee) throws JSONException {
        JSONArray newAttendees = new JSONArray();
        if (attendee != null) {
            for (int l = 0; l < attendee.length(); l++) {
                JSONObject att = attendee.getJSONObject(l);
                String email = att.get("attendeeEmail") != null ? att.getString("attendeeEmail") : "";
                String name = att.get("attendeeName") != null ? att.getString("attendeeName") : "";
                int status = att.get("attendeeStatus") != null ? att.getInt("attendeeStatus") : -1;
                int type = att.get("attendeeType") != null ? att.getInt("attendeeType") : -1;
                int id = att.get("attendeeRelationship") != null ? att.getInt("attendeeRelationship") : -1;

                String partstat = "NEEDS-ACTION";
                String role = "REQ-PARTICIPANT";

                // Status 1 is accepted, 2 is declined; anything else still needs action.
                switch (status) {
                    case 1:
                        partstat = "ACCEPTED";
                        break;
                    case 2:
                        partstat = "DECLINED";
                        break;
                }

                // Attendee type 2 is sent as an optional participant, or as the chair when it is the
                // organizer (relationship 2), which is how a server CHAIR is stored locally.
                if (type == 2) {
                    role = id == 2 ? "CHAIR" : "OPT-PARTICIPANT";
                }

                JSONObject newAtt = new JSONObject();

                newAtt.put("role", role);
                newAtt.put("partstat", partstat);
                newAtt.put("cn", name);
                newAtt.put("mail", email);
                newAtt.put("rsvp", "");

                newAttendees.put(newAtt);

            }
        }
        return newAttendees;
    }

    /**
     * Runs for each local recurring event that also exists on the server, and only when the event
     * has local exception rows. Dirty exceptions without an "eventStatus" key are queued in
     * createList under the parent's calendar so they become separate server events. Their dtstart,
     * and the originalInstanceTime of any instance whose begin has moved, are collected as
     * excluded dates. Exceptions with eventStatus 2 are excluded by dtstart too.
     */
    private void handleRecurringExceptions(JSONArray serverEvents) throws JSONException {
        if (recurringEvents.length() > 0) {
            for (int i = 0; i < recurringEvents.length(); i++) {
                JSONObject event = recurringEvents.getJSONObject(i);
                ArrayList<Long> duplicateRules = new ArrayList<Long>();
                JSONObject thisObject = null;
                for (int j = 0; j < serverEvents.length(); j++) {
                    JSONArray eventsForCalendar = serverEvents.getJSONArray(j);
                    for (int k = 0; k < eventsForCalendar.length(); k++) {
                        JSONObject temp = eventsForCalendar.getJSONObject(k);
                        // Searches every calendar's array; the break only leaves the current
                        // calendar, so the last match found is the one kept.
                        if (event.get("sync_data2").equals(temp.get("eventID"))) {
                            thisObject = temp;
                            break;
                        }
                    }
                }
                if(thisObject!=null) {
                    JSONArray localRecurrances = eventDb.getEventExceptions(account, event.getLong("_id"));
                    if(localRecurrances.length() > 0) {
                        boolean dirty = false;
                        for (int l = 0; l < localRecurrances.length(); l++) {
                            if(localRecurrances.getJSONObject(l).getString("dirty").equals("1")) {
                                if(localRecurrances.getJSONObject(l).has("eventStatus")) {}
                                else {
                                    // Exception rows carry no calendar of their own here, so the
                                    // parent's server calendar is copied onto them before
                                    // createEventsOnServer reads "sync_data3".
                                    localRecurrances.getJSONObject(l).put("sync_data3", event.getString("sync_data3"));
                                    createList.put(localRecurrances.getJSONObject(l));
                                    duplicateRules.add(localRecurrances.getJSONObject(l).getLong("dtstart"));
                                    Log.d("CalendarSyncService", "CREATE PARTIAL recurr " + localRecurrances.getJSONObject(l));
                                    JSONArray partialRecurrances = eventDb.getInstances(localRecurrances.getJSONObject(l).getLong("_id"));
                                    if(partialRecurrances.length() > 0 ) {
                                        for (int p = 0; p < partialRecurrances.length(); p++) {
                                            JSONObject partRecurr = partialRecurrances.getJSONObject(p);
                                            if(partRecurr.getLong("begin") != partRecurr.getLong("originalInstanceTime") ) {
                                                duplicateRules.add(partRecurr.getLong("originalInstanceTime"));
                                            }
                                        }
                                    }
                                }
                                dirty = true;
                            }
                            if(!localRecurrances.getJSONObject(l).isNull("eventStatus")) {
                                if(localRecurrances.getJSONObject(l).getInt("eventStatus") == 2) {
                                    duplicateRules.add(localRecurrances.getJSONObject(l).getLong("dtstart"));
                                }
                            }
                        }
                        // When at least one exception is dirty, the parent is resent with exdate
                        // set to this run's collected times joined by commas, for example
                        // "1700000000000,1700086400000". This replaces any exdate the row held
                        // before.
                        if(dirty) {
                            if (duplicateRules.size() > 0) {
                                event.put("exdate", FrameworkUtils.join(duplicateRules, ","));
                            }
                            updateList.put(event);
                        }
                    }
                }
            }
        }
    }


    /**
     * Builds the same server JSON as createEventsOnServer, but reuses the row's existing
     * "sync_data2" as the event ID so the server edits that event. Title has no fallback here, so
     * a missing title throws and aborts the run. After the edit, the fresh etag is read back and
     * saved so the next run sees the row as clean and current.
     */
    private void updateEventsOnServer(JSONArray eventsToUpdate) throws IOException, JSONException {
        Log.d("CalendarSyncService", "updateEventOnServer beginning");
        for (int i = 0; i < eventsToUpdate.length(); i++) {

            JSONObject event = eventsToUpdate.getJSONObject(i);
            JSONObject eventObject = new JSONObject();
            if (!event.isNull("exdate")) {
                event.getString("exdate");
            }
            eventObject.put("calendarID", event.getString("sync_data3"));
            eventObject.put("eventID", event.getString("sync_data2"));
            eventObject.put("summary", event.getString("title"));
            eventObject.put("location", event.getString("eventLocation"));
            eventObject.put("description", !event.isNull("description") ? event.getString("description") : "");
            eventObject.put("dtstart", event.getLong("dtstart"));
            eventObject.put("dtend", !event.isNull("dtend") ? event.getLong("dtend") : null);
            eventObject.put("duration", !event.isNull("duration") ? event.getString("duration") : null);
            eventObject.put("allDay", event.getInt("allDay")==1?true:false);
            eventObject.put("rrule", !event.isNull("rrule") ? "RRULE:" + event.getString("rrule") : null);
            eventObject.put("dtstartTimezone", event.getString("eventTimezone"));
            eventObject.put("dtendTimezone", !event.isNull("eventEndTimezone") ? event.getString("eventEndTimezone") : null);
            eventObject.put("exdate", !event.isNull("exdate") ? event.getString("exdate") : null);
            eventObject.put("dtupd", !event.isNull("secTimeStamp") ? event.getLong("secTimeStamp") : 0L);

            if(eventObject.isNull("dtend") && !eventObject.isNull("duration")) {
                String duration = eventObject.getString("duration");
                if(duration.endsWith("S")) {
                    duration = duration.replace("PT", "")
                            .replace("P", "")
                            .replace("S", "");
                    long millis = Long.parseLong(duration) * (1000);
                    millis += eventObject.getLong("dtstart");
                    eventObject.put("dtend", millis);

                } else if(duration.endsWith("D")) {
                    duration = duration.replace("P", "")
                            .replace("D", "");
                    long millis = Long.parseLong(duration) * (24*60*60*1000);
                    millis += eventObject.getLong("dtstart");
                    eventObject.put("dtend", millis);
                }
                eventObject.remove("duration");
            }

            if(eventObject.getBoolean("allDay")) {
                if (eventObject.getLong("dtstart") < eventObject.getLong("dtend")) {
                    eventObject.put("dtend", eventObject.getLong("dtend") - 24*60*60*1000);
                }
            }

            JSONArray localAlarms = event.has("alarms") ? event.getJSONArray("alarms") : null;
            JSONArray attendee = event.has("attendee") ? event.getJSONArray("attendee") : null;

            JSONArray alarms = buildAlarms(localAlarms);
            JSONArray attendees = buildAttendees(attendee);

            eventObject.put("alarms", alarms);
            eventObject.put("attendee", attendees);

            JSONObject eventJson = new JSONObject();
            eventJson.put("events", new JSONArray());
            eventJson.getJSONArray("events").put(eventObject);
            caldavClient.editEvent(account.name, accountManager.getPassword(account), eventJson);
            Log.d("CalendarSyncService", "UPDATE SYNC INFO : " + event.toString());
            event.put("sync_data1", (caldavClient.listEventSchedule(account.name, accountManager.getPassword(account), eventObject.getString("calendarID"), eventObject.getString("eventID")).getJSONObject(0).getLong("etag")));
            event.put("sync_data2", eventObject.getString("eventID"));
            Log.d("CalendarSyncService", "updateSyncInfo BEGINNIG");
            Log.d("CalendarSyncService", event.toString());
            eventDb.updateSyncInfo(account, event);
        }
        Log.d("CalendarSyncService", "updateEventOnServer destroyed");
    }

    /**
     * Walks the local rows. A row with an rrule is also noted as recurring. A row without a server
     * ID is new and goes to createList unless it is marked deleted. A row with a server ID is
     * indexed by that ID; if it is dirty, it goes to updateList, or to deleteList and out of the
     * index when it is also marked deleted. "dirty" and "deleted" are compared as the strings "0"
     * and "1".
     */
    private void classifyLocalChanges(JSONArray remote, JSONArray local) throws JSONException {
        Log.d("CalendarSyncService", "UPSYNC BEGINNING");
        for (int i = 0; i < local.length(); i++) {
            JSONObject event = local.getJSONObject(i);
            if(!event.isNull("rrule") ) {
                recurringEvents.put(event);
            }
            // Every local row must carry an "attendee" array; getJSONArray throws otherwise and
            // the run ends in the generic catch.
            JSONArray exc = event.getJSONArray("attendee");
            if (event.get("sync_data2") == null || event.get("sync_data2").equals("")) {
                if (event.get("deleted").equals("0")) {
                    createList.put(event);
                }
            }
            else {
                localEventsBySyncId.put(event.get("sync_data2").toString(), event);
                JSONArray temp = new JSONArray();
                boolean found = false;
                for (int j = 0; j < remote.length(); j++) {
                    if(found) break;
                    JSONArray eventsForCalendar = remote.getJSONArray(j);
                    for (int k = 0; k < eventsForCalendar.length(); k++) {
                        JSONObject remoteEvent = eventsForCalendar.getJSONObject(k);
                        if (remoteEvent.get("eventID").equals(event.get("sync_data2"))) {
                            found = true;
                            break;
                        }
                    }
                }
                if (event.get("dirty") != null && event.get("dirty").equals("1")) {
                    if(!event.get("deleted").equals("1")) {
                        updateList.put(event);
                    } else {
                        deleteList.put(event);
                        localEventsBySyncId.remove(event.getString("sync_data2"));
                    }
                }
            }
        }
        Log.d("CalendarSyncService", "UPSYNC DESTROYED");
    }

    /** False when the run failed on something other than a refused password, so it is retried. */
    public boolean sync(int iDaysPast) {
        boolean synced = true;
        context.sendBroadcast(new Intent("com.cyvotec.naongw.broadcast.CALDAV_START_SYNC"));
        SyncPreferences.getInstance(context).putBoolean("syncServerCaldavSyncStatus",true);
        String user = account.name;
        String password = accountManager.getPassword(account);

        // Every per-run collection is replaced so nothing from an earlier call on the same
        // instance is pushed or applied again.
        createList = new JSONArray();
        deleteList = new JSONArray();
        updateList = new JSONArray();
        localEventsBySyncId = new HashMap<String, JSONObject>();
        localEventsById = new HashMap<String, JSONObject>();
        serverEventIds = new ArrayList<String>();

        createEvents = new JSONArray();
        updateEvents = new JSONArray();
        deleteEvents = new JSONArray();

        recurringEvents = new JSONArray();


        try {
            serverCalendars = caldavClient.listCalendars(user, password);
            localCalendars = eventDb.getCalendars(account);
            // Rebuilt on each run so a calendar that left the server is not still found in the
            // lookup.
            localCalendarsById = new HashMap<String, JSONObject>();
            serverCalendarsById = new HashMap<String, JSONObject>();
            for (int j = 0; j < serverCalendars.length(); j++) {
                JSONObject t = serverCalendars.getJSONObject(j);
                serverCalendarsById.put(t.getString("calendarID"), t);
            }
            for (int j = 0; j < localCalendars.length(); j++) {
                JSONObject t = localCalendars.getJSONObject(j);
                localCalendarsById.put(t.getString("cal_sync1"), t);
            }
            syncCalendars();
            Log.d("CalendarSyncService", serverCalendars.toString());

            // The window starts at local midnight today minus iDaysPast days and ends exactly one
            // year from now. For example, iDaysPast 30 on the 31st at 15:00 gives the 1st at 00:00
            // through the 31st at 15:00 next year.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            calendar.add(Calendar.DAY_OF_MONTH, -iDaysPast);
            long startTime = calendar.getTimeInMillis();

            calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, 1);
            long endTime = calendar.getTimeInMillis();


            Log.d("CalendarSyncService","startTime: "+new Date(startTime).toString());
            Log.d("CalendarSyncService","endTime: "+new Date(endTime).toString());

            JSONArray serverEvents = fetchServerEvents(user, password, startTime, endTime);
            JSONArray localEvents = eventDb.getEvents(account, startTime, endTime);
            for(int i = 0; i < localEvents.length(); i++){
                JSONObject event = localEvents.getJSONObject(i);
                // Keyed by the server event ID, so two rows sharing a "sync_data2" value leave
                // only the later one.
                localEventsById.put(event.getString("sync_data2"), event);
            }
            calendar.setTimeInMillis(System.currentTimeMillis());

            // Order matters: classifyLocalChanges fills localEventsBySyncId, deleteList and
            // recurringEvents, and the next two calls read them.
            classifyLocalChanges(serverEvents, localEvents);
            classifyServerEvents(serverEvents);
            handleRecurringExceptions(serverEvents);

            Log.d("CalendarSyncService", "remoteCreateList: "+createList.toString());
            Log.d("CalendarSyncService", "remoteUpdateList: "+updateList.toString());
            Log.d("CalendarSyncService", "remoteDeleteList: "+deleteList.toString());

            Log.d("CalendarSyncService", "createEvent: "+createEvents.toString());
            Log.d("CalendarSyncService", "updateEvent: "+updateEvents.toString());
            Log.d("CalendarSyncService", "deleteEvent: "+deleteEvents.toString());

            // Server changes go out before local writes, so a server failure aborts the run before
            // the local store takes any downloaded change.
            createEventsOnServer(createList);

            updateEventsOnServer(updateList);

            deleteEventsOnServer(deleteList);

            // Downloaded changes are applied only after all three server pushes succeed; local
            // deletes use the row "_id" from the local snapshot.
            eventDb.insertEvents(account, createEvents);
            eventDb.updateEvents(account, updateEvents);
            Account eventAccount = account;
            JSONArray eventsToDelete = deleteEvents;
            for(int i = 0; i < eventsToDelete.length(); i++) {
                JSONObject event = eventsToDelete.getJSONObject(i);
                eventDb.deleteEvent(eventAccount, event.getString("_id"));
            }

            // Sent on success and on generic failure, but not on the authorization path.
            context.sendBroadcast(new Intent("com.cyvotec.naongw.broadcast.CALDAV_END_SYNC"));

        } catch (UnauthorizedException e) {
            context.sendBroadcast(new Intent("com.cyvotec.naongw.broadcast.SYNC_AUTH_ERROR"));
            PushNotifier.getInstance(context).notifySyncError();
        } catch (Exception e) {
            e.printStackTrace();
            synced = false;
            context.sendBroadcast(new Intent("com.cyvotec.naongw.broadcast.CALDAV_END_SYNC"));
        }
        // Reached on every path, because both catch blocks swallow their exceptions, so the
        // running flag is always cleared.
        SyncPreferences.getInstance(context).putBoolean("syncServerCaldavSyncStatus",false);
        return synced;
    }

}
