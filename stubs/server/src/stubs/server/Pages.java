// Stand-in for the groupware server that can't be had here: the mobile web pages the app opens in
// its web views (plain HTML), the password-change and second-factor pages, and file upload and
// download for those pages.
package stubs.server;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import static stubs.server.GroupwareServer.str;

final class Pages {
    private final GroupwareServer gw;

    Pages(GroupwareServer gw) {
        this.gw = gw;
    }

    /** Multipart upload (file, mode, moduleName, folderId); the answer is the XML the upload screen parses. */
    void upload(Exchange r) throws IOException {
        GroupwareServer.Session s = gw.session(r);
        String code = "00", msg;
        Map<String, Exchange.Part> parts = new HashMap<>();
        for (Exchange.Part p : r.multipart()) parts.put(p.name(), p);
        Exchange.Part file = parts.get("file");
        if (s == null || !s.verified) {
            code = "-1";
            msg = "Your session has expired. Please log in again.";
        } else if (!"mobileAppsUpload".equals(text(parts.get("mode"))) || file == null || file.fileName() == null || file.fileName().isEmpty()) {
            code = "01";
            msg = "No file was received.";
        } else {
            String id = "F" + gw.token(8);
            String type = file.contentType() == null ? "application/octet-stream" : file.contentType();
            String module = text(parts.get("moduleName")), folder = text(parts.get("folderId"));
            gw.files.put(id, new GroupwareServer.StoredFile(id, file.fileName(), type, file.data(), str(s.user, "userId"), module, folder));
            JsonObject info = new JsonObject();
            info.addProperty("fileId", id);
            info.addProperty("fileName", file.fileName());
            info.addProperty("fileSize", file.data().length);
            info.addProperty("fileType", type);
            info.addProperty("moduleName", module);
            info.addProperty("folderId", folder);
            info.addProperty("downloadUrl", downloadUrl(id));
            msg = info.toString();
        }
        r.text(200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><result>" + code
                + "</result><resultMsg>" + esc(msg) + "</resultMsg></response>");
    }

    void download(Exchange r) throws IOException {
        GroupwareServer.Session s = gw.session(r);
        GroupwareServer.StoredFile f = gw.files.get(r.param("fileId"));
        if (s == null || !s.verified) {
            r.text(401, "text/plain", "Session expired");
        } else if (f == null || !f.id().startsWith("F")) {
            r.text(404, "text/plain", "No such file");
        } else {
            r.addHeader("Content-Disposition", "attachment; filename=\"" + GroupwareServer.urlEncode(f.name()) + "\"");
            r.addHeader("DownloadFile-Length", String.valueOf(f.data().length));
            r.send(200, f.type(), f.data());
        }
    }

    /** Opened by the app for result codes 03/04; a form that really changes the stored password. */
    void changePassword(Exchange r) throws IOException {
        String userId = r.param("userId"), cmpId = r.param("cmpId");
        JsonObject user = gw.user(userId);
        boolean known = user != null && GroupwareServer.arr(user, "posts").asList().stream()
                .anyMatch(p -> cmpId.equals(gw.cmpIdOf(p.getAsJsonObject())));
        if (!known) {
            html(r, "Change password", "<p>Unknown user.</p>");
            return;
        }
        String error = "";
        if ("POST".equals(r.method)) {
            String old = r.param("oldPassword"), pw = r.param("newPassword");
            if (!GroupwareServer.sha256Hex(old).equals(str(user, "password"))) error = "The current password is incorrect.";
            else if (pw.isEmpty() || !pw.equals(r.param("confirmPassword"))) error = "The new passwords do not match.";
            else if (pw.equals(old)) error = "The new password must differ from the current one.";
            else {
                user.addProperty("password", GroupwareServer.sha256Hex(pw));
                user.remove("pwExpireDate");
                user.remove("pwInitYn");
                html(r, "Change password", "<p>Your password was changed. Please log in again.</p>"
                        + "<script>if (window.JSInterface) JSInterface.onWindowClose();</script>");
                return;
            }
        }
        html(r, "Change password", "<p class=err>" + esc(error) + "</p><form method=post action=\"" + GroupwareServer.CHANGE_PASSWORD + "\">"
                + "<input type=hidden name=userId value=\"" + esc(userId) + "\"><input type=hidden name=cmpId value=\"" + esc(cmpId) + "\">"
                + "<p>Current password <input type=password name=oldPassword></p><p>New password <input type=password name=newPassword></p>"
                + "<p>Confirm <input type=password name=confirmPassword></p><button type=submit>Change</button></form>");
    }

    /** The second-factor page (secuCertURL): a one-time code, which the server would mail, unlocks the session. */
    void secondFactor(Exchange r) throws IOException {
        GroupwareServer.Session s = gw.session(r);
        if (s == null) {
            sessionExpired(r);
            return;
        }
        String error = "";
        if (!s.verified && "POST".equals(r.method)) {
            if (s.secondFactorCode != null && s.secondFactorCode.equals(r.param("code"))) {
                s.verified = true;
                s.secondFactorCode = null;
            } else {
                error = "The code is incorrect.";
            }
        }
        if (s.verified) {
            String param = "{\"accessToken\":\"" + s.accessToken + "\"}";
            html(r, "Verification", "<p>Verified.</p><script>if (window.JSInterface) JSInterface.excute('M2ndAuth', 'authResult', "
                    + "JSON.stringify(['0', '', '" + param + "']), '');</script>");
            return;
        }
        if (s.secondFactorCode == null) {
            s.secondFactorCode = String.format("%06d", Integer.parseInt(gw.token(3), 16) % 1_000_000);
            System.out.println("[groupware] second-factor code for " + str(s.user, "userId") + " (" + str(s.user, "email") + "): " + s.secondFactorCode);
        }
        html(r, "Verification", "<p>A code was sent to " + esc(str(s.user, "email")) + ".</p><p class=err>" + esc(error) + "</p>"
                + "<form method=post action=\"" + GroupwareServer.SECU_CERT + "\"><input name=code inputmode=numeric>"
                + "<button type=submit>Verify</button></form><button onclick=\"JSInterface.excute('M2ndAuth', 'close', '[]', '')\">Cancel</button>");
    }

    /** Any other mobile page: needs a (verified) session, except the static pages under /html/. */
    void page(Exchange r) throws IOException {
        GroupwareServer.Session s = gw.session(r);
        String title = r.path.substring(r.path.lastIndexOf('/') + 1);
        if (r.path.startsWith("/html/")) {
            html(r, title, "<p>This page describes how the groupware handles personal information.</p>");
            return;
        }
        if (s == null || !s.verified) {
            sessionExpired(r);
            return;
        }
        JsonObject dept = gw.department(str(s.post, "deptId"));
        StringBuilder files = new StringBuilder();
        for (GroupwareServer.StoredFile f : gw.files.values()) {
            if (f.id().startsWith("F") && f.owner().equals(str(s.user, "userId"))) {
                files.append("<li><a href=\"").append(esc(downloadUrl(f.id()))).append("\">").append(esc(f.name())).append("</a></li>");
            }
        }
        html(r, title, "<p>" + esc(str(s.user, "empName")) + " &middot; " + esc(str(gw.company(str(dept, "cmpId")), "cmpName"))
                + " / " + esc(str(dept, "deptName")) + "</p><p>" + esc(r.path) + "</p><ul>" + files + "</ul>"
                + ("POST".equals(r.method) ? "<p>Received: " + esc(r.bodyText()) + "</p>" : ""));
    }

    private void sessionExpired(Exchange r) throws IOException {
        html(r, "Session expired", "<p>Your session has expired.</p><script>if (window.JSInterface) JSInterface.webSessionTimeout();</script>");
    }

    private static String downloadUrl(String id) {
        return GroupwareServer.DOWNLOAD + "?fileId=" + id + "&isMobileAppDownload=Y";
    }

    private static void html(Exchange r, String title, String body) throws IOException {
        r.text(200, "text/html", "<!DOCTYPE html><html><head><meta name=viewport content=\"width=device-width\"><title>" + esc(title)
                + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>");
    }

    private static String text(Exchange.Part p) {
        return p == null ? "" : p.text();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
