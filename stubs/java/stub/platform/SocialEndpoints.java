/*
 * Part of the platform server stand-in (PlatformServer): the social graph and the share page.
 * Every user the stand-in created (PlatformState.USERS) is in the app and a friend of every other;
 * a user's ignore list holds whom a test's own call ignore(user, other) put there. All answers are
 * for the user of the request's access token ("@me") or a user it holds; another user is 404.
 * The share page (POST, the service dialog's form) answers with the image it was sent.
 */
package stub.platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public final class SocialEndpoints {
    /** user id → ids of the users on its ignore list */
    static final Map<String, Set<String>> IGNORED = new ConcurrentHashMap<String, Set<String>>();

    private SocialEndpoints() {
    }

    static void register(HttpServer server) {
        server.createContext("/api/rest/people/", SocialEndpoints::people);
        server.createContext("/api/rest/ignorelist/", SocialEndpoints::ignoreList);
        server.createContext("/api/rest/friend/", SocialEndpoints::friend);
        server.createContext("/api/rest/friend_count/", SocialEndpoints::friendCount);
        server.createContext("/service/share", SocialEndpoints::share);
    }

    /** A test's own call: user puts other on its ignore list. */
    public static void ignore(String user, String other) {
        IGNORED.computeIfAbsent(user, k -> ConcurrentHashMap.newKeySet()).add(other);
    }

    /**
     * The path's user ("@me" is the token's), or null after answering 401 (no valid token) or 404
     * (a user it does not hold).
     */
    private static String user(HttpExchange e, String name) throws IOException {
        String me = AuthEndpoints.accessUser(e);
        String user = "@me".equals(name) ? me : name;
        if (me == null || !PlatformState.USERS.containsKey(user)) {
            AuthEndpoints.send(e, me == null ? 401 : 404, "application/json", "{\"code\":" + (me == null ? 401 : 404) + "}");
            return null;
        }
        return user;
    }

    /** The users other than user, by id. */
    private static List<String> friends(String user) {
        List<String> ids = new ArrayList<String>(PlatformState.USERS.keySet());
        ids.remove(user);
        ids.sort((a, b) -> Integer.compare(Integer.parseInt(a), Integer.parseInt(b)));
        return ids;
    }

    /** The page startIndex (from 1) .. count of ids, as the query asks. */
    private static List<String> page(HttpExchange e, List<String> ids, int[] startOut) {
        Map<String, String> q = AuthEndpoints.query(e);
        int start = Math.max(1, Integer.parseInt(q.getOrDefault("startIndex", "1")));
        int count = Integer.parseInt(q.getOrDefault("count", String.valueOf(ids.size())));
        startOut[0] = start;
        return ids.subList(Math.min(start - 1, ids.size()), Math.min(start - 1 + count, ids.size()));
    }

    private static String[] segments(HttpExchange e, String context) {
        return e.getRequestURI().getPath().substring(context.length()).split("/");
    }

    /** /people/{user}/@friends: the user's friends; /people/{user}/@self: that user. */
    static void people(HttpExchange e) throws IOException {
        String[] path = segments(e, "/api/rest/people/");
        String user = user(e, path[0]);
        if (user == null) {
            return;
        }
        List<String> all = path.length > 1 && "@self".equals(path[1]) ? List.of(user) : friends(user);
        int[] start = new int[1];
        StringBuilder entry = new StringBuilder();
        List<String> page = page(e, all, start);
        for (String id : page) {
            String name = PlatformState.USERS.get(id);
            entry.append(entry.length() == 0 ? "" : ",").append("{\"id\":\"").append(id).append("\",\"nickname\":\"")
                    .append(name).append("\",\"displayName\":\"").append(name).append("\",\"hasApp\":\"true\",\"thumbnailUrl\":\"")
                    .append(thumbnailUrl(id)).append("\"}");
        }
        AuthEndpoints.send(e, 200, "application/json", "{\"startIndex\":" + start[0] + ",\"itemsPerPage\":"
                + page.size() + ",\"totalResults\":" + all.size()
                + ",\"entry\":[" + entry + "]}");
    }

    /** A user's thumbnail: a 48x48 image in a colour of its own, from CoreEndpoints. */
    public static String thumbnailUrl(String id) {
        return String.format("http://open-sb.talveren.net/core/image/48x48/%06x.png", (id.hashCode() * 2654435761L) & 0xffffff);
    }

    /** /ignorelist/{user}/@all: whom the user ignores. */
    static void ignoreList(HttpExchange e) throws IOException {
        String user = user(e, segments(e, "/api/rest/ignorelist/")[0]);
        if (user == null) {
            return;
        }
        List<String> all = new ArrayList<String>(IGNORED.getOrDefault(user, Set.of()));
        all.sort(null);
        int[] start = new int[1];
        StringBuilder entry = new StringBuilder();
        for (String id : page(e, all, start)) {
            entry.append(entry.length() == 0 ? "" : ",").append("{\"ignorelistId\":\"").append(id).append("\"}");
        }
        AuthEndpoints.send(e, 200, "application/json", "{\"startIndex\":" + start[0] + ",\"totalResults\":" + all.size()
                + ",\"entry\":[" + entry + "]}");
    }

    /** /friend/{user}/{app}/@all: the user's friends in the app; /friend/{user}/@app/{target}: their relationship. */
    static void friend(HttpExchange e) throws IOException {
        String[] path = segments(e, "/api/rest/friend/");
        String user = user(e, path[0]);
        if (user == null) {
            return;
        }
        if (path.length < 3 || !"@all".equals(path[2])) {
            String target = path.length < 3 ? null : path[2];
            boolean friend = target != null && friends(user).contains(target);
            AuthEndpoints.send(e, 200, "application/json", "{\"entry\":\"" + (friend ? "friend" : "none") + "\"}");
            return;
        }
        int[] start = new int[1];
        List<String> page = page(e, friends(user), start);
        StringBuilder entry = new StringBuilder();
        for (String id : page) {
            entry.append(entry.length() == 0 ? "" : ",").append("{\"relation_id\":\"").append(user).append('-').append(id)
                    .append("\",\"graph_id\":\"").append(user).append("\",\"user_id\":\"").append(id).append("\"}");
        }
        AuthEndpoints.send(e, 200, "application/json", "{\"startIndex\":\"" + start[0] + "\",\"itemsPerPage\":\""
                + page.size() + "\",\"entry\":[" + entry + "]}");
    }

    /** /friend_count/{user}/{app}/@all */
    static void friendCount(HttpExchange e) throws IOException {
        String user = user(e, segments(e, "/api/rest/friend_count/")[0]);
        if (user != null) {
            AuthEndpoints.send(e, 200, "application/json", "{\"entry\":" + friends(user).size() + "}");
        }
    }

    /** POST app_id=..&image=<base64 JPEG>: the page telling what was shared. */
    static void share(HttpExchange e) throws IOException {
        Map<String, String> form = AuthEndpoints.decode(new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        BufferedImage image = null;
        if (form.get("image") != null) {
            image = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(form.get("image"))));
        }
        if (!"POST".equals(e.getRequestMethod()) || form.get("app_id") == null || image == null) {
            AuthEndpoints.send(e, 400, "text/html", "<html><body>Nothing to share.</body></html>");
            return;
        }
        AuthEndpoints.send(e, 200, "text/html", "<html><body><h1>Share</h1><p>app " + form.get("app_id") + ": a "
                + image.getWidth() + "x" + image.getHeight() + " image</p></body></html>");
    }
}
