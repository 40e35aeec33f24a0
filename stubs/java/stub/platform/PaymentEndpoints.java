package stub.platform;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the platform's payment endpoints (part of the platform server stand-in): the coin
 * purchase on the payment host (resource list and files, product list, commit, transaction lock),
 * on the API host the shop, the coin consume (create, commit, status) and the balance, and on the
 * id host the phone PIN (request by SMS or voice, commit). It answers from what it was sent and what it
 * holds: the products and shop items a test put in, the orders committed, the coins they gave,
 * the consumes made and the PINs it sent.
 */
public class PaymentEndpoints {
    static final Map<String, JsonObject> sProducts = new LinkedHashMap<String, JsonObject>();
    static final Map<String, JsonObject> sShopItems = new LinkedHashMap<String, JsonObject>();
    static final Map<String, Long> sBalances = new HashMap<String, Long>();
    static final Map<String, JsonObject> sOrders = new LinkedHashMap<String, JsonObject>();
    static final Map<String, JsonObject> sConsumes = new LinkedHashMap<String, JsonObject>();
    static final Map<String, String> sPins = new HashMap<String, String>();
    static final List<String> sLockReleases = new ArrayList<String>();
    static final SecureRandom RANDOM = new SecureRandom();
    static int sNextConsumeId = 1;

    /** A test's call: the payment server sells this coin product. */
    public static synchronized void putProduct(String productId, String displayName, double totalPrice, long coins) {
        JsonObject p = new JsonObject();
        p.addProperty("productId", productId);
        p.addProperty("displayName", displayName);
        p.addProperty("totalPrice", totalPrice);
        p.addProperty("coins", coins);
        sProducts.put(productId, p);
    }

    /** A test's call: the app's shop sells this item for coins. */
    public static synchronized void putShopItem(String shopItemId, String itemName, double unitPrice) {
        JsonObject i = new JsonObject();
        i.addProperty("shop_item_id", shopItemId);
        i.addProperty("item_id", "item." + shopItemId);
        i.addProperty("item_name", itemName);
        i.addProperty("unit_price", unitPrice);
        i.addProperty("quantity", 1);
        sShopItems.put(shopItemId, i);
    }

    /** A test's call: coins the user bought elsewhere. */
    public static synchronized void deposit(String userId, long coins) {
        sBalances.put(userId, balance(userId) + coins);
    }

    public static synchronized long balance(String userId) {
        Long b = sBalances.get(userId);
        return b == null ? 0 : b;
    }

    /** The order committed under this id, or null. */
    public static synchronized JsonObject order(String orderId) {
        return sOrders.get(orderId);
    }

    /** The PIN last sent to this phone number, as the phone would receive it. */
    public static synchronized String pin(String telno) {
        return sPins.get(telno);
    }

    public static synchronized int lockReleases() {
        return sLockReleases.size();
    }

    public static synchronized void clear() {
        sProducts.clear();
        sShopItems.clear();
        sBalances.clear();
        sOrders.clear();
        sConsumes.clear();
        sPins.clear();
        sLockReleases.clear();
    }

    // ---- payment host

    /** R1-R6: the payment host's root, whose requests are told apart by mode and act. */
    static synchronized void handlePayment(HttpExchange ex) throws IOException {
        Map<String, String> q = AuthEndpoints.query(ex);
        String act = q.get("act");
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        if ("page".equals(act) && "resources_purchase_list".equals(q.get("page"))) {
            JsonObject files = new JsonObject();
            files.addProperty("history.html", base + "?mode=static&act=resource&name=history.html");
            JsonObject list = new JsonObject();
            list.add("purchase", files);
            send(ex, 200, list.toString());
        } else if ("resource".equals(act) && "history.html".equals(q.get("name"))) {
            StringBuilder html = new StringBuilder("<html><body><ul>");
            for (JsonObject o : sOrders.values()) {
                html.append("<li>").append(o.get("orderId").getAsString()).append(" ")
                        .append(o.get("productId").getAsString()).append("</li>");
            }
            send(ex, 200, html.append("</ul></body></html>").toString());
        } else if ("google_iab_product_list".equals(act)) {
            JsonArray products = new JsonArray();
            for (JsonObject p : sProducts.values()) {
                products.add(p);
            }
            JsonObject res = new JsonObject();
            res.add("products", products);
            send(ex, 200, res.toString());
        } else if ("google_iab_commit".equals(act)) {
            send(ex, 200, commit(body(ex)).toString());
        } else if ("google_iab_transaction_lock".equals(act) && "DELETE".equals(ex.getRequestMethod())) {
            sLockReleases.add(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
            send(ex, 200, "{\"status\":\"0\"}");
        } else {
            send(ex, 404, "{}");
        }
    }

    /**
     * R4/R5: {"json": the market's signed data, "signature"}. Status 0 committed, -1 already
     * committed, -2 unreadable or unsigned, -3 an order for no user; each purchased order of a known
     * product gives the user (the developer payload's user_id) its coins.
     */
    static JsonObject commit(String body) {
        JsonObject res = new JsonObject();
        JsonArray results = new JsonArray();
        String status = "0";
        try {
            JsonObject req = JsonParser.parseString(body).getAsJsonObject();
            String signature = req.has("signature") && !req.get("signature").isJsonNull() ? req.get("signature").getAsString() : "";
            JsonObject data = JsonParser.parseString(req.get("json").getAsString()).getAsJsonObject();
            if (signature.isEmpty()) {
                status = "-2";
            } else {
                JsonArray orders;
                if (data.has("orders")) {
                    orders = data.getAsJsonArray("orders");
                } else {
                    orders = new JsonArray();
                    orders.add(data);
                }
                for (JsonElement e : orders) {
                    JsonObject o = e.getAsJsonObject();
                    String orderId = o.get("orderId").getAsString();
                    String userId = payloadValue(o, "user_id");
                    if (sOrders.containsKey(orderId)) {
                        status = "-1";
                    } else if (userId.isEmpty()) {
                        status = "-3";
                    } else if (o.has("purchaseState") && o.get("purchaseState").getAsInt() == 0) {
                        JsonObject product = sProducts.get(o.get("productId").getAsString());
                        long coins = product == null ? 0 : product.get("coins").getAsLong();
                        sBalances.put(userId, balance(userId) + coins);
                        sOrders.put(orderId, o);
                    }
                    JsonObject r = new JsonObject();
                    r.addProperty("orderId", orderId);
                    r.addProperty("productId", o.get("productId").getAsString());
                    r.addProperty("balance", balance(userId));
                    results.add(r);
                }
            }
        } catch (RuntimeException e) {
            status = "-2";
        }
        res.addProperty("status", status);
        res.add("results", results);
        return res;
    }

    static String payloadValue(JsonObject order, String key) {
        if (order.has("developerPayload")) {
            for (String pair : order.get("developerPayload").getAsString().split(",")) {
                if (pair.startsWith(key + "=")) {
                    return pair.substring(key.length() + 1);
                }
            }
        }
        return "";
    }

    // ---- API host (3-legged OAuth: the user is that of the request's access token; a consume's
    // status also answers a 2-legged request, signed by the consumer alone, for the user in its path)

    static void register(HttpServer server) {
        server.createContext("/api/rest/payment/", PaymentEndpoints::api);
        server.createContext("/api/rest/balance/@me/@self", PaymentEndpoints::api);
    }

    /** R7-R12, by path. */
    static synchronized void api(HttpExchange ex) throws IOException {
        String userId = AuthEndpoints.accessUser(ex);
        String path = ex.getRequestURI().getPath().substring("/api/rest".length());
        boolean status = path.matches("/payment/user/[^/]+/app/consume/[^/:]+");
        if (userId == null && !(status && AuthEndpoints.verify(ex, null) != null)) {
            send(ex, 401, "{\"code\":401}");
            return;
        }
        Map<String, String> q = AuthEndpoints.query(ex);
        if (path.startsWith("/payment/app/shop/item/")) {
            JsonObject item = sShopItems.get(path.substring("/payment/app/shop/item/".length()));
            if (item == null) {
                send(ex, 404, "{}");
            } else {
                JsonArray items = new JsonArray();
                items.add(item);
                JsonObject entry = new JsonObject();
                entry.add("shop_items", items);
                send(ex, 200, wrap(entry));
            }
        } else if (path.equals("/payment/app/shop")) {
            int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
            int limit = Integer.parseInt(q.getOrDefault("limit", "10"));
            List<JsonObject> all = new ArrayList<JsonObject>(sShopItems.values());
            JsonArray items = new JsonArray();
            for (int i = offset; i < Math.min(all.size(), offset + limit); i++) {
                items.add(all.get(i));
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("offset", offset);
            entry.addProperty("limit", limit);
            entry.addProperty("has_more", offset + limit < all.size());
            entry.add("shop_items", items);
            send(ex, 200, wrap(entry));
        } else if (path.equals("/payment/user/me/app/consume/:create")) {
            send(ex, 200, wrap(createConsume(userId, JsonParser.parseString(body(ex)).getAsJsonObject())));
        } else if (path.startsWith("/payment/user/me/app/consume/") && path.endsWith("/:commit")) {
            String id = path.substring("/payment/user/me/app/consume/".length(), path.length() - "/:commit".length());
            JsonObject consume = sConsumes.get(id);
            if (consume == null || !userId.equals(consume.get("user_id").getAsString())) {
                send(ex, 404, "{}");
                return;
            }
            if (consume.get("status").getAsInt() == 1) {
                long total = consume.get("total").getAsLong();
                boolean enough = balance(userId) >= total;
                if (enough) {
                    sBalances.put(userId, balance(userId) - total);
                }
                consume.addProperty("status", enough ? 2 : 4);
                consume.add("callback_url", JsonParser.parseString(body(ex)).getAsJsonObject().get("callback_url"));
            }
            send(ex, 200, wrap(consume));
        } else if (status) {
            String[] parts = path.split("/");
            JsonObject consume = sConsumes.get(parts[6]);
            boolean own = consume != null && parts[3].equals(consume.get("user_id").getAsString());
            send(ex, own ? 200 : 404, own ? wrap(consume) : "{}");
        } else if (path.equals("/balance/@me/@self")) {
            JsonObject entry = new JsonObject();
            entry.addProperty("user_id", userId);
            entry.addProperty("platform", q.get("platform"));
            entry.addProperty("coin_type", 1);
            entry.addProperty("balance", String.valueOf(balance(userId)));
            send(ex, 200, wrap(entry));
        } else {
            send(ex, 404, "{}");
        }
    }

    /** R10: the items (shop ids or payment items) priced, the user's balance, status 1 (open). */
    static JsonObject createConsume(String userId, JsonObject req) {
        JsonArray items = new JsonArray();
        if (req.has("shop_items")) {
            for (JsonElement id : req.getAsJsonArray("shop_items")) {
                JsonObject item = sShopItems.get(id.getAsString());
                if (item != null) {
                    items.add(item.deepCopy());
                }
            }
        } else if (req.has("payment_items")) {
            items = req.getAsJsonArray("payment_items").deepCopy();
        }
        long total = 0;
        for (JsonElement e : items) {
            JsonObject i = e.getAsJsonObject();
            total += (long) (i.get("unit_price").getAsDouble() * i.get("quantity").getAsInt());
        }
        String id = String.valueOf(sNextConsumeId++);
        JsonObject user = new JsonObject();
        user.addProperty("user_status", 0);
        user.addProperty("iab_app_id", "58737");
        user.addProperty("balance", balance(userId));
        JsonObject entry = new JsonObject();
        entry.addProperty("consume_id", id);
        entry.addProperty("status", 1);
        entry.addProperty("user_id", userId);
        entry.addProperty("total", total);
        entry.add("payment_items", items);
        entry.add("user", user);
        entry.addProperty("settlement_url", "http://payment-sb.talveren.net/?mode=static&act=settlement&consume_id=" + id);
        sConsumes.put(id, entry);
        return entry;
    }

    // ---- id host: the phone PIN

    /**
     * The pages at a host's root that the id service leaves: the payment host's, and the id
     * service's PIN pages ("/?action=..."); false for none of them.
     */
    static synchronized boolean handleAction(HttpExchange ex, String action) throws IOException {
        if (String.valueOf(ex.getRequestHeaders().getFirst("Host")).startsWith("payment")) {
            handlePayment(ex);
            return true;
        }
        switch (action) {
        case "register_sms_pincode":
        case "upgrade_sms_pincode":
        case "reauthorize_sms_pincode":
            requestPin(ex);
            return true;
        case "register_sms_commit":
        case "upgrade_sms_commit":
        case "reauthorize_sms_commit":
            commitPin(ex, action.substring(0, action.indexOf('_')));
            return true;
        default:
            return false;
        }
    }

    /**
     * R14/R15: a new 4-digit PIN for the phone number, kept for the commit (400 for no number). The
     * stand-in sends no SMS or call: pin(telno) is what the phone would get.
     */
    static void requestPin(HttpExchange ex) throws IOException {
        JsonObject req = JsonParser.parseString(body(ex)).getAsJsonObject();
        String telno = req.has("telno") ? req.get("telno").getAsString() : "";
        if (telno.isEmpty()) {
            send(ex, 400, "{\"error\":\"no telno\"}");
            return;
        }
        sPins.put(telno, String.format("%04d", RANDOM.nextInt(10000)));
        send(ex, 200, "{}");
    }

    /**
     * R13: the PIN must be the one sent to that number (401 otherwise). Upgrade makes the user a
     * normal one; register (a new user) and reauthorize (the given user) get an access token and
     * a session cookie.
     */
    static void commitPin(HttpExchange ex, String kind) throws IOException {
        JsonObject req = JsonParser.parseString(body(ex)).getAsJsonObject();
        String telno = req.get("telno").getAsString();
        String pin = sPins.get(telno);
        if (pin == null || !pin.equals(req.get("pincode").getAsString())) {
            send(ex, 401, "{\"error\":\"invalid pincode\"}");
            return;
        }
        sPins.remove(telno);
        String userId = req.has("user_id") ? req.get("user_id").getAsString() : null;
        if (kind.equals("upgrade")) {
            AuthEndpoints.GRADES.put(userId, 2);
            send(ex, 200, "{}");
            return;
        }
        if (kind.equals("register") || !PlatformState.USERS.containsKey(userId)) {
            userId = PlatformState.newId();
            PlatformState.USERS.put(userId, req.has("nick_name") ? req.get("nick_name").getAsString() : "user" + userId);
            AuthEndpoints.GRADES.put(userId, 2);
        }
        String access = "at" + UUID.randomUUID().toString().replace("-", "");
        String secret = UUID.randomUUID().toString();
        PlatformState.TOKENS.put(access, userId);
        AuthEndpoints.TOKEN_SECRETS.put(access, secret);
        JsonObject res = new JsonObject();
        res.addProperty("oauth_token", access);
        res.addProperty("oauth_token_secret", secret);
        res.addProperty("user_id", userId);
        ex.getResponseHeaders().add("Set-Cookie", "gssid=" + UUID.randomUUID().toString().replace("-", "") + "; path=/");
        send(ex, 200, res.toString());
    }

    static String wrap(JsonObject entry) {
        JsonObject res = new JsonObject();
        res.add("entry", entry);
        return res.toString();
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange ex, int status, String body) throws IOException {
        AuthEndpoints.send(ex, status, "application/json; charset=utf-8", body);
    }
}
