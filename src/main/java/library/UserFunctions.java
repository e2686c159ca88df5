/*
 * Wraps the app's HTTP API: every server call posts a form through post() and then shapes the
 * reply with one of four helpers. status() returns the JSON object, or a new object holding a
 * chosen er when the request fails. code() reduces the reply to the er number, with 600 on
 * failure. list() turns rows into string maps with the header fields merged into the first map,
 * and names() returns a string list led by er. post() runs on the calling thread, so callers run
 * these methods off the main thread; isGold instead starts a thread of its own. aessayer is the
 * retry count that callers loop over, and shouldreload is a process-wide flag.
 */
package library;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The app's calls to its server. Each server member posts its arguments as a form to
 * https://www.datingsite.example/Android/api/&lt;op&gt; and turns the JSON reply into the type its callers
 * read; on failure it returns the value that the callers treat as a network or server error.
 */
public class UserFunctions {

    /**
     * Each operation name is appended to this base, so op "login" posts to the login path under
     * it.
     */
    private static final String API_URL = "https://www.datingsite.example/Android/api/";

    /** How many times the callers try a request. */
    public int aessayer = 3;

    /** Set when new assistance messages should be loaded. */
    public static boolean shouldreload;

    /**
     * Writes the static flag, so every instance and caller sees the change.
     */
    public void setReload(boolean reload) {
        shouldreload = reload;
    }

    public boolean connesso(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no default network, which gives false.
        return info != null && info.isConnected();
    }

    public void logoutUser(Context context, String lang) {
        // The stored row keeps its language, which is written again from lang.
        new DatabaseHandler(context).logOut(lang);
    }

    public boolean isreachible() {
        // Reachable means the ping reply had status 200 and a JSON object body; a 200 with any
        // other body counts as unreachable.
        return post("ping") != null;
    }

    public JSONObject loginUser(String appVersion, String appCode, String androidId, String osVersion, String apiKey,
                                String device, String model, String username, String password, String lon, String lat) {
        // A null failEr turns a failed login into an empty object, with no er key at all.
        return status(null, "login", "appVersion", appVersion, "appCode", appCode, "androidId", androidId,
                "osVersion", osVersion, "apiKey", apiKey, "device", device, "model", model, "username", username,
                "password", password, "lon", lon, "lat", lat);
    }

    public JSONObject GetPass(String apiKey, String email) {
        // On failure er is the string "600"; JSONObject's optInt and getInt still read it as the
        // number 600.
        return status("600", "getpass", "apiKey", apiKey, "email", email);
    }

    public JSONObject sendregister(String androidId, String birthday, String province, String city, String lookingfor,
                                   String email, String mybio, String hisbio, String origin, String livingin,
                                   String status, String username, String gender, String password) {
        return status("600", "register", "androidId", androidId, "birthday", birthday, "province", province,
                "city", city, "lookingfor", lookingfor, "email", email, "mybio", mybio, "hisbio", hisbio,
                "origin", origin, "livingin", livingin, "status", status, "username", username, "gender", gender,
                "password", password);
    }

    /** Also called on the UI thread, so the request runs on a thread of its own. */
    public int isGold(String uid, String iduser) {
        // The array lets the lambda write the result; 600 remains if the thread ends without
        // writing it.
        int[] result = {600};
        Thread thread = new Thread(() -> result[0] = code("isgold", "uid", uid, "iduser", iduser));
        thread.start();
        try {
            // join makes the caller wait for the whole request, up to the 15-second connect and
            // read timeouts; the new thread only moves the network call off the calling thread.
            thread.join();
        } catch (InterruptedException e) {
            // An interrupted wait returns 600, the same code as a failed request.
            return 600;
        }
        return result[0];
    }

    public int getNotif(String uid, String iduser) {
        return code("getnotif", "uid", uid, "iduser", iduser);
    }

    public int updateNotif(String uid, String iduser, String notif) {
        return code("updatenotif", "uid", uid, "iduser", iduser, "notif", notif);
    }

    public int disableFunc(String uid, String iduser, String mode) {
        return code("disable", "uid", uid, "iduser", iduser, "mode", mode);
    }

    /** The counters: status, online, inbox, notifications, level, assistance, new pictures, gold. */
    public int[] jsonnow(String uid, String iduser, String token) {
        JSONObject json = post("counters", "uid", uid, "iduser", iduser, "token", token);
        // Keys in result order; for example, {"er":0,"inbox":3} gives [0,0,3,0,0,0,0,0].
        String[] keys = {"er", "online", "inbox", "notif", "level", "assis", "newpics", "gold"};
        // er starts at 1, so a missing reply never reads as success 0; the counts start at 0.
        int[] results = {1, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; json != null && i < keys.length; i++) {
            // optInt keeps the default when a key is absent or not a number.
            results[i] = json.optInt(keys[i], results[i]);
        }
        return results;
    }

    public JSONObject GetCriteria(String uid, String iduser) {
        return status("600", "getcriteria", "uid", uid, "iduser", iduser);
    }

    public JSONObject updateCriteria(String uid, String iduser, String field, String value) {
        return status("600", "updatecriteria", "uid", uid, "iduser", iduser, "field", field, "value", value);
    }

    public JSONObject additionalinfo(String lang, String other, String iduser, String uid) {
        // A failed request here yields er "0" rather than "600".
        return status("0", "additionalinfo", "lang", lang, "other", other, "iduser", iduser, "uid", uid);
    }

    public ArrayList<HashMap<String, String>> getInfoMyProfile(String lang, String uid, String iduser) {
        // All list calls share list(): row 0 carries er, which is "600" when the request fails.
        return list("myprofile", "lang", lang, "uid", uid, "iduser", iduser);
    }

    public ArrayList<HashMap<String, String>> getInfoProfile(String lang, String uid, String iduser, String other,
                                                             String otherUsername, String photo) {
        return list("profile", "lang", lang, "uid", uid, "iduser", iduser, "other", other,
                "otherUsername", otherUsername, "photo", photo);
    }

    public ArrayList<HashMap<String, String>> getInfoForSearch(String lang, String uid, String username, String iduser,
                                                               String page) {
        return list("search", "lang", lang, "uid", uid, "username", username, "iduser", iduser, "page", page);
    }

    public ArrayList<HashMap<String, String>> GetFilter(String lang, String uid, String username, String iduser,
                                                        String page, String sex, String agemin, String agemax,
                                                        String country, String city, String photo, String province) {
        // Searchlist passes livinginres as country, cityres as city and prores as province.
        return list("filter", "lang", lang, "uid", uid, "username", username, "iduser", iduser, "page", page,
                "sex", sex, "agemin", agemin, "agemax", agemax, "country", country, "city", city, "photo", photo,
                "province", province);
    }

    public ArrayList<HashMap<String, String>> getInfoForSeen(String lang, String uid, String username, String iduser,
                                                             String page) {
        return list("seen", "lang", lang, "uid", uid, "username", username, "iduser", iduser, "page", page);
    }

    public ArrayList<HashMap<String, String>> getFriends(String lang, String uid, String username, String iduser,
                                                         String page) {
        return list("friends", "lang", lang, "uid", uid, "username", username, "iduser", iduser, "page", page);
    }

    public ArrayList<HashMap<String, String>> GetInbox(String uid, String username, String iduser, String page,
                                                       String lang) {
        return list("inbox", "uid", uid, "username", username, "iduser", iduser, "page", page, "lang", lang);
    }

    public ArrayList<HashMap<String, String>> getInfoForChat(String lang, String uid, String iduser) {
        return list("chatlist", "lang", lang, "uid", uid, "iduser", iduser);
    }

    public ArrayList<HashMap<String, String>> listActivities(String lang, String uid, String iduser, int page) {
        // The int page is sent as its decimal text, "" + page.
        return list("activities", "lang", lang, "uid", uid, "iduser", iduser, "page", "" + page);
    }

    public ArrayList<HashMap<String, String>> listNotifications(String lang, String uid, String iduser, int page) {
        return list("notifications", "lang", lang, "uid", uid, "iduser", iduser, "page", "" + page);
    }

    public ArrayList<HashMap<String, String>> listBlocked(String lang, String uid, String iduser, int page) {
        return list("blocked", "lang", lang, "uid", uid, "iduser", iduser, "page", "" + page);
    }

    public ArrayList<HashMap<String, String>> getAlbum(String uid, String iduser, String other) {
        return list("album", "uid", uid, "iduser", iduser, "other", other);
    }

    public ArrayList<HashMap<String, String>> getChatPrivate3(String lang, String iduser, String uid, String photo,
                                                              String otherUsername, String other, int finalid,
                                                              int limit, int sommelu) {
        // finalid, limit and sommelu are sent as decimal text, the same way page is.
        return list("chat", "lang", lang, "iduser", iduser, "uid", uid, "photo", photo, "otherUsername", otherUsername,
                "other", other, "finalid", "" + finalid, "limit", "" + limit, "sommelu", "" + sommelu);
    }

    public ArrayList<HashMap<String, String>> getChatAssistance(String lang, String iduser, String uid, String photo,
                                                                String otherUsername, String other, int finalid,
                                                                int limit, int sommelu) {
        return list("assischat", "lang", lang, "iduser", iduser, "uid", uid, "photo", photo,
                "otherUsername", otherUsername, "other", other, "finalid", "" + finalid, "limit", "" + limit,
                "sommelu", "" + sommelu);
    }

    public ArrayList<String> getProvince(String country) {
        // Element 0 is the er text, so the names start at index 1; a failure gives just ["600"].
        return names("provinces", "country", country);
    }

    public ArrayList<String> getDepartments(String country, String province) {
        return names("departments", "country", country, "province", province);
    }

    public ArrayList<String> getCities(String country, String province, String dept) {
        return names("cities", "country", country, "province", province, "dept", dept);
    }

    public JSONObject sendmessage(String lang, String iduser, String other, String uid, String message,
                                  String appVersion, String appCode) {
        // A failed send yields er "5", unlike the "600" of most calls.
        return status("5", "sendmessage", "lang", lang, "iduser", iduser, "other", other, "uid", uid,
                "message", message, "appVersion", appVersion, "appCode", appCode);
    }

    public JSONObject sendassis(String lang, String iduser, String other, String uid, String message,
                                String appVersion, String appCode) {
        return status("5", "sendassis", "lang", lang, "iduser", iduser, "other", other, "uid", uid,
                "message", message, "appVersion", appVersion, "appCode", appCode);
    }

    public int DelMessage(String uid, String iduser, String msgid) {
        return code("delmessage", "uid", uid, "iduser", iduser, "msgid", msgid);
    }

    public int getblock(String iduser, String other, String uid) {
        return code("getblock", "iduser", iduser, "other", other, "uid", uid);
    }

    public String blocknow(String uid, String iduser, String other, String action) {
        // The er code as text, "600" when the request fails.
        return "" + code("block", "uid", uid, "iduser", iduser, "other", other, "action", action);
    }

    public int reportnow(String uid, String iduser, String other) {
        return code("report", "uid", uid, "iduser", iduser, "other", other);
    }

    public JSONObject RemoveBlock(String uid, String iduser, String other) {
        return status(null, "removeblock", "uid", uid, "iduser", iduser, "other", other);
    }

    public JSONObject DeleteNotification(String uid, String iduser, String id) {
        // A failure gives an empty object, since failEr is null.
        return status(null, "delnotif", "uid", uid, "iduser", iduser, "id", id);
    }

    public int checkfriends(String iduser, String uid, String other) {
        return code("checkfriends", "iduser", iduser, "uid", uid, "other", other);
    }

    public int addfriend(String iduser, String uid, String other, String option) {
        return code("addfriend", "iduser", iduser, "uid", uid, "other", other, "option", option);
    }

    public int doilike(String iduser, String uid, String other) {
        return code("doilike", "iduser", iduser, "uid", uid, "other", other);
    }

    public int makelike(String iduser, String uid, String other, String like) {
        return code("makelike", "iduser", iduser, "uid", uid, "other", other, "like", like);
    }

    public int TreatPic(String iduser, String uid, String other, String type, String rotation) {
        // NewPic sends type 2 with rotation 5 or 6, and type 1 or 3 with rotation 0.
        return code("treatpic", "iduser", iduser, "uid", uid, "other", other, "type", type, "rotation", rotation);
    }

    /**
     * Posts the parameters (name, value, name, value, ...; null values left out) to the operation and returns
     * the JSON reply, or null when there is no answer, it is not 200 or it is not JSON.
     */
    private JSONObject post(String op, String... params) {
        try {
            StringBuilder form = new StringBuilder();
            // Parameters are read two at a time; for ("uid","a b","iduser",null) the form is
            // uid=a+b, since only values are URL-encoded and the null pair is dropped.
            for (int i = 0; i < params.length; i += 2) {
                if (params[i + 1] != null) {
                    // The separator goes before every kept pair but the first, so a call whose
                    // values are all null posts an empty body.
                    form.append(form.length() > 0 ? "&" : "").append(params[i]).append('=')
                            .append(URLEncoder.encode(params[i + 1], "UTF-8"));
                }
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(API_URL + op).openConnection();
            // Connecting and reading may each take up to 15 seconds before an exception, which the
            // catch turns into null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // setDoOutput makes HttpURLConnection send the body as a POST.
            connection.setDoOutput(true);
            // Declares the body as a UTF-8 form, the encoding used for both URLEncoder and
            // getBytes.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // Any status other than 200 returns null without reading the body.
            if (connection.getResponseCode() != 200) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // The whole body is decoded as UTF-8; a body that is not a JSON object throws, and the
            // catch returns null.
            return new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    /** The reply as it is, or on failure {"er": failEr} ({} when failEr is null). */
    private JSONObject status(String failEr, String op, String... params) {
        JSONObject json = post(op, params);
        if (json == null) {
            json = new JSONObject();
            try {
                json.put("er", failEr);
            } catch (JSONException e) {
                // not thrown for a String value; a null one leaves the object empty
            }
        }
        return json;
    }

    /** The reply's er as a number, or 600 on failure. */
    private int code(String op, String... params) {
        JSONObject json = post(op, params);
        // optInt gives 600 when er is absent or not numeric; an er sent as text, such as "1", is
        // still read as 1.
        return json == null ? 600 : json.optInt("er", 600);
    }

    /** The rows, with er and the other header fields merged into row 0; on failure [{er: 600}]. */
    private ArrayList<HashMap<String, String>> list(String op, String... params) {
        JSONObject json = post(op, params);
        // On failure the result is one map, {er=600}, so row 0 exists even when the request fails.
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        HashMap<String, String> header = new HashMap<>();
        if (json == null) {
            header.put("er", "600");
            list.add(header);
            return list;
        }
        JSONArray rows = json.optJSONArray("rows");
        // Removing rows first leaves only the header fields, such as er, for the header map.
        json.remove("rows");
        header = strings(json);
        for (int i = 0; rows != null && i < rows.length(); i++) {
            list.add(strings(rows.optJSONObject(i)));
        }
        // For {"er":0,"n":2,"rows":[{"id":"7"},{"id":"9"}]} the result is
        // [{id=7,er=0,n=2},{id=9}]; with no rows it is [{er=0,n=2}]. A row field that shares a
        // header field's name is overwritten by the header value.
        if (list.isEmpty()) {
            list.add(header);
        } else {
            list.get(0).putAll(header);
        }
        return list;
    }

    private HashMap<String, String> strings(JSONObject json) {
        HashMap<String, String> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Every value becomes text: 0 becomes "0", a nested object becomes its JSON text, and
            // a JSON null becomes the string "null".
            map.put(key, json.opt(key).toString());
        }
        return map;
    }

    /** ["" + er, names...]; on failure ["600"]. */
    private ArrayList<String> names(String op, String... params) {
        JSONObject json = post(op, params);
        ArrayList<String> names = new ArrayList<>();
        // optString turns a numeric er into text, so er 0 becomes "0".
        names.add(json == null ? "600" : json.optString("er", "600"));
        JSONArray array = json == null ? null : json.optJSONArray("names");
        // A missing names array leaves only the er entry.
        for (int i = 0; array != null && i < array.length(); i++) {
            names.add(array.optString(i));
        }
        return names;
    }
}
