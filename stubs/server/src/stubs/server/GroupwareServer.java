// Stand-in for the groupware server that can't be had here. It serves the openapi, push, file and
// page endpoints the app calls, in the shapes the app writes and parses, from a data file
// (data/groupware.json) loaded fresh on each start; all state then lives in memory.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GroupwareServer {
    static final String OPENAPI = "/ekp/service/openapi/";
    static final String UPLOAD = "/ekp/service/file/moblAppsUpload";
    static final String DOWNLOAD = "/ekp/service/file/moblAppsDownload";
    static final String PHOTO = "/ekp/service/file/adrPhoto/";
    static final String LOGO = "/ekp/mobileImage/";
    static final String CHANGE_PASSWORD = "/ekp/moblview/openapi/IF_HAPP_010_changePassword";
    static final String SECU_CERT = "/ekp/moblview/secucert/secuCertAuth";
    private static final Set<String> APP_CODES = Set.of("AGWMOBL", "IGWMOBL", "AGWMSGR", "IGWMSGR", "AGWSCNR", "IGWSCNR");
    private static final Set<String> SCREEN_SIZES = Set.of("SD", "HD", "FHD", "QHD");
    private static final DateTimeFormatter YMD = DateTimeFormatter.BASIC_ISO_DATE;

    /** A logged-in client. Users who need a second factor start unverified. */
    static final class Session {
        final String id, accessToken;
        String certifyToken;
        final JsonObject user, post;
        boolean verified;
        String secondFactorCode;

        Session(String id, String accessToken, String certifyToken, JsonObject user, JsonObject post, boolean verified) {
            this.id = id;
            this.accessToken = accessToken;
            this.certifyToken = certifyToken;
            this.user = user;
            this.post = post;
            this.verified = verified;
        }
    }

    public record StoredFile(String id, String name, String type, byte[] data, String owner, String module, String folder) {}

    private final HttpServer http;
    private final com.sun.net.httpserver.HttpContext root;
    private HttpServer defaultPort;
    private final ExecutorService pool;
    private final Path dataDir;
    final JsonObject data;
    final Map<String, Session> sessions = new HashMap<>();
    /** Push registrations keyed by empId|fcmToken|appKindCd. */
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    final Map<String, StoredFile> files = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long etagSeq;
    private boolean maintenance;
    private final Pages pages = new Pages(this);
    /** The FIDO service (Fido.java); tests reach its state through it. */
    public final Fido fido = new Fido(this);

    private GroupwareServer(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        data = JsonParser.parseString(Files.readString(dataDir.resolve("groupware.json"))).getAsJsonObject();
        for (JsonElement u : data.getAsJsonArray("users")) {
            for (JsonElement c : arr(u.getAsJsonObject(), "calendars")) {
                for (JsonElement e : arr(c.getAsJsonObject(), "events")) {
                    etagSeq = Math.max(etagSeq, e.getAsJsonObject().get("etag").getAsLong());
                }
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "groupware-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        root = http.createContext("/", ex -> {
            try {
                Exchange r = new Exchange(ex);
                synchronized (this) {
                    route(r);
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    ex.sendResponseHeaders(500, -1);
                } catch (IOException ignored) {
                    // headers were already sent
                }
            } finally {
                ex.close();
            }
        });
        http.start();
    }

    /** Starts a server on 127.0.0.1 (port 0 picks a free port) with a fresh copy of dataDir/groupware.json. */
    public static GroupwareServer start(int port, Path dataDir) throws IOException {
        return new GroupwareServer(port, dataDir);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The host:port to put in the app's gwDomain setting (plain http). */
    public String domain() {
        return "localhost:" + port();
    }

    /**
     * Listens also on port 80 of a free loopback address (127.x.y.z), where a URL that names no
     * port reaches it, as the sync account's does (the tests run as root); answers that address.
     */
    public synchronized String listenOnDefaultPort() throws IOException {
        for (int tries = 0; defaultPort == null; tries++) {
            String host = "127." + (1 + random.nextInt(250)) + "." + random.nextInt(256) + "." + (1 + random.nextInt(250));
            try {
                defaultPort = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), 80), 0);
                defaultPort.setExecutor(pool);
                defaultPort.createContext("/", root.getHandler());
                defaultPort.start();
            } catch (java.net.BindException e) {
                if (tries > 20) throw e;
            }
        }
        return defaultPort.getAddress().getAddress().getHostAddress();
    }

    public void stop() {
        if (defaultPort != null) defaultPort.stop(0);
        http.stop(0);
        pool.shutdownNow();
    }

    // ---------------------------------------------------------------- accessors for tests

    /** The push registration of one device, or null. */
    public synchronized JsonObject pushRegistration(String empId, String fcmToken) {
        JsonObject d = devices.get(empId + "|" + fcmToken + "|02");
        return d == null ? null : d.deepCopy();
    }

    public synchronized JsonArray contacts(String userId) {
        return addressBook(user(userId)).getAsJsonArray("contacts").deepCopy();
    }

    public synchronized JsonArray events(String userId, String calendarID) {
        JsonObject cal = calendar(user(userId), calendarID);
        return cal == null ? new JsonArray() : arr(cal, "events").deepCopy();
    }

    /** A change made on the groupware side (as its web pages would), through the same code as IF_ADR_002. */
    public synchronized boolean editContact(String userId, JsonObject contact) {
        return Sync.editContact(addressBook(user(userId)), contact.deepCopy());
    }

    /** A change made on the groupware side, through the same code as IF_SCD_005. */
    public synchronized boolean editEvent(String userId, JsonObject event) {
        return Sync.editEvent(this, user(userId), event.deepCopy());
    }

    /** The groupware down for maintenance: its openapi answers 503 until it is back. */
    public synchronized void setMaintenance(boolean on) {
        maintenance = on;
    }

    /** A contact deleted on the groupware side, through the same code as IF_ADR_003. */
    public synchronized boolean deleteContact(String userId, String vcardID) {
        return Sync.deleteContact(addressBook(user(userId)), vcardID);
    }

    /** A calendar the groupware drops (with its events). */
    public synchronized boolean deleteCalendar(String userId, String calendarID) {
        return arr(user(userId), "calendars").remove(calendar(user(userId), calendarID));
    }

    public synchronized int sessionCount(String userId) {
        return (int) sessions.values().stream().filter(s -> str(s.user, "userId").equals(userId)).count();
    }

    /** The code the second-factor page last issued to this user (the server would mail it). */
    public synchronized String secondFactorCode(String userId) {
        return sessions.values().stream().filter(s -> str(s.user, "userId").equals(userId) && s.secondFactorCode != null)
                .map(s -> s.secondFactorCode).findFirst().orElse(null);
    }

    public synchronized void addHoliday(String cmpId, String yyyyMMdd, String name) {
        JsonObject h = new JsonObject();
        h.addProperty("date", yyyyMMdd);
        h.addProperty("name", name);
        company(cmpId).getAsJsonArray("holidays").add(h);
    }

    /** The administrator changes which push modules (bit mask: 1 mail, 2 note, 4 bio) the company uses. */
    public synchronized void setModuleKind(String cmpId, int moduleKind) {
        company(cmpId).addProperty("moduleKind", moduleKind);
    }

    /** What the upload endpoint stored, by file id: name, type, bytes, owner, module and folder. */
    public synchronized StoredFile uploadedFile(String fileId) {
        return files.get(fileId);
    }

    /** A file the user's groupware already holds (as if uploaded from a PC); returns its id. */
    public synchronized String addFile(String owner, String name, String type, byte[] bytes) {
        String id = "F" + token(8);
        files.put(id, new StoredFile(id, name, type, bytes, owner, "", ""));
        return id;
    }

    /** The administrator resets the user's password: the next login answers code 04. */
    public synchronized void resetPassword(String userId) {
        user(userId).addProperty("pwInitYn", "Y");
    }

    /** The server drops the user's sessions, as its session timeout does. */
    public synchronized void expireSessions(String userId) {
        sessions.values().removeIf(s -> str(s.user, "userId").equals(userId));
    }

    // ---------------------------------------------------------------- routing

    private void route(Exchange r) throws IOException {
        String p = r.path;
        if (p.startsWith(OPENAPI)) {
            openapi(r, p.substring(OPENAPI.length()));
        } else if (p.equals(UPLOAD)) {
            pages.upload(r);
        } else if (p.equals(DOWNLOAD)) {
            pages.download(r);
        } else if (p.startsWith(PHOTO)) {
            StoredFile f = files.get(p.substring(PHOTO.length()));
            if (f == null) r.send(404, "text/plain", new byte[0]);
            else r.send(200, f.type(), f.data());
        } else if (p.startsWith(LOGO)) {
            Path root = dataDir.resolve("logo").toAbsolutePath().normalize();
            Path file = root.resolve(p.substring(LOGO.length())).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) r.send(200, "image/png", Files.readAllBytes(file));
            else r.send(404, "text/plain", new byte[0]);
        } else if (p.equals(CHANGE_PASSWORD)) {
            pages.changePassword(r);
        } else if (p.equals(SECU_CERT)) {
            pages.secondFactor(r);
        } else if (p.startsWith("/ekp/moblmain/") || p.startsWith("/ekp/moblview/") || p.startsWith("/html/")) {
            pages.page(r);
        } else {
            r.send(404, "text/plain", new byte[0]);
        }
    }

    private void openapi(Exchange r, String name) throws IOException {
        if (maintenance) {
            r.text(503, "text/plain", "Under maintenance");
            return;
        }
        switch (name) {
            case "IF_HAPP_007_getLangList" -> {
                JsonObject ans = result("result", "00", "");
                ans.add("lang", data.getAsJsonArray("languages").deepCopy());
                r.json(ans);
            }
            case "IF_HAPP_005_mobileAdditionalCheck" -> r.json(companyList(r));
            case "IF_HAPP_000_mobileAppsLogin" -> r.json(login(r));
            case "IF_GWER_signLogOn" -> r.json(signLogOn(r));
            case "IF_HAPP_003_mobileAppsLogout" -> {
                Session s = session(r);
                if (s != null) sessions.remove(s.id);
                r.json(result("result", "00", ""));
            }
            case "IF_GWER_020_checkSecuCertConfig" -> r.json(secuCertConfig(r));
            case "IF_HAPP_009_getAppLogo" -> r.json(appLogo(r));
            case "IF_HAPP_016_getHolidayInfoList" -> r.json(holiday(r));
            case "IF_MPUSH_getPushSettingInfo", "IF_MPUSH_login", "IF_MPUSH_logout", "IF_MPUSH_setMoblNotiInfo" -> r.json(push(r, name));
            default -> {
                if (name.startsWith("IF_SCD_") || name.startsWith("IF_ADR_")) Sync.handle(this, r, name);
                else if (name.startsWith("IF_HAPP_FIDO_")) fido.handle(r, name);
                else r.send(404, "text/plain", new byte[0]);
            }
        }
    }

    // ---------------------------------------------------------------- login flow

    private JsonObject companyList(Exchange r) {
        if (!APP_CODES.contains(r.param("appCode"))) return result("result", "-13", "Unknown application code");
        JsonObject user = user(b64(r.param("id")));
        if (user == null) return result("result", "02", "Not a groupware user");
        JsonObject ans = result("result", "00", "");
        JsonObject firstCompany = company(cmpIdOf(arr(user, "posts").get(0).getAsJsonObject()));
        ans.addProperty("deviceCertYN", "N");
        ans.addProperty("autoLoginYN", str(firstCompany, "autoLoginYN"));
        ans.addProperty("naonCallUseYn", "N");
        ans.addProperty("kisaIssue", "N");
        JsonArray depts = new JsonArray();
        for (JsonElement e : arr(user, "posts")) {
            JsonObject post = e.getAsJsonObject();
            JsonObject dept = department(str(post, "deptId"));
            JsonObject cmp = company(str(dept, "cmpId"));
            JsonObject d = new JsonObject();
            d.addProperty("cmpId", str(cmp, "cmpId"));
            d.addProperty("cmpName", str(cmp, "cmpName"));
            d.addProperty("deptId", str(dept, "deptId"));
            d.addProperty("deptName", str(dept, "deptName"));
            d.addProperty("userId", str(user, "userId"));
            d.addProperty("empId", str(post, "empId"));
            d.addProperty("empName", str(user, "empName"));
            // The third '|' field is the groupware domain the app then talks to for this post.
            d.addProperty("additionValue", str(cmp, "cmpId") + "|" + str(dept, "deptId") + "|" + r.host);
            d.addProperty("additionText", str(cmp, "cmpName") + " / " + str(dept, "deptName"));
            for (String flag : new String[] {"fidoAuthYN", "userAuthYN", "bioCertRegRequiredYN", "meCertRequiredYN", "psnEmailCertUseYN"}) {
                // The post's setting, else the user's, else the company's.
                d.addProperty(flag, post.has(flag) ? str(post, flag) : user.has(flag) ? str(user, flag) : cmp.has(flag) ? str(cmp, flag) : "N");
            }
            d.addProperty("bassDeptYn", str(post, "bassDeptYn"));
            d.addProperty("bassAfftlsYn", str(post, "bassAfftlsYn"));
            depts.add(d);
        }
        ans.add("dept", depts);
        return ans;
    }

    private JsonObject login(Exchange r) {
        if (!APP_CODES.contains(r.param("appCode"))) return result("result", "-13", "Unknown application code");
        JsonObject user = user(r.param("id"));
        boolean fidoLogin = !r.param("fidoAuthJWT").isEmpty();
        if (user == null || !(fidoLogin ? fido.tokenLogin(r, user) : passwordMatches(user, r.param("password")))) {
            return result("result", "-14", "The ID or password is incorrect.");
        }
        if ("N".equals(str(user, "groupwareUseYn"))) return result("result", "02", "Not a groupware user");
        String deptId = r.param("loginDeptId").isEmpty() ? r.param("deptId") : r.param("loginDeptId");
        JsonObject post = post(user, deptId);
        if (post == null) return result("result", "01", "The department " + deptId + " is not assigned to this user.");
        if ("Y".equals(str(user, "pwInitYn"))) return result("result", "04", "Your password was reset. Please change it.");
        String expires = str(user, "pwExpireDate");
        if (!expires.isEmpty() && expires.compareTo(LocalDate.now().format(YMD)) < 0) {
            return result("result", "03", "Your password has expired. Please change it.");
        }
        Session s = new Session(token(16), token(24), token(24), user, post, !"Y".equals(str(user, "secuCertUseYn")));
        sessions.put(s.id, s);
        return loginAnswer(r, s);
    }

    /** Token login with a certifyToken a login handed out; the token is used up. */
    private JsonObject signLogOn(Exchange r) {
        JsonObject body = r.bodyJson();
        String token = body == null ? "" : str(body, "certifyToken");
        Session old = sessions.values().stream().filter(s -> !token.isEmpty() && token.equals(s.certifyToken)).findFirst().orElse(null);
        if (old == null) return result("result", "-14", "Invalid certify token");
        old.certifyToken = null;
        Session s = new Session(token(16), token(24), token(24), old.user, old.post, old.verified);
        sessions.put(s.id, s);
        return loginAnswer(r, s);
    }

    private JsonObject loginAnswer(Exchange r, Session s) {
        r.addHeader("Set-Cookie", "JSESSIONID=" + s.id + "; Path=/");
        r.addHeader("Set-Cookie", "accessToken=" + s.accessToken + "; Path=/");
        JsonObject cmp = company(cmpIdOf(s.post));
        JsonObject d = new JsonObject();
        d.addProperty("mobileDomain", r.host);
        d.addProperty("mobileMailDomain", r.host);
        d.addProperty("empId", str(s.post, "empId"));
        d.addProperty("empName", str(s.user, "empName"));
        d.addProperty("msgUseYN", str(cmp, "msgUseYN"));
        d.addProperty("gwVer", str(data, "gwVer"));
        d.addProperty("pushMode", "FCM");
        d.add("gwUrl", data.getAsJsonObject("gwUrl").deepCopy());
        JsonObject call = new JsonObject();
        call.addProperty("incommingCallListVersion", "0");
        call.addProperty("incommingCallDisplayYN", "N");
        d.add("incommingCall", call);
        d.add("secuCert", secuCert(s.user));
        d.addProperty("certifyToken", s.certifyToken);
        JsonObject ans = result("result", "00", "");
        ans.add("data", d);
        return ans;
    }

    private JsonObject secuCert(JsonObject user) {
        boolean use = "Y".equals(str(user, "secuCertUseYn"));
        JsonObject o = new JsonObject();
        o.addProperty("isSecuCertUseYn", use ? "Y" : "N");
        o.addProperty("secuCertURL", use ? SECU_CERT : "");
        return o;
    }

    private JsonObject secuCertConfig(Exchange r) {
        JsonObject user = user(r.param("userId"));
        if (user == null || post(user, r.param("deptId")) == null) return result("resultCode", "01", "Unknown user or department");
        String ip = r.ex.getRemoteAddress().getAddress().getHostAddress();
        boolean blocked = false;
        if (user.has("allowedIpPrefixes")) {
            blocked = true;
            for (JsonElement prefix : user.getAsJsonArray("allowedIpPrefixes")) {
                if (ip.startsWith(prefix.getAsString())) blocked = false;
            }
        }
        JsonObject ans = result("resultCode", "00", blocked ? "Access from " + ip + " is not allowed for this account." : "");
        ans.addProperty("isGwIpBlocking", blocked ? "Y" : "N");
        JsonObject cert = secuCert(user);
        ans.addProperty("isSecuCertUseYn", str(cert, "isSecuCertUseYn"));
        ans.addProperty("secuCertURL", str(cert, "secuCertURL"));
        return ans;
    }

    private JsonObject appLogo(Exchange r) {
        String cmpId = r.param("cmpId"), empId = r.param("empId"), size = r.param("screenSize");
        if (!APP_CODES.contains(r.param("appCode")) || !SCREEN_SIZES.contains(size)) return result("result", "01", "Invalid request");
        if (!cmpId.isEmpty() && company(cmpId) == null || !empId.isEmpty() && !cmpId.equals(cmpIdOf(postByEmpId(empId)))) {
            return result("result", "01", "Unknown company or employee");
        }
        JsonObject logos = data.getAsJsonObject("logos");
        JsonObject ans = result("result", "00", "");
        ans.add("colors", logos.getAsJsonArray("colors").deepCopy());
        JsonArray images = new JsonArray();
        for (JsonElement e : logos.getAsJsonArray("images")) {
            String file = str(e.getAsJsonObject(), "file");
            Path path = dataDir.resolve("logo").resolve(size).resolve(file);
            if (!Files.isRegularFile(path)) continue;
            JsonObject img = new JsonObject();
            img.addProperty("useCode", str(e.getAsJsonObject(), "useCode"));
            img.addProperty("url", "http://" + r.host + LOGO + size + "/" + file);
            img.addProperty("screenSize", size);
            img.addProperty("hash", headHash(path));
            images.add(img);
        }
        ans.add("images", images);
        return ans;
    }

    /** SHA-1 of the first 2048 bytes, lower-case hex: what the app compares its cached logo with. */
    private static String headHash(Path file) {
        try {
            byte[] bytes = Files.readAllBytes(file);
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            sha.update(bytes, 0, Math.min(bytes.length, 2048));
            return HexFormat.of().formatHex(sha.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** resultCode "0" when reqDt is a holiday of the employee's company, "01" when it is a working day. */
    private JsonObject holiday(Exchange r) {
        String cmpId = b64(r.param("cmpId")), empId = b64(r.param("empId")), day = r.param("reqDt");
        JsonObject cmp = company(cmpId);
        JsonObject post = postByEmpId(empId);
        try {
            LocalDate.parse(day, YMD);
        } catch (RuntimeException e) {
            return result("resultCode", "-1", "Invalid date " + day);
        }
        if (cmp == null || post == null || !cmpId.equals(cmpIdOf(post))) {
            return result("resultCode", "-1", "Unknown company or employee");
        }
        for (JsonElement h : cmp.getAsJsonArray("holidays")) {
            if (day.equals(str(h.getAsJsonObject(), "date"))) {
                JsonObject ans = result("resultCode", "0", "");
                ans.addProperty("holidayName", str(h.getAsJsonObject(), "name"));
                return ans;
            }
        }
        return result("resultCode", "01", "");
    }

    // ---------------------------------------------------------------- push

    private JsonObject push(Exchange r, String name) {
        String empId = r.param("empId"), token = r.param("fcmToken"), kind = r.param("appKindCd");
        JsonObject post = postByEmpId(empId);
        boolean platformOk = name.equals("IF_MPUSH_logout") || Set.of("A", "I").contains(r.param("platformTypCd"));
        JsonObject ans = result("resultCode", "-1", "Invalid push request");
        ans.addProperty("serverErrMsg", "");
        ans.addProperty("gwVer", str(data, "gwVer"));
        ans.addProperty("mPushVer", str(data, "pushVer"));
        if (post == null || token.isEmpty() || !Set.of("01", "02").contains(kind) || !platformOk) return ans;
        int moduleKind = company(cmpIdOf(post)).get("moduleKind").getAsInt();
        String key = empId + "|" + token + "|" + kind;
        JsonObject dev = devices.get(key);
        switch (name) {
            case "IF_MPUSH_getPushSettingInfo" -> {
                ans.addProperty("resultCode", dev == null ? "2" : "1");
                ans.addProperty("resultMsg", dev == null ? "Device not registered" : "");
                ans.addProperty("noticeKind", dev == null ? moduleKind : dev.get("noticeKind").getAsInt());
                ans.addProperty("moduleKind", moduleKind);
                ans.addProperty("deviceStatus", dev == null ? "USE" : str(dev, "deviceStatus"));
            }
            case "IF_MPUSH_logout" -> {
                devices.remove(key);
                ans.addProperty("resultCode", "1");
                ans.addProperty("resultMsg", "");
            }
            default -> { // IF_MPUSH_login, IF_MPUSH_setMoblNotiInfo
                String status = r.param("deviceStatus");
                int notice;
                try {
                    notice = Integer.parseInt(r.param("noticeKind"));
                } catch (NumberFormatException e) {
                    return ans;
                }
                if (!status.equals("USE") && !status.equals("STOP") || notice < 0) return ans;
                if (name.equals("IF_MPUSH_login")) {
                    // A token belongs to one device: a new login on it replaces the previous user's registration.
                    devices.keySet().removeIf(k -> k.endsWith("|" + token + "|" + kind));
                }
                if (dev == null || name.equals("IF_MPUSH_login")) dev = new JsonObject();
                dev.addProperty("empId", empId);
                dev.addProperty("fcmToken", token);
                dev.addProperty("appKindCd", kind);
                for (String k : new String[] {"platformTypCd", "platformVer", "modelName", "lang"}) dev.addProperty(k, r.param(k));
                dev.addProperty("noticeKind", notice & moduleKind);
                dev.addProperty("deviceStatus", status);
                devices.put(key, dev);
                ans.addProperty("resultCode", "1");
                ans.addProperty("resultMsg", "");
            }
        }
        return ans;
    }

    // ---------------------------------------------------------------- data helpers

    Session session(Exchange r) {
        Session s = sessions.get(r.cookies.getOrDefault("JSESSIONID", ""));
        if (s != null) return s;
        String token = r.cookies.getOrDefault("accessToken", "");
        return sessions.values().stream().filter(x -> x.accessToken.equals(token)).findFirst().orElse(null);
    }

    JsonObject user(String userId) {
        return find("users", "userId", userId);
    }

    JsonObject company(String cmpId) {
        return find("companies", "cmpId", cmpId);
    }

    JsonObject department(String deptId) {
        return find("departments", "deptId", deptId);
    }

    /** The company of the post's department. */
    String cmpIdOf(JsonObject post) {
        return str(department(str(post, "deptId")), "cmpId");
    }

    private JsonObject find(String list, String key, String value) {
        return find(data.getAsJsonArray(list), key, value);
    }

    /** The first object of the array whose key holds value, or null. */
    static JsonObject find(JsonArray list, String key, String value) {
        for (JsonElement e : list) {
            if (str(e.getAsJsonObject(), key).equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    /** The user's post in deptId, or the primary post when deptId is empty. */
    static JsonObject post(JsonObject user, String deptId) {
        for (JsonElement e : arr(user, "posts")) {
            JsonObject p = e.getAsJsonObject();
            if (deptId.isEmpty() ? "Y".equals(str(p, "bassDeptYn")) : deptId.equals(str(p, "deptId"))) return p;
        }
        return null;
    }

    JsonObject postByEmpId(String empId) {
        for (JsonElement u : data.getAsJsonArray("users")) {
            for (JsonElement p : arr(u.getAsJsonObject(), "posts")) {
                if (!empId.isEmpty() && str(p.getAsJsonObject(), "empId").equals(empId)) return p.getAsJsonObject();
            }
        }
        return null;
    }

    JsonObject addressBook(JsonObject user) {
        if (!user.has("addressBook")) {
            JsonObject book = new JsonObject();
            book.addProperty("adbID", "ADB-" + str(user, "userId"));
            book.add("contacts", new JsonArray());
            user.add("addressBook", book);
        }
        return user.getAsJsonObject("addressBook");
    }

    JsonObject calendar(JsonObject user, String calendarID) {
        return find(arr(user, "calendars"), "calendarID", calendarID);
    }

    long nextEtag() {
        return ++etagSeq;
    }

    /**
     * The app sends SHA-256 hex of the typed password, or the typed text itself when it is 30
     * characters or longer; the server keeps SHA-256 hex.
     */
    static boolean passwordMatches(JsonObject user, String sent) {
        String stored = str(user, "password");
        return !sent.isEmpty() && (stored.equalsIgnoreCase(sent) || sent.length() >= 30 && stored.equals(sha256Hex(sent)));
    }

    static String sha256Hex(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Decodes a Base64 parameter; a '+' that arrived unencoded in a query reads as a space. */
    static String b64(String s) {
        try {
            return new String(Base64.getMimeDecoder().decode(s.replace(' ', '+').trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static JsonObject result(String codeKey, String code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty(codeKey, code);
        o.addProperty("resultMsg", msg);
        return o;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static String urlEncode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    public static void main(String[] args) throws IOException {
        int port = 0;
        Path dir = Path.of("stubs/server/data");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--data")) dir = Path.of(args[i + 1]);
        }
        GroupwareServer s = start(port, dir);
        System.out.println("Groupware server stand-in listening on http://" + s.domain() + " (data " + dir.toAbsolutePath() + ")");
    }
}
