// Stand-in for the groupware server that can't be had here: the contact and calendar sync API
// (IF_ADR_*, IF_SCD_*) that api/sync/APIHelper calls, with per-user address books and calendars
// whose sync tokens and etags change with every edit from either side.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import static stubs.server.GroupwareServer.arr;
import static stubs.server.GroupwareServer.find;
import static stubs.server.GroupwareServer.result;
import static stubs.server.GroupwareServer.str;

final class Sync {
    private Sync() {}

    static void handle(GroupwareServer gw, Exchange r, String name) throws IOException {
        JsonObject user = authUser(gw, r.header("Auth"));
        if (user == null) {
            r.text(401, "text/plain", "Unauthorized");
            return;
        }
        if (name.equals("IF_SCD_001_CDVSync_selEmail")) {
            r.text(200, "text/plain", str(user, "email"));
            return;
        }
        if (name.equals("IF_ADR_004_CDVSync_crtFile")) {
            createPhoto(gw, r, user);
            return;
        }
        JsonObject body = r.bodyJson();
        if (body == null) {
            r.json(result("result", "01", "Malformed JSON body"));
            return;
        }
        JsonObject ok = result("result", "00", "");
        JsonObject book = gw.addressBook(user);
        switch (name) {
            case "IF_ADR_001_CDVSync_addAdr" -> {
                ok.addProperty("adbID", str(book, "adbID"));
                r.json(ok);
            }
            case "IF_ADR_001_CDVSync_listAdr" -> {
                if (!str(body, "adbID").equals(str(book, "adbID"))) {
                    r.json(result("result", "01", "Unknown address book"));
                    return;
                }
                JsonArray out = new JsonArray();
                for (JsonElement c : book.getAsJsonArray("contacts")) {
                    JsonObject o = c.getAsJsonObject().deepCopy();
                    for (String key : new String[] {"n", "adr"}) if (!o.has(key)) o.addProperty(key, "");
                    out.add(o);
                }
                r.json(out);
            }
            case "IF_ADR_002_CDVSync_editAdr" -> r.json(editContact(book, body) ? ok : result("result", "01", "Invalid contact"));
            case "IF_ADR_003_CDVSync_delAdr" -> r.json(deleteContact(book, str(body, "vcardID")) ? ok : result("result", "01", "No such contact"));
            case "IF_SCD_001_CDVSync_listCal" -> {
                JsonArray list = new JsonArray();
                for (JsonElement c : arr(user, "calendars")) {
                    JsonObject cal = c.getAsJsonObject().deepCopy();
                    cal.remove("events");
                    list.add(cal);
                }
                ok.add("list", list);
                r.json(ok);
            }
            case "IF_SCD_004_CDVSync_listScd" -> {
                JsonObject cal = gw.calendar(user, str(body, "calendarID"));
                if (cal == null) {
                    r.json(result("result", "01", "No such calendar"));
                    return;
                }
                long start = body.has("startDate") ? body.get("startDate").getAsLong() : Long.MIN_VALUE;
                long end = body.has("endDate") ? body.get("endDate").getAsLong() : Long.MAX_VALUE;
                JsonArray out = new JsonArray();
                for (JsonElement e : arr(cal, "events")) {
                    JsonObject ev = e.getAsJsonObject();
                    long from = ev.has("dtstart") ? ev.get("dtstart").getAsLong() : 0;
                    long to = ev.has("dtend") ? ev.get("dtend").getAsLong() : from;
                    boolean recurring = !str(ev, "rrule").isEmpty();
                    boolean inRange = from <= end && (recurring || to >= start);
                    if (inRange || str(cal, "calendarID").startsWith("ANNY")) out.add(normalized(ev));
                }
                r.json(out);
            }
            case "IF_SCD_005_CDVSync_editScd" -> {
                boolean all = body.has("events") && body.get("events").isJsonArray();
                for (JsonElement e : arr(body, "events")) {
                    all &= e.isJsonObject() && editEvent(gw, user, e.getAsJsonObject());
                }
                r.json(all ? ok : result("result", "01", "Invalid event"));
            }
            case "IF_SCD_006_CDVSync_delScd" -> {
                JsonObject cal = gw.calendar(user, str(body, "calendarID"));
                JsonObject ev = cal == null ? null : event(cal, str(body, "eventID"));
                if (ev == null) {
                    r.json(result("result", "01", "No such event"));
                    return;
                }
                cal.getAsJsonArray("events").remove(ev);
                cal.addProperty("syncToken", cal.get("syncToken").getAsLong() + 1);
                r.json(ok);
            }
            case "IF_SCD_008_CDVSync_listScd_schId" -> {
                JsonObject cal = gw.calendar(user, str(body, "calendarID"));
                JsonObject ev = cal == null ? null : event(cal, str(body, "eventID"));
                JsonArray out = new JsonArray();
                if (ev != null) out.add(normalized(ev));
                r.json(out);
            }
            default -> r.send(404, "text/plain", new byte[0]);
        }
    }

    /**
     * The Auth header is Base64(Base64(Base64("nick|sha256hex(password)|millis"))); nick is the
     * login ID or the part of the account e-mail before '@'.
     */
    static JsonObject authUser(GroupwareServer gw, String auth) {
        try {
            String s = auth;
            for (int i = 0; i < 3; i++) s = new String(Base64.getDecoder().decode(s.trim()), StandardCharsets.UTF_8);
            String[] parts = s.split("\\|");
            if (parts.length != 3) return null;
            Long.parseLong(parts[2]);
            JsonObject user = gw.user(parts[0]);
            if (user == null) {
                for (JsonElement u : gw.data.getAsJsonArray("users")) {
                    if (str(u.getAsJsonObject(), "email").startsWith(parts[0] + "@")) user = u.getAsJsonObject();
                }
            }
            if (user == null || "N".equals(str(user, "groupwareUseYn")) || !str(user, "password").equals(parts[1])) return null;
            return user;
        } catch (IllegalArgumentException e) { // bad Base64 or a timestamp that isn't a number
            return null;
        }
    }

    /** Upserts by vcardID; directory entries (ORG*) are read-only. */
    static boolean editContact(JsonObject book, JsonObject contact) {
        String id = str(contact, "vcardID");
        if (id.isEmpty() || id.startsWith("ORG")) return false;
        contact.addProperty("updatedAt", String.valueOf(System.currentTimeMillis()));
        JsonArray contacts = book.getAsJsonArray("contacts");
        JsonObject old = contact(contacts, id);
        if (old != null) contacts.set(indexOf(contacts, old), contact);
        else contacts.add(contact);
        return true;
    }

    static boolean deleteContact(JsonObject book, String id) {
        JsonArray contacts = book.getAsJsonArray("contacts");
        JsonObject old = contact(contacts, id);
        if (old == null || id.startsWith("ORG")) return false;
        contacts.remove(old);
        for (JsonElement e : contacts) { // drop it from the groups it was in
            JsonObject g = e.getAsJsonObject();
            if (!g.has("group") || !g.get("group").getAsBoolean()) continue;
            List<String> members = new ArrayList<>(Arrays.asList(str(g, "member").split(",")));
            if (members.remove(id)) {
                g.addProperty("member", String.join(",", members));
                g.addProperty("updatedAt", String.valueOf(System.currentTimeMillis()));
            }
        }
        return true;
    }

    /** Upserts by (calendarID, eventID) with a new numeric etag; the calendar's syncToken moves on. */
    static boolean editEvent(GroupwareServer gw, JsonObject user, JsonObject event) {
        JsonObject cal = gw.calendar(user, str(event, "calendarID"));
        String id = str(event, "eventID");
        if (cal == null || id.isEmpty()) return false;
        event.addProperty("etag", gw.nextEtag());
        if (!cal.has("events")) cal.add("events", new JsonArray());
        JsonArray events = cal.getAsJsonArray("events");
        JsonObject old = event(cal, id);
        if (old != null) events.set(indexOf(events, old), event);
        else events.add(event);
        cal.addProperty("syncToken", cal.get("syncToken").getAsLong() + 1);
        return true;
    }

    /** Stores an inline contact photo ("TYPE;base64") and answers "TYPE;url" for it. */
    private static void createPhoto(GroupwareServer gw, Exchange r, JsonObject user) throws IOException {
        String photo = r.param("photo");
        int semi = photo.indexOf(';');
        byte[] bytes;
        try {
            bytes = semi < 1 ? new byte[0] : Base64.getMimeDecoder().decode(photo.substring(semi + 1));
        } catch (IllegalArgumentException e) {
            bytes = new byte[0];
        }
        if (bytes.length == 0) {
            r.text(400, "text/plain", "No photo data");
            return;
        }
        String type = photo.substring(0, semi).toUpperCase(Locale.ROOT);
        String mime = type.equals("JPG") || type.equals("JPEG") ? "image/jpeg" : "image/" + type.toLowerCase(Locale.ROOT);
        String id = "P" + gw.token(8);
        gw.files.put(id, new GroupwareServer.StoredFile(id, id, mime, bytes, str(user, "userId"), "addr", ""));
        r.text(200, "text/plain", type + ";http://" + r.host + GroupwareServer.PHOTO + id);
    }

    private static JsonObject normalized(JsonObject ev) {
        JsonObject o = ev.deepCopy();
        for (String key : new String[] {"summary", "rrule", "calendarID", "eventID"}) if (!o.has(key)) o.addProperty(key, "");
        return o;
    }

    private static JsonObject event(JsonObject cal, String eventID) {
        return find(arr(cal, "events"), "eventID", eventID);
    }

    private static JsonObject contact(JsonArray contacts, String vcardID) {
        return find(contacts, "vcardID", vcardID);
    }

    private static int indexOf(JsonArray a, JsonElement e) {
        for (int i = 0; i < a.size(); i++) if (a.get(i) == e) return i;
        return -1;
    }
}
