/*
 * Client for a groupware open API in which all calls go through request. Each public method posts
 * a body to the base URL plus an interface name, then turns the reply string into JSON or an
 * exception. request builds a fresh OkHttpClient for each call and adds an Auth header built from
 * the user name, the SHA-256 of the password and the current time. request returns null for a
 * non-200 reply other than 401, and a 401 throws UnauthorizedException; most callers turn that
 * null into an IOException. One shared instance is kept, and getInstance rewrites its scheme, host
 * and port on every call.
 */
package com.cyvotec.gwoneui.api.sync;

import android.util.Log;

import com.cyvotec.gwoneui.helper.LogKt;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIHelper {

    /**
     * Shared instance handed out by getInstance; it is created once, and after that only its
     * connection fields change.
     */
    private static APIHelper instance;

    public static final MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");
    public static final MediaType formMediaType = MediaType.get("application/x-www-form-urlencoded");
    /**
     * The constructor replaces these initial values, and getInstance rewrites them on each call,
     * so every holder of the instance sees the most recently given server.
     */
    public String scheme = "http";
    public String host = "dev02.example";
    public String port = "";

    public APIHelper(String scheme, String host, String port) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
    }

    /**
     * Encodes the string's bytes, taken in the platform default charset, as Base64 text; request
     * applies it three times to build the Auth header.
     */
    private String base64Encode(String str) {
        byte[] encoded = Base64.encodeBase64(str.getBytes());
        return new String(encoded);
    }

    private String getBaseUrl() {
        return scheme + "://" + host + ":" + port + "/ekp/service/openapi/";
    }

    /**
     * The first caller creates the instance; every later caller, in either branch, overwrites
     * scheme, host and port on that same object, so the values from the most recent call apply to
     * all users.
     */
    public static APIHelper getInstance(String scheme, String host, String port) {
        if (instance == null) {
            synchronized (APIHelper.class) {
                if (instance == null) {
                    instance = new APIHelper(scheme, host, port);
                } else {
                    instance.scheme = scheme;
                    instance.host = host;
                    instance.port = port;
                }
            }
        } else {
            instance.scheme = scheme;
            instance.host = host;
            instance.port = port;
        }
        return instance;
    }

    /**
     * Posts calendarID and eventID to the delete interface; any 200 reply counts as success and
     * its body is not inspected.
     */
    public void deleteEvent(String username, String password, String calendar_id, String event_id) throws IOException, JSONException {
        // delete event from server
        JSONObject params = new JSONObject();
        params.put("calendarID", calendar_id);
        params.put("eventID", event_id);
        Log.i("APIHelper", "[params]: " + params);
        if (request(username, password, "IF_SCD_006_CDVSync_delScd", jsonMediaType,  params.toString()) == null) {
            throw new IOException("IF_SCD_006_CDVSync_delScd failed");
        }
        Log.i("APIHelper", "eventId:" + event_id + " deleted by " + username + " in " + calendar_id);
    }

    public void deleteAddress(String username, String password, String addressId) throws IOException, JSONException {

        JSONObject params = new JSONObject();
        params.put("vcardID", addressId);

        // Same pattern as deleteEvent, keyed by vcardID.
        if (request(username, password, "IF_ADR_003_CDVSync_delAdr", jsonMediaType, params.toString()) == null) {
            throw new IOException("IF_ADR_003_CDVSync_delAdr failed");
        }
    }

    /**
     * Sends an empty JSON object. Unlike the other calls, a failed reply yields an empty
     * JSONObject instead of an exception, while a 200 body that is not a JSON object throws
     * JSONException.
     */
    public JSONObject addAddress(String username, String password) throws IOException, JSONException {
        JSONObject params = new JSONObject();

        String output = request(username, password, "IF_ADR_001_CDVSync_addAdr", jsonMediaType, params.toString());
        if(output == null){
            return new JSONObject();
        } else {
            Log.d("APIHelper", output);
            return new JSONObject(output);
        }
    }

    /**
     * Expects an object with result, resultMsg and list. A missing or JSON-null result returns
     * null, and a result other than "00" throws a plain Exception carrying the code and message;
     * otherwise the list array is returned. When result is present, resultMsg and list must be
     * too, or getString or getJSONArray throw JSONException.
     */
    public JSONArray listCalendars(String username, String password) throws Exception {
        JSONObject params = new JSONObject();
        String output = request(username, password, "IF_SCD_001_CDVSync_listCal", jsonMediaType, params.toString());
        if(output == null){
            throw new IOException("IF_SCD_001_CDVSync_listCal failed"); // an error, not an empty list
        } else {
            JSONObject obj = new JSONObject(output);
            if(!obj.isNull("result")){
                String result = obj.getString("result");
                String resultMsg = obj.getString("resultMsg");
                Log.i("APIHelper", "get calendar list " + result);
                if(!result.equals("00")){
                    throw new Exception("GROUPWARE API ERROR result code : " + result + ", msg : " + resultMsg);
                }

                Log.i("APIHelper", String.valueOf(obj.toString()));
                return obj.getJSONArray("list");
            } else {
                return null;
            }
        }
    }

    /**
     * Posts an empty body and returns the raw reply, which is null for a non-200, non-401 status.
     */
    public String selectEmail(String username, String password) throws IOException {
        Log.d("APIHelper", "=====================================");
        Log.d("APIHelper", "URL======>" + scheme + "://" + host);
        Log.d("APIHelper", "=====================================");

        String strRes = "";
        strRes = request(username,  password, "IF_SCD_001_CDVSync_selEmail", jsonMediaType, "");
        Log.d("APIHelper", "<<< response = " + strRes);

        return strRes;
    }

    /**
     *
     * @param username username
     * @param password password
     * @param calendar_id  calendar id
     * @param startDate no value is -1
     * @param endDate   no value is -1
     */
    public JSONArray listEvents(String username, String password, String calendar_id, long startDate, long endDate) throws IOException, JSONException{
        JSONObject params = new JSONObject();
        params.put("calendarID", calendar_id);
        // Any negative value leaves the key out, so -1 means unbounded, while 0 is still sent.
        if(startDate > -1) {
            params.put("startDate", startDate);
        }
        if(endDate > -1){
            params.put("endDate", endDate);
        }
        Log.i("APIHelper", "[TIMERANGE] " + params);

        String output = request(username, password, "IF_SCD_004_CDVSync_listScd", jsonMediaType, params.toString());

        if(output == null){
            throw new IOException("IF_SCD_004_CDVSync_listScd failed"); // an error, not an empty list
        } else {
            Log.i("APIHelper", "response: " + output);

            // The body must be a JSON array; unlike in listAddresses, an empty body is not mapped
            // to an empty array, so it throws JSONException.
            JSONArray arr = new JSONArray(output);

            Log.d("APIHelper", "getEvent: /" + username + "/" + calendar_id);
            Log.d("APIHelper", arr.toString());
            return arr;
        }

    }

    public JSONArray listAddresses(String username, String password, String adbId) throws IOException, JSONException {
        JSONObject params = new JSONObject();
        params.put("adbID", adbId);
        String output = request(username, password, "IF_ADR_001_CDVSync_listAdr", jsonMediaType, params.toString());
        if(output == null){
            throw new IOException("IF_ADR_001_CDVSync_listAdr failed"); // an error, not an empty list
        } else {
            // A 200 reply with an empty body counts as no addresses. Example: "" becomes "[]",
            // which parses to a zero-length array.
            if(output.equals("")){
                output = "[]";
            }
            return new JSONArray(output);
        }
    }

    /**
     * Fetches the schedule entries of one event in a calendar; the reply must parse as a JSON
     * array.
     */
    public JSONArray listEventSchedule(String username, String password, String calendar_id, String event_id)
            throws IOException, JSONException {

        JSONObject params = new JSONObject();
        params.put("calendarID", calendar_id);
        params.put("eventID", event_id);

        Log.d("APIHelper", calendar_id + ", " + event_id);
        String output = request(username, password, "IF_SCD_008_CDVSync_listScd_schId", jsonMediaType, params.toString());

        if(output == null){
            throw new IOException("IF_SCD_008_CDVSync_listScd_schId failed"); // an error, not an empty list
        } else {
            JSONArray arr = new JSONArray(output);

            Log.d("APIHelper", arr.toString());
            return arr;
        }
    }

    /**
     * One blocking POST to the base URL plus app, so it must not run on the Android main thread.
     * It returns the body for 200, throws UnauthorizedException for 401 and returns null for any
     * other status; network errors from execute surface as IOException.
     */
    protected String request(String username, String password, String app, MediaType mt, String json) throws IOException {
        String result = null;

        // Each call gets a new client with 10-second connect and write timeouts and a 60-second
        // read timeout.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(10, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(10, TimeUnit.SECONDS);
        clientBuilder.readTimeout(60, TimeUnit.SECONDS);
        OkHttpClient client = clientBuilder.build();

        Log.d("APIHelper", "@@ >>> requestURL : " + getBaseUrl() + app + "\n" + json);
        // The body is encoded as UTF-8 bytes whatever charset the media type names.
        RequestBody body = RequestBody.create(mt, json.getBytes("UTF-8"));

        LogKt.writeLog(31, "createAuthKey()");
        LogKt.writeLog(31, "userId = " + username + " , password = ****");

        // user id without domain | sha256 hex of the password | current time
        String userNick = username.split("@")[0];
        String hashed = userNick + "|" +
                new String(Hex.encodeHex(DigestUtils.sha256(password))) +
                "|" + System.currentTimeMillis();

        // The Auth header is that string Base64-encoded three times in succession.
        String hex = base64Encode(base64Encode(base64Encode(hashed)));
        Request.Builder builder = new Request.Builder();
        builder.url(getBaseUrl() + app);
        builder.post(body);
        builder.header("Accept", "*/*");
        builder.header("Connection", "keep-alive");
        builder.header("Cache-Control", "no-cache");
        builder.header("Auth", hex);

        Request request = builder.build();

        Call call = client.newCall(request);

        Response response = call.execute();
        int status = response.code();
        LogKt.writeLog(31, "status = " + status);
        // On 200 the body is read fully, which also releases the response; other statuses close it
        // explicitly before returning or throwing.
        if (status == 200) {
            result = response.body().string();
            LogKt.writeLog(31, "result = " + result);
        } else {
            response.close();
            if (status == 401) {
                throw new UnauthorizedException();
            }
        }

        return result;
    }

    /**
     * Posts the event object unchanged and returns null on success, so callers get no parsed
     * reply.
     */
    public JSONObject editEvent(String username, String password, JSONObject event) throws IOException {
        Log.i("APIHelper", "[params]" + event.toString());
        if (request(username, password, "IF_SCD_005_CDVSync_editScd", jsonMediaType, event.toString()) == null) {
            throw new IOException("IF_SCD_005_CDVSync_editScd failed");
        }
        Log.e("APIHelper", "");
        return null;
    }

    public JSONObject editAddress(String username, String password, JSONObject address) throws IOException, JSONException {

        if(!address.isNull("photo") && address.getString("photo").length() > 0){
            String[] photoInfos = address.getString("photo").split(";");
            // inline photo data is uploaded first and replaced by the returned path
            if(photoInfos.length >= 2 && (!photoInfos[1].startsWith("http") && !photoInfos[1].startsWith("https"))){
                Log.i("APIHelper", address.toString());
                // The photo is sent as a URL-encoded form field, and the raw response body is
                // taken as the file path.
                String filePath = request(username, password, "IF_ADR_004_CDVSync_crtFile", formMediaType,
                        "photo=" + URLEncoder.encode(address.getString("photo"), "UTF-8"));

                Log.i("APIHelper", "PHOTO PATH " + filePath);
                if (filePath == null) {
                    throw new IOException("IF_ADR_004_CDVSync_crtFile failed");
                }

                // This changes the caller's JSONObject, so afterwards it holds the server path
                // even if the edit that follows fails.
                address.put("photo", filePath);
            }
        }

        Log.i("APIHelper", "edit : " + address);

        if (request(username, password, "IF_ADR_002_CDVSync_editAdr", jsonMediaType, address.toString()) == null) {
            throw new IOException("IF_ADR_002_CDVSync_editAdr failed");
        }
        // As in editEvent, success returns null rather than a reply.
        return null;
    }
}
