// Stand-in for the groupware server's FIDO service, which can't be had here: the IF_HAPP_FIDO_*
// endpoints and the trusted-facets list, in the JSON shapes the app's naonpasslib writes and parses.
// It issues one-time tokens (the challenges), keeps each registered public key, verifies the
// SHA256withRSA signatures the app makes and answers from that state; a verified authentication
// yields a login token that IF_HAPP_000 accepts in place of the password.
package stubs.server;

import static stubs.server.GroupwareServer.arr;
import static stubs.server.GroupwareServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

public final class Fido {
    static final String OK = "0x0000", DENIED = "0x1100", FAILED = "0x9999";
    static final String FACETS = "IF_HAPP_FIDO_trustedFacets";

    /** A registered authenticator: the key made on one device for one employee. */
    record Key(String userId, String empId, String deviceId, String aaId, String keyId, PublicKey publicKey) {}

    /** What a token was issued for: "reg", "auth", "pc" (a PC sign-in waiting for the phone) or "login". */
    static final class Ticket {
        final String kind, userId, deptId;
        boolean approved;
        Key key;

        Ticket(String kind, String userId, String deptId) {
            this.kind = kind;
            this.userId = userId;
            this.deptId = deptId;
        }
    }

    private final GroupwareServer gw;
    final List<Key> keys = new ArrayList<>();
    final Map<String, Ticket> tickets = new HashMap<>();

    Fido(GroupwareServer gw) {
        this.gw = gw;
    }

    void handle(Exchange r, String name) throws IOException {
        JsonObject req = r.bodyJson();
        if (req == null || !"POST".equals(r.method)) {
            r.send(400, "text/plain", new byte[0]);
            return;
        }
        r.json(switch (name) {
            case "IF_HAPP_FIDO_001_reqRegister" -> challenge(r, req, "reg");
            case "IF_HAPP_FIDO_004_reqAuthentication" -> challenge(r, req, "auth");
            case FACETS -> facets(req);
            case "IF_HAPP_FIDO_002_reqRegisterResponse" -> registerResponse(req);
            case "IF_HAPP_FIDO_005_reqAuthenticationResponse" -> authenticationResponse(req);
            case "IF_HAPP_FIDO_006_reqDeregister" -> deregister(req);
            case "IF_HAPP_FIDO_009_getAuthenticators" -> authenticators(req);
            default -> result(FAILED, "Unknown FIDO request " + name);
        });
    }

    /** 001 / 004: a token for the next step, the facet-list URL (appID) and the company's policy. */
    private JsonObject challenge(Exchange r, JsonObject req, String kind) {
        JsonObject user = gw.user(str(req, "userID"));
        JsonObject post = user == null ? null : GroupwareServer.post(user, str(req, "deptId"));
        if (post == null) return result(FAILED, "Unknown user or department");
        if (kind.equals("auth") && keys.stream().noneMatch(k -> k.userId.equals(str(user, "userId")))) {
            return result(DENIED, "No authenticator is registered for this user.");
        }
        String token = gw.token(16);
        tickets.put(token, new Ticket(kind, str(user, "userId"), str(post, "deptId")));
        JsonObject ans = result(OK, "");
        ans.addProperty("appID", appId(r.host));
        ans.addProperty("token", token);
        ans.addProperty("loginIdType", "userId");
        ans.add("acceptedAaids", policy(str(post, "deptId")));
        ans.add("rejectUserIds", gw.data.getAsJsonObject("fido").getAsJsonArray("rejectUserIds").deepCopy());
        return ans;
    }

    /** The facet ids of the apps allowed to use this server, for the holder of an open token. */
    private JsonObject facets(JsonObject req) {
        if (!tickets.containsKey(str(req, "token"))) return result(DENIED, "Unknown token");
        JsonObject ans = result(OK, "");
        ans.add("trustedFacetIDs", gw.data.getAsJsonObject("fido").getAsJsonArray("trustedFacetIDs").deepCopy());
        return ans;
    }

    /** 002: keeps the public key once its signature over the registration data verifies. */
    private JsonObject registerResponse(JsonObject req) {
        JsonObject d = hexJson(str(req, "regData"));
        Ticket t = d == null ? null : open(str(d, "token"), "reg", str(d, "userID"));
        if (t == null) return result(DENIED, "Unknown or used token");
        String[] mod = str(d, "publicKey").split(";");
        PublicKey key;
        try {
            key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(mod[0]), new BigInteger(mod[1])));
        } catch (Exception e) {
            return result(DENIED, "Unreadable public key");
        }
        String signed = str(d, "userID") + str(d, "aaID") + str(d, "appID") + str(d, "facetID") + str(d, "keyID")
                + str(d, "publicKey") + str(d, "deviceID") + str(d, "token");
        String refused = refuse(d, t.deptId, key, signed, str(req, "signData"));
        if (refused != null) return result(DENIED, refused);
        String empId = str(GroupwareServer.post(gw.user(t.userId), t.deptId), "empId");
        keys.removeIf(k -> k.empId.equals(empId) && k.deviceId.equals(str(d, "deviceID")) && k.aaId.equals(str(d, "aaID")));
        keys.add(new Key(t.userId, empId, str(d, "deviceID"), str(d, "aaID"), str(d, "keyID"), key));
        return result(OK, "");
    }

    /** 005: checks the signature with the stored key; answers a login token, or approves a PC sign-in. */
    private JsonObject authenticationResponse(JsonObject req) {
        JsonObject d = hexJson(str(req, "authData"));
        Ticket t = d == null ? null : open(str(d, "token"), "PC".equals(str(req, "reqType")) ? "pc" : "auth", str(d, "userID"));
        if (t == null) return result(DENIED, "Unknown or used token");
        Key key = keys.stream().filter(k -> k.userId.equals(t.userId) && k.deviceId.equals(str(d, "deviceID"))
                && k.aaId.equals(str(d, "aaID")) && k.keyId.equals(str(d, "keyID"))).findFirst().orElse(null);
        if (key == null) return result(DENIED, "This authenticator is not registered.");
        String signed = str(d, "userID") + str(d, "aaID") + str(d, "appID") + str(d, "facetID") + str(d, "keyID")
                + str(d, "deviceID") + str(d, "token");
        String refused = refuse(d, t.deptId, key.publicKey, signed, str(req, "signData"));
        if (refused != null) return result(DENIED, refused);
        t.approved = true;
        t.key = key;
        if (t.kind.equals("pc")) tickets.put(str(d, "token"), t);
        String login = gw.token(24);
        Ticket l = new Ticket("login", t.userId, t.deptId);
        l.key = key;
        tickets.put(login, l);
        JsonObject ans = result(OK, "");
        ans.addProperty("token", login);
        return ans;
    }

    /** 006: removes the device's key of that AAID for the user who just passed the 004 step. */
    private JsonObject deregister(JsonObject req) {
        Ticket t = open(str(req, "token"), "auth", str(req, "userID"));
        if (t == null) return result(DENIED, "Unknown or used token");
        JsonObject a = req.getAsJsonObject("authenticator");
        boolean removed = a != null && keys.removeIf(k -> k.userId.equals(t.userId)
                && k.deviceId.equals(str(a, "deviceID")) && k.aaId.equals(str(a, "aaID")));
        return removed ? result(OK, "") : result(DENIED, "This authenticator is not registered.");
    }

    /** 009: the employee's authenticators on this device, and the AAIDs the company allows. */
    private JsonObject authenticators(JsonObject req) {
        String empId = str(req, "empId");
        JsonObject post = gw.postByEmpId(empId);
        if (post == null) return result(FAILED, "Unknown employee");
        JsonArray list = new JsonArray();
        for (Key k : keys) {
            if (k.empId.equals(empId) && k.deviceId.equals(str(req, "deviceID"))) {
                JsonObject o = new JsonObject();
                o.addProperty("keyID", k.keyId);
                o.addProperty("aaID", k.aaId);
                list.add(o);
            }
        }
        JsonObject ans = result(OK, "");
        ans.add("authenticators", list);
        ans.add("fidoAAIDs", policy(str(post, "deptId")));
        return ans;
    }

    /** Why signed data is refused (policy, facet, signature), or null when it is accepted. */
    private String refuse(JsonObject d, String deptId, PublicKey key, String signed, String signHex) {
        if (!policy(deptId).contains(d.get("aaID"))) return "The company's policy does not accept this authenticator.";
        if (!gw.data.getAsJsonObject("fido").getAsJsonArray("trustedFacetIDs").contains(d.get("facetID"))) return "Untrusted app";
        try {
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(key);
            s.update(signed.getBytes(StandardCharsets.UTF_8));
            if (s.verify(HexFormat.of().parseHex(signHex))) return null;
        } catch (Exception e) {
            // an unreadable signature is a wrong one
        }
        return "The signature does not verify.";
    }

    /** Takes an open token of that kind for that user out of the table (each token serves once). */
    private Ticket open(String token, String kind, String userId) {
        Ticket t = tickets.get(token);
        if (t == null || !t.kind.equals(kind) || !t.userId.equals(userId) || t.approved) return null;
        tickets.remove(token);
        return t;
    }

    /** The AAIDs the department's company accepts (its own list, else the server's). */
    JsonArray policy(String deptId) {
        JsonObject cmp = gw.company(str(gw.department(deptId), "cmpId"));
        JsonArray own = cmp == null ? new JsonArray() : arr(cmp, "fidoAaids");
        return (own.isEmpty() ? gw.data.getAsJsonObject("fido").getAsJsonArray("acceptedAaids") : own).deepCopy();
    }

    /** IF_HAPP_000 with fidoAuthJWT: a login token from 005 and the SHA-256 hex of its key's keyID. */
    boolean tokenLogin(Exchange r, JsonObject user) {
        Ticket t = tickets.get(r.param("fidoAuthJWT"));
        if (t == null || !t.kind.equals("login") || !t.userId.equals(str(user, "userId"))
                || !GroupwareServer.sha256Hex(t.key.keyId).equals(r.param("fidoAuthKeyID"))) return false;
        tickets.remove(r.param("fidoAuthJWT"));
        return true;
    }

    // ---------------------------------------------------------------- accessors for tests

    /** The AAIDs registered for the user on the server, in registration order. */
    public List<String> registered(String userId) {
        synchronized (gw) {
            return keys.stream().filter(k -> k.userId.equals(userId)).map(Key::aaId).toList();
        }
    }

    /** The administrator sets the authenticators the company accepts. */
    public void setPolicy(String cmpId, String... aaids) {
        synchronized (gw) {
            JsonArray a = new JsonArray();
            for (String aaid : aaids) a.add(aaid);
            gw.company(cmpId).add("fidoAaids", a);
        }
    }

    /** Whether the phone approved the PC sign-in of this token. */
    public boolean pcApproved(String token) {
        synchronized (gw) {
            Ticket t = tickets.get(token);
            return t != null && t.approved;
        }
    }

    /** The user signs in on a PC: the sign-in waits for the phone; answers the FAU push's fido_auth_body. */
    public JsonObject pcSignIn(String userId) {
        synchronized (gw) {
            JsonObject post = GroupwareServer.post(gw.user(userId), "");
            String token = gw.token(16);
            tickets.put(token, new Ticket("pc", userId, str(post, "deptId")));
            JsonObject body = new JsonObject();
            body.addProperty("result", "0");
            body.addProperty("resultMsg", "");
            body.addProperty("loginIdType", "userId");
            body.addProperty("empId", str(post, "empId"));
            body.addProperty("appID", appId(gw.domain()));
            body.addProperty("cmpId", gw.cmpIdOf(post));
            body.addProperty("deptId", str(post, "deptId"));
            body.addProperty("userId", userId);
            body.addProperty("token", token);
            JsonObject accepted = new JsonObject();
            accepted.add("aaIDs", policy(str(post, "deptId")));
            JsonObject policy = new JsonObject();
            policy.add("accepted", new JsonArray());
            policy.getAsJsonArray("accepted").add(accepted);
            policy.add("disallowed", new JsonArray());
            body.add("policy", policy);
            return body;
        }
    }

    /** The facet list's URL (the FIDO appID) under the server's host name; the app puts its own server address in for the host. */
    private static String appId(String host) {
        return "http://" + host.replaceFirst(":\\d+$", "") + GroupwareServer.OPENAPI + FACETS;
    }

    /** Hex of UTF-8 JSON, as regData / authData come; null when it isn't. */
    private static JsonObject hexJson(String hex) {
        try {
            JsonElement e = JsonParser.parseString(new String(HexFormat.of().parseHex(hex), StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JsonObject result(String code, String msg) {
        return GroupwareServer.result("resultCode", code, msg);
    }
}
