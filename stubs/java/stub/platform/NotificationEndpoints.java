// Stand-in for the platform's notification and push API: /notification/@app lists the notifications
// a test stored, by kind (invite, target, other, activity, friend); /notification/@app/@count gives
// the unread counts of those entries; /notification/@app/@read marks a kind read; /push/@me/@outbox
// takes a push message (body and recipients) and answers with what it was sent.
package stub.platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationEndpoints {
    static final String[] KINDS = {"invite", "target", "other", "activity", "friend"};
    static final Map<String, List<JSONObject>> ENTRIES = new LinkedHashMap<>();

    public static void register(HttpServer server) {
        server.createContext("/api/rest/notification/@app", NotificationEndpoints::notification);
        server.createContext("/api/rest/push/@me/@outbox", NotificationEndpoints::outbox);
    }

    /** Stores a notification of a kind, as the platform would have it for this user. */
    public static synchronized void store(String kind, JSONObject entry) {
        ENTRIES.computeIfAbsent(kind, k -> new ArrayList<>()).add(entry);
    }

    public static synchronized void clear() {
        ENTRIES.clear();
    }

    static synchronized void notification(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (AuthEndpoints.accessUser(ex) == null) {
            send(ex, 401, "not signed in");
            return;
        }
        try {
            JSONObject entry = new JSONObject();
            if (path.endsWith("/@count")) {
                entry.put("activity", unread("activity"));
                entry.put("game", unread("invite") + unread("target") + unread("other"));
                entry.put("friend", unread("friend"));
            } else if (path.endsWith("/@read")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String type = new JSONObject(body).optString("type");
                int read = 0;
                for (String kind : "game".equals(type) ? new String[] {"invite", "target", "other"} : new String[] {type}) {
                    for (JSONObject e : ENTRIES.getOrDefault(kind, new ArrayList<>())) {
                        if (e.optInt("unread") != 0) {
                            e.put("unread", 0);
                            read++;
                        }
                    }
                }
                entry.put("type", type).put("read", read);
            } else {
                for (String kind : KINDS) {
                    List<JSONObject> list = ENTRIES.get(kind);
                    if (list != null) {
                        JSONObject section = new JSONObject().put("entries", new JSONArray(list));
                        if ("invite".equals(kind)) {
                            section.put("message", list.size() + " invitations");
                        }
                        entry.put(kind, section);
                    }
                }
                entry.put("app_name", "app " + AuthEndpoints.CONSUMER_KEY);
            }
            send(ex, 200, new JSONObject().put("entry", entry));
        } catch (JSONException e) {
            send(ex, 400, e.getMessage());
        }
    }

    static synchronized void outbox(HttpExchange ex) throws IOException {
        if (AuthEndpoints.accessUser(ex) == null) {
            send(ex, 401, "not signed in");
            return;
        }
        try {
            JSONObject message = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!"POST".equals(ex.getRequestMethod()) || message.optString("body").isEmpty()
                    || message.optJSONArray("recipients") == null) {
                send(ex, 400, "body and recipients are required");
                return;
            }
            send(ex, 200, new JSONObject().put("entry", message));
        } catch (JSONException e) {
            send(ex, 400, e.getMessage());
        }
    }

    static int unread(String kind) {
        int count = 0;
        for (JSONObject e : ENTRIES.getOrDefault(kind, new ArrayList<>())) {
            count += e.optInt("unread") != 0 ? 1 : 0;
        }
        return count;
    }

    static void send(HttpExchange ex, int status, Object body) throws IOException {
        AuthEndpoints.send(ex, status, status == 200 ? "application/json" : "text/plain", body.toString());
    }
}
