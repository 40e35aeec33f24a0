/*
 * Part of the platform server stand-in (PlatformServer): the request layer's endpoints.
 * /core/echo answers with what it was sent (the body, or the query of a bodiless request), with the
 * status the request names (?status=404); /core/image/<w>x<h>/<rrggbb>.png draws a PNG of that
 * size and colour.
 */
package stub.platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class CoreEndpoints {
    private static final Pattern STATUS = Pattern.compile("(?:^|&)status=(\\d{3})");
    private static final Pattern IMAGE = Pattern.compile("/core/image/(\\d+)x(\\d+)/([0-9a-fA-F]{6})\\.png");

    private CoreEndpoints() {
    }

    static void register(HttpServer server) {
        server.createContext("/core/echo", CoreEndpoints::echo);
        server.createContext("/core/image/", CoreEndpoints::image);
    }

    private static void echo(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String query = ex.getRequestURI().getRawQuery();
        if (body.length == 0 && query != null) {
            body = query.getBytes("UTF-8");
        }
        Matcher status = STATUS.matcher(query == null ? "" : query);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        GameEndpoints.send(ex, status.find() ? Integer.parseInt(status.group(1)) : 200,
                type != null ? type : "text/plain; charset=UTF-8", body);
    }

    private static void image(HttpExchange ex) throws IOException {
        Matcher m = IMAGE.matcher(ex.getRequestURI().getPath());
        if (!m.matches()) {
            GameEndpoints.send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        int w = Integer.parseInt(m.group(1));
        int h = Integer.parseInt(m.group(2));
        int rgb = Integer.parseInt(m.group(3), 16);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        GameEndpoints.send(ex, 200, "image/png", png.toByteArray());
    }
}
