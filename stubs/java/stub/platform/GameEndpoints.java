// Part of the platform server stand-in (PlatformServer): the game's server behind the platform, for
// the game's first page, which the main screen opens (GET, or a POST of the container's form when
// firstPageURL is set). Answers from the request: the page tells the cookies and the form it was
// sent, and refuses a request without the container's cookies.
package stub.platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public class GameEndpoints {
    public static void register(HttpServer server) {
        server.createContext("/app/", GameEndpoints::firstPage);
    }

    static void firstPage(HttpExchange ex) throws IOException {
        Map<String, String> cookies = new TreeMap<>();
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String part : header.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                }
            }
        }
        if (!cookies.containsKey("mdName") || !cookies.containsKey("mdVersion")) {
            send(ex, 403, "text/plain", "no container cookies".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> form = new TreeMap<>();
        if ("POST".equals(ex.getRequestMethod())) {
            form.putAll(AuthEndpoints.decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        StringBuilder html = new StringBuilder("<html><head><title>MillionLive</title></head><body><h1>")
                .append(ex.getRequestURI().getPath()).append("</h1><p>").append(ex.getRequestMethod())
                .append(" with cookies ").append(cookies).append("</p>");
        if (!form.isEmpty()) {
            html.append("<p>form ").append(form).append("</p>");
        }
        send(ex, 200, "text/html; charset=utf-8", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
