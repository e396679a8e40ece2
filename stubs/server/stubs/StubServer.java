/*
 * Stand-in for the shop's servers (app API, member site, coupon and push servers, ranking API):
 * a small HTTP and HTTPS server on 127.0.0.1 that answers the paths the app calls with the JSON
 * its models parse, from the data files in stubs/data, filtered by the request's parameters.
 * Registrations (device tokens, stores) are kept in memory. stubs/hosts points the shop's host
 * names here; the certificate is made at build time (pom.xml). Started by the tests that need it
 * and by the start runner.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer implements HttpHandler {

    private static final String RUNNING = "stub.server.running";

    /** Device tokens registered for push, and the stores each one follows. */
    static final Map<String, Set<String>> PUSH = new ConcurrentHashMap<String, Set<String>>();

    private final Path data = Paths.get(System.getProperty("stub.data", "stubs/data"));

    /** Starts the servers once for this JVM (the test sandboxes share them). */
    public static synchronized void start() throws Exception {
        if (System.getProperty(RUNNING) != null) {
            return;
        }
        StubServer handler = new StubServer();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", handler);
        http.start();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", handler);
        https.start();
        System.setProperty(RUNNING, "true");
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("stub.storepass").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                try {
                    params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (IllegalArgumentException | IOException e) {
                    // a malformed pair is left out
                }
            }
        }
        return params;
    }

    static String cookie(HttpExchange exchange, String name) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    private JSONObject json(String name) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(data.resolve(name)), StandardCharsets.UTF_8));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        try {
            Object body = answer(exchange, host, path, q);
            if (body instanceof Integer) {
                send(exchange, (Integer) body, "text/plain", new byte[0]);
            } else if (body instanceof byte[]) {
                send(exchange, 200, "image/png", (byte[]) body);
            } else if (body != null) {
                send(exchange, 200, body instanceof String ? "text/html; charset=UTF-8" : "application/json; charset=UTF-8",
                        body.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The body for a request: a JSONObject, an HTML String, PNG bytes, a bare status, or null for 404. */
    private Object answer(HttpExchange exchange, String host, String path, Map<String, String> q) throws Exception {
        if (path.startsWith("/appapi/images/")) {
            Path image = data.resolve("images").resolve(path.substring("/appapi/images/".length()));
            return Files.exists(image) ? Files.readAllBytes(image) : null;
        }
        if (path.startsWith("/appapi/")) {
            return appApi(path.substring("/appapi/".length()), q);
        }
        if (host.equals("tws.shop.example") && path.equals("/media/v0/works/rankingresult.json")) {
            JSONObject data = json("rankingresult.json");
            String code = String.valueOf(q.get("rankingConcentrationCd"));
            return new JSONObject().put("rankingTitle", data.getJSONObject("titles").optString(code))
                    .put("rankingConcentrationCd", code).put("totalingPeriod", data.getString("totalingPeriod"))
                    .put("entry", data.getJSONArray("entry"));
        }
        if (host.equals("www.shop.example") && path.equals("/SpSearch/app.psgi")
                || host.equals("www.rental-shop.example") && path.equals("/SpStoreSearch/app.psgi")) {
            return member(exchange, q);
        }
        if (host.equals("ap.recognition.example")) {
            return recognition(exchange, path);
        }
        if (host.equals("t7.analytics.example")) {
            return tracking(exchange, path);
        }
        if (host.equals("api.ranking-shop.example") && path.equals("/media/v0/works/detail.json")) {
            return json("works.json").optJSONObject(String.valueOf(q.get("urlCd")));
        }
        if (host.equals("www.valrovex.co.jp")) {
            return history(exchange, path, q);
        }
        if (host.equals("api.example") && path.equals("/api/mcl")) {
            JSONObject coupons = json("coupons.json");
            String store = String.valueOf(q.get("fcid"));
            JSONArray list = coupons.getJSONObject("coupons").optJSONArray(store);
            list = list == null ? new JSONArray() : list;
            return new JSONObject().put("data", new JSONObject().put("fcid", store).put("count", list.length())
                    .put("couponInfo", list));
        }
        if (host.equals("api.example") && path.startsWith("/api/")) {
            return push(path.substring("/api/".length()), q);
        }
        if (host.equals("c.coupon-shop.example") && path.equals("/api/mc")) {
            JSONObject detail = json("coupons.json").getJSONObject("details").optJSONObject(String.valueOf(q.get("sendId")));
            return detail == null ? null : new JSONObject().put("data", detail);
        }
        if (host.equals("www.coupon-shop.example")) {
            JSONObject coupons = json("coupons.json");
            if (path.equals("/tol/tap/clm/menu_to_couponview.json")) {
                return new JSONObject().put("couponConfig", coupons.getJSONArray("config"));
            } else if (path.startsWith("/clm/api/qr/")) {
                String qrpath = coupons.getJSONObject("qr").optString(path.substring("/clm/api/qr/".length()), null);
                return qrpath == null ? null : new JSONObject().put("qrpath", qrpath);
            } else if (path.startsWith("/tsearch/cl/img/")) {
                // an incentive image: the ones the data names, else no image (the name is shown as text)
                String name = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.png$", "");
                return coupons.getJSONArray("images").toString().contains("\"" + name + "\"")
                        ? Files.readAllBytes(data.resolve("images/campaign.png")) : null;
            }
        }
        if (host.equals("c.shop.example") && path.equals("/mfl")) {
            // the coupon notice: a link to the coupon list when a followed store has coupons
            Set<String> stores = q.containsKey("devicetoken") ? PUSH.get(q.get("devicetoken")) : null;
            JSONArray couponStores = json("coupons.json").getJSONArray("stores");
            boolean any = false;
            for (int i = 0; stores != null && i < couponStores.length(); i++) {
                any |= stores.contains(couponStores.getString(i));
            }
            return "<html><body>" + (any ? "<a href=\"/mcl?f=1\">クーポン</a>" : "") + "</body></html>";
        }
        return null;
    }

    private Object appApi(String name, Map<String, String> q) throws Exception {
        switch (name) {
        case "Info":
        case "ChangeImage":
        case "ContentsView":
        case "WebMagazine":
        case "RelationalService":
            return json(name + ".json");
        case "Recommend":
            return json(name + ".json").optJSONObject(String.valueOf(q.get("contentsNo")));
        case "PageAd":
            JSONArray ads = json(name + ".json").optJSONArray(String.valueOf(q.get("tapNo")));
            ads = ads == null ? new JSONArray() : ads;
            return new JSONObject().put("result", 0).put("count", ads.length()).put("entry", ads);
        case "Release":
            return releases(q);
        case "BuyList":
            return buyList(q);
        case "Store":
            return stores(q);
        case "Special":
            return json(name + ".json").optJSONObject(String.valueOf(q.get("contentsNo")));
        default:
            return null;
        }
    }

    /**
     * The stores (with productKey: those that have it in stock), the nearest first when a point (lat,
     * lon in microdegrees) is given; at most 20 then.
     */
    private JSONObject stores(Map<String, String> q) throws Exception {
        JSONObject data = json("Store.json");
        JSONArray all = data.getJSONArray("stores");
        // with a product: the stores that have it in stock
        JSONArray stock = q.containsKey("productKey") ? data.getJSONObject("stock").optJSONArray(q.get("productKey")) : null;
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < all.length(); i++) {
            if (stock == null && !q.containsKey("productKey")
                    || stock != null && stock.toString().contains("\"" + all.getJSONObject(i).getString("storeId") + "\"")) {
                list.add(all.getJSONObject(i));
            }
        }
        if (q.containsKey("lat") && q.containsKey("lon")) {
            final long lat = Long.parseLong(q.get("lat"));
            final long lon = Long.parseLong(q.get("lon"));
            list.sort(Comparator.comparingDouble(
                    (JSONObject store) -> Math.hypot(store.optLong("lat") - lat, store.optLong("lon") - lon)));
            list = list.subList(0, Math.min(20, list.size()));
        }
        return new JSONObject().put("result", 0).put("count", list.size()).put("entry", new JSONArray(list));
    }

    /** The releases of a category in the asked week (the data gives each its day in that week). */
    private JSONObject releases(Map<String, String> q) throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        Date from = day.parse(q.get("releaseDateFrom"));
        Date to = day.parse(q.get("releaseDateTo"));
        JSONArray all = json("Release.json").getJSONArray("release");
        JSONArray found = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject release = all.getJSONObject(i);
            Date date = new Date(from.getTime() + release.getInt("weekday") * 86400000L);
            if (release.getString("categoryCd").equals(q.get("category")) && !date.after(to)) {
                found.put(new JSONObject(release.toString()).put("releaseDate", day.format(date)));
            }
        }
        return new JSONObject().put("result", 0).put("count", found.length()).put("release", found);
    }

    /** Buy-back prices: the per-genre counts (countOnly), or a page of products filtered as asked. */
    private JSONObject buyList(Map<String, String> q) throws Exception {
        // storeId may list several stores (the registered ones), whose products are then put together
        JSONObject stores = json("BuyList.json").getJSONObject("stores");
        JSONArray products = new JSONArray();
        int buyFlg = 0;
        for (String id : String.valueOf(q.get("storeId")).split(",")) {
            JSONObject store = stores.optJSONObject(id);
            for (int i = 0; store != null && i < store.getJSONArray("products").length(); i++) {
                products.put(store.getJSONArray("products").get(i));
            }
            buyFlg = Math.max(buyFlg, store == null ? 0 : store.getInt("buyFlg"));
        }
        if (q.containsKey("countOnly")) {
            int[] counts = new int[4];
            for (int i = 0; i < products.length(); i++) {
                counts[Math.min(3, Integer.parseInt(products.getJSONObject(i).getString("buyGenre")) - 1)]++;
            }
            JSONObject summary = new JSONObject().put("storeId", q.get("storeId")).put("buyFlg", buyFlg)
                    .put("mediaBuyCount", counts[0]).put("bookBuyCount", counts[1]).put("tcBuyCount", counts[2])
                    .put("gameBuyCount", counts[3]).put("storeProductCount", products.length());
            return new JSONObject().put("result", 0).put("store", new JSONArray().put(summary));
        }
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            if (product.getString("buyGenre").equals(q.get("buyGenre"))
                    && (!q.containsKey("keyword") || product.getString("productName").contains(q.get("keyword")))
                    && (!q.containsKey("charcterSearchCd")
                            || product.getInt("kana") == Integer.parseInt(q.get("charcterSearchCd")) - 1)) {
                found.add(product);
            }
        }
        int count = Integer.parseInt(q.get("count"));
        int from = Math.min(found.size(), (Integer.parseInt(q.get("page")) - 1) * count);
        return new JSONObject().put("result", 0).put("totalCount", found.size()).put("store", new JSONArray()
                .put(new JSONObject().put("products", new JSONArray(found.subList(from, Math.min(found.size(), from + count))))));
    }

    /**
     * The cover-photo recognition server: the animation metadata, and for a posted snapshot the
     * answer of the data file's band for the photo's mean grey level.
     */
    private Object recognition(HttpExchange exchange, String path) throws Exception {
        JSONObject data = json("recognition.json");
        if (path.equals("/meta")) {
            return data.getJSONObject("meta");
        } else if (path.equals("/anim.zip")) {
            return Files.readAllBytes(this.data.resolve("anim.zip"));
        } else if (!path.equals("/content") || !"POST".equals(exchange.getRequestMethod())) {
            return null;
        }
        byte[] body = readAll(exchange.getRequestBody());
        int start = indexOf(body, new byte[] {(byte) 0xFF, (byte) 0xD8}, 0);
        BufferedImage photo = start < 0 ? null : ImageIO.read(new ByteArrayInputStream(body, start, body.length - start));
        if (photo == null) {
            return 400;
        }
        long sum = 0;
        for (int y = 0; y < photo.getHeight(); y++) {
            for (int x = 0; x < photo.getWidth(); x++) {
                int rgb = photo.getRGB(x, y);
                sum += ((rgb >> 16 & 0xFF) + (rgb >> 8 & 0xFF) + (rgb & 0xFF)) / 3;
            }
        }
        long grey = sum / ((long) photo.getWidth() * photo.getHeight());
        JSONArray bands = data.getJSONArray("byGrey");
        for (int i = 0; i < bands.length(); i++) {
            JSONObject band = bands.getJSONObject(i);
            if (grey < band.getInt("below")) {
                if (band.has("status")) {
                    return band.getInt("status");
                }
                JSONArray contents = band.getJSONArray("contents");
                return new JSONObject().put("count", contents.length()).put("contents", contents);
            }
        }
        return 500;
    }

    /** Requests the tracking sender made, as "/hits" lists them; "/fail" makes the next ones fail. */
    private static final List<String> HITS = new ArrayList<String>();
    private static volatile boolean failing;

    private Object tracking(HttpExchange exchange, String path) throws Exception {
        if (path.equals("/hits")) {
            synchronized (HITS) {
                return new JSONObject().put("hits", new JSONArray(HITS));
            }
        } else if (path.equals("/fail") || path.equals("/recover")) {
            failing = path.equals("/fail");
            return new JSONObject();
        }
        if (failing) {
            return 503;
        }
        synchronized (HITS) {
            HITS.add(exchange.getRequestURI().toString());
        }
        return new JSONObject();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            if (data[i] == pattern[0] && data[i + 1] == pattern[1]) {
                return i;
            }
        }
        return -1;
    }

    /** The purchase history of the member whose session the cookie carries, and the review state. */
    private Object history(HttpExchange exchange, String path, Map<String, String> q) throws Exception {
        JSONObject data = json("history.json");
        String session = cookie(exchange, "TOLSES");
        boolean member = session != null && data.getJSONArray("sessions").toString().contains("\"" + session + "\"");
        if (path.equals("/SakuhinReview/chk_reviewstate.psgi")) {
            return data.getJSONArray("reviewed").toString().contains("\"" + q.get("urlCd") + "\"") ? 409 : 200;
        }
        if (!path.equals("/ValrovexLog/get_history.psgi")) {
            return null;
        }
        JSONArray all = member ? data.getJSONArray("datalist") : new JSONArray();
        int start = Integer.parseInt(q.get("startindex"));
        int end = Math.min(Integer.parseInt(q.get("endindex")), all.length());
        JSONArray page = new JSONArray();
        for (int i = start - 1; i < end; i++) {
            page.put(all.get(i));
        }
        return new JSONObject().put("datalist", page).put("header", new JSONObject().put("startindex", start)
                .put("endindex", end).put("totalcount", all.length()).put("errorcd", member ? "0" : "E01"));
    }

    /** The push server: device tokens and the stores each follows; closed stores from the data. */
    private JSONObject push(String name, Map<String, String> q) throws Exception {
        String token = q.get("devicetoken");
        if (token == null) {
            return null;
        }
        List<String> ids = q.containsKey("fcid") ? Arrays.asList(q.get("fcid").split(",")) : new ArrayList<String>();
        JSONObject ok = new JSONObject().put("result", 0);
        switch (name) {
        case "registerDeviceToken":
            PUSH.putIfAbsent(token, ConcurrentHashMap.<String>newKeySet());
            return ok;
        case "unregisterDeviceToken":
            PUSH.remove(token);
            return ok;
        case "registerShop":
            Set<String> stores = PUSH.computeIfAbsent(token, t -> ConcurrentHashMap.<String>newKeySet());
            if ("true".equals(q.get("replace"))) {
                stores.clear();
            }
            stores.addAll(ids);
            return ok;
        case "unregisterShop":
            PUSH.getOrDefault(token, ConcurrentHashMap.<String>newKeySet()).removeAll(ids);
            return ok;
        case "deleteClosedShop":
            JSONArray closedStores = json("Store.json").getJSONArray("closed");
            JSONArray closed = new JSONArray();
            for (int i = 0; i < closedStores.length(); i++) {
                if (ids.contains(closedStores.getString(i))) {
                    closed.put(closedStores.getString(i));
                }
            }
            return ok.put("data", new JSONObject().put("count", ids.size() - closed.length()).put("fcid", closed.toString()));
        default:
            return null;
        }
    }

    private Object member(HttpExchange exchange, Map<String, String> q) throws Exception {
        String tolid = cookie(exchange, "tolid");
        switch (String.valueOf(q.get("c"))) {
        case "api_getLoginStatus":
            return new JSONObject().put("tolid", tolid == null ? "" : tolid);
        case "api_myfc":
            JSONObject members = json("members.json");
            return new JSONObject().put("tenpoList",
                    tolid != null && members.has(tolid) ? members.getJSONArray(tolid) : new JSONArray());
        case "api_encDeviceToken":
            String token = q.get("token");
            return token == null ? null : new JSONObject().put("token",
                    Base64.getUrlEncoder().withoutPadding().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
        default:
            return null;
        }
    }
}
