// Stand-in for the shop's REST server, used by tests and the local start; not the real server.
// It keeps its state in memory, seeded from one data file (stubs/server/shop-data.json), and
// computes every answer from that state and the request. Every answer is a JSON object, but for
// the contact form's refusal, which is plain text.
package shopserver;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.text.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Pattern;

public class ShopServer {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final Locale TR = Locale.forLanguageTag("tr");
    private static final Pattern IMAGE_NAME = Pattern.compile("[A-Za-z0-9_-]+\\.png");

    private final HttpServer http;
    private final ExecutorService pool;
    private final Path imageDir;
    private final JsonObject db;                                  // the live state
    private final Map<String, Integer> sessions = new HashMap<>(); // session cookie -> customer_id
    private final SecureRandom random = new SecureRandom();

    private ShopServer(Path dataFile, int port) throws IOException {
        try (Reader in = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            db = JsonParser.parseReader(in).getAsJsonObject();
        }
        imageDir = dataFile.toAbsolutePath().getParent().resolve("images");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newFixedThreadPool(8);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1 (port 0 = any free port). */
    public static ShopServer start(int port) throws IOException {
        ShopServer s = new ShopServer(Paths.get(System.getProperty("shopserver.data", "stubs/server/shop-data.json")), port);
        s.http.start();
        return s;
    }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    /** The whole current state as JSON text (customers, orders, stored messages ...), for tests to inspect. */
    public synchronized String stateJson() { return GSON.toJson(db); }

    public static void main(String[] args) throws IOException {
        ShopServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Shop stand-in listening on " + s.baseUrl());
    }

    // ---------------------------------------------------------------- plumbing

    /** One request: its method, path segments, params (query + form body), language and customer. */
    private static final class Req {
        String method, path, setCookie;
        boolean plainTextErrors;
        String[] seg;
        Map<String, String> params = new HashMap<>();
        Headers headers;
        String lang = "tr";
        JsonObject cust;
        String get(String k) { return params.get(k); }
        String get(String k, String def) { String v = params.get(k); return v == null ? def : v; }
    }

    private static final class ApiError extends RuntimeException {
        final int status; final String code;
        ApiError(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/images/") && IMAGE_NAME.matcher(path.substring(8)).matches()
                    && Files.isRegularFile(imageDir.resolve(path.substring(8)))) {
                byte[] png = Files.readAllBytes(imageDir.resolve(path.substring(8)));
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, png.length);
                ex.getResponseBody().write(png);
                return;
            }
            Req r = new Req();
            int status = 200;
            JsonObject body;
            String text = null;
            try {
                r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
                r.path = path.replaceAll("^/+", "").replaceAll("/+$", "");
                r.seg = r.path.split("/");
                r.headers = ex.getRequestHeaders();
                parseParams(ex.getRequestURI().getRawQuery(), r.params);
                if (!r.method.equals("GET")) parseParams(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), r.params);
                synchronized (this) {
                    identify(r);
                    body = route(r);
                }
            } catch (ApiError e) {
                status = e.status;
                body = errorBody(e.code, e.getMessage());
                if (r.plainTextErrors) text = e.getMessage();
            } catch (IllegalArgumentException e) {   // e.g. a malformed %-escape
                status = 400;
                body = errorBody("bad_request", "Bad request: " + e.getMessage());
            } catch (RuntimeException e) {
                status = 500;
                body = errorBody("server_error", "Internal error: " + e);
            }
            byte[] out = (text != null ? text : GSON.toJson(body)).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", (text != null ? "text/plain" : "application/json") + "; charset=utf-8");
            if (r.setCookie != null) ex.getResponseHeaders().add("Set-Cookie", r.setCookie);
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
        } finally {
            ex.close();
        }
    }

    private static void parseParams(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Errors carry every shape a caller reads: errors[0].message, status_message and result false. */
    private static JsonObject errorBody(String code, String message) {
        JsonArray errors = new JsonArray();
        errors.add(obj("code", code, "message", message));
        return obj("result", false, "status_message", message, "errors", errors);
    }

    private ApiError fail(Req r, int status, String code, String textKey, Object... args) {
        return new ApiError(status, code, String.format(text(r, textKey), args));
    }

    /** customer_id + token, else the session cookie, else an Authorization: Bearer token. */
    private void identify(Req r) {
        String id = r.get("customer_id"), token = r.get("token");
        if (id != null && token != null && !token.isEmpty()) {
            JsonObject c = customer(toInt(id, -1));
            if (c != null && token.equals(str(c, "token"))) r.cust = c;
        }
        String session = sessionId(r);
        if (r.cust == null && session != null && sessions.containsKey(session)) r.cust = customer(sessions.get(session));
        String auth = r.headers.getFirst("Authorization");
        if (r.cust == null && auth != null && auth.startsWith("Bearer ")) {
            String t = auth.substring(7).trim();
            for (JsonElement e : db.getAsJsonArray("customers")) {
                if (!t.isEmpty() && t.equals(str(e.getAsJsonObject(), "token"))) r.cust = e.getAsJsonObject();
            }
        }
        String lang = r.get("language_code");
        if (lang != null) {
            r.lang = lang.equals("en") ? "en" : "tr";
            if (r.cust != null) r.cust.addProperty("language", r.lang);
        } else if (r.cust != null && r.cust.has("language")) {
            r.lang = str(r.cust, "language");
        }
    }

    private static String sessionId(Req r) {
        for (String header : r.headers.getOrDefault("Cookie", List.of())) {
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("session")) return kv[1];
            }
        }
        return null;
    }

    private JsonObject requireCustomer(Req r) {
        if (r.cust == null) throw fail(r, 401, "unauthorized", "login_required");
        return r.cust;
    }

    private void requireMethod(Req r, String... methods) {
        if (!Arrays.asList(methods).contains(r.method)) throw fail(r, 405, "method_not_allowed", "bad_method", r.method);
    }

    // ---------------------------------------------------------------- routing

    private JsonObject route(Req r) {
        String p = r.path;
        String[] s = r.seg;
        if (p.equals("index.php")) {
            String route = r.get("route", "");
            requireMethod(r, "POST");
            if (route.equals("information/contact/send_mail_mobile")) {
                r.plainTextErrors = true;
                return contactForm(r);
            }
            if (route.equals("payment/bank_vpos/listcardoptions_mobile")) return cardOptions(r);
            throw fail(r, 404, "not_found", "not_found", "index.php?route=" + route);
        }
        if (s.length == 3 && s[0].equals("karaca") && s[1].equals("ean")) { requireMethod(r, "GET"); return eanLookup(r, s[2]); }
        if (s.length == 3 && p.startsWith("account/wishlist/")) { requireMethod(r, "DELETE"); return wishlistDelete(r, s[2]); }
        if (s.length >= 3 && p.startsWith("account/order/")) {
            requireMethod(r, "GET");
            if (s.length == 3) return orderDetail(r, s[2]);
            if (s.length == 4 && s[3].equals("reorder")) return reorder(r, s[2]);
        }
        switch (p) {
            case "getShopMetaData": requireMethod(r, "GET"); return shopMetaData(r);
            case "getFeaturedProducts": requireMethod(r, "GET"); return featured(r);
            case "getCategoryTree": requireMethod(r, "GET"); return categoryTree(r);
            case "getProductsOfCategory": requireMethod(r, "GET"); return productsOfCategory(r);
            case "searchProducts": requireMethod(r, "GET"); return searchProducts(r);
            case "getProduct": requireMethod(r, "GET"); return getProduct(r);
            case "getProducts": requireMethod(r, "GET"); return getProducts(r);
            case "login": requireMethod(r, "POST"); return login(r);
            case "logout": requireMethod(r, "POST"); return logout(r);
            case "registerCustomer": requireMethod(r, "POST"); return register(r);
            case "updateCustomerProfile": requireMethod(r, "POST"); return updateProfile(r);
            case "changePassword": requireMethod(r, "POST"); return changePassword(r);
            case "getCustomerAddresses": requireMethod(r, "GET"); return addresses(r);
            case "createCustomerAddress": requireMethod(r, "POST"); return saveAddress(r, true);
            case "updateCustomerAddress": requireMethod(r, "POST"); return saveAddress(r, false);
            case "deleteCustomerAddress": requireMethod(r, "POST"); return deleteAddress(r);
            case "account/wishlist": requireMethod(r, "GET"); return wishlist(r);
            case "account/order": requireMethod(r, "GET"); return orderHistory(r);
            case "cart/cart": requireMethod(r, "GET"); return cart(r);
            case "sendMessage": requireMethod(r, "POST"); return productMessage(r);
            case "demostore/shop": requireMethod(r, "GET"); return stores(r);
            case "checkout/payment_method": requireMethod(r, "GET", "POST"); return r.method.equals("POST") ? choosePayment(r) : paymentMethods(r);
            case "checkout/confirm": requireMethod(r, "GET"); return confirm(r);
            case "sendOrder": requireMethod(r, "POST"); return sendOrder(r);
            default: throw fail(r, 404, "not_found", "not_found", "/" + p);
        }
    }

    // ---------------------------------------------------------------- shop and catalogue

    private JsonObject shopMetaData(Req r) {
        JsonObject shop = db.getAsJsonObject("shop");
        JsonArray languages = new JsonArray(), installedLanguages = new JsonArray();
        for (JsonElement e : shop.getAsJsonArray("languages")) {
            languages.add(e.deepCopy());
            installedLanguages.add(str(e.getAsJsonObject(), "language_code"));
        }
        // The shop's installed lists, when its data names them; else every entry, in list order.
        if (shop.has("installed_languages")) installedLanguages = shop.getAsJsonArray("installed_languages");
        JsonArray currencies = new JsonArray(), installedCurrencies = new JsonArray(), values = new JsonArray();
        for (JsonElement e : shop.getAsJsonArray("currencies")) {
            JsonObject c = e.getAsJsonObject();
            currencies.add(obj("currency_code", str(c, "currency_code"), "name", t(c.get("name"), r.lang),
                    "symbol", str(c, "symbol"), "rtl", str(c, "rtl")));
            installedCurrencies.add(str(c, "currency_code"));
            values.add(obj("currency_code", str(c, "currency_code"), "value", str(c, "value")));
        }
        if (shop.has("installed_currencies")) installedCurrencies = shop.getAsJsonArray("installed_currencies");
        JsonArray payments = new JsonArray(), installedPayments = new JsonArray();
        for (JsonElement e : shop.getAsJsonArray("payment_methods")) {
            JsonObject m = e.getAsJsonObject();
            payments.add(obj("payment_method_id", str(m, "payment_method_id"), "payment_code", str(m, "code"), "name", t(m.get("name"), r.lang)));
            installedPayments.add(str(m, "code"));
        }
        JsonObject profile = new JsonObject();
        for (Map.Entry<String, JsonElement> e : shop.getAsJsonObject("profile").entrySet()) {
            profile.addProperty(e.getKey(), t(e.getValue(), r.lang));
        }
        JsonArray slider = new JsonArray();
        for (JsonElement e : shop.getAsJsonArray("slider")) slider.add(obj("path", image(e.getAsString())));
        return obj("result", obj("languages", languages, "installed_languages", installedLanguages, "currencies", currencies,
                "installed_currencies", installedCurrencies, "currency_values", values, "payment_methods", payments,
                "installed_payment_methods", installedPayments, "profile", profile, "slider", slider));
    }

    private JsonObject productJson(JsonObject p, Req r) {
        String image = str(p, "image"), image2 = p.has("image2") ? str(p, "image2") : image;
        JsonArray images = new JsonArray();
        images.add(obj("path", image(image)));
        if (!image2.equals(image)) images.add(obj("path", image(image2)));
        JsonArray groups = new JsonArray();
        for (JsonElement g : p.has("attribute_groups") ? p.getAsJsonArray("attribute_groups") : new JsonArray()) {
            JsonArray attributes = new JsonArray();
            for (JsonElement a : g.getAsJsonObject().getAsJsonArray("attribute")) {
                attributes.add(obj("name", t(a.getAsJsonObject().get("name"), r.lang), "text", t(a.getAsJsonObject().get("text"), r.lang)));
            }
            groups.add(obj("name", t(g.getAsJsonObject().get("name"), r.lang), "attribute", attributes));
        }
        boolean priced = p.has("price");   // a product without a price gives empty price fields
        return obj("product_id", p.get("id").getAsInt(), "product_category_id", p.get("category").getAsInt(),
                "product_code", str(p, "code"), "product_barcode", str(p, "barcode"),
                "identifier_name", t(p.get("name"), "tr"), "translated_name", t(p.get("name"), r.lang),
                "description", t(p.get("description"), r.lang), "delivery_info", t(p.get("delivery_info"), r.lang),
                "size_info", t(p.get("size_info"), r.lang), "tags", t(p.get("tags"), r.lang),
                "thumb1_path", image(image), "thumb2_path", image(image2), "images", images,
                "price", priced ? money(p.get("price").getAsDouble()) : "", "price_piece", priced ? money(piecePrice(p)) : "",
                "price_set", priced ? money(priceSet(p)) : "", "attribute_groups", groups,
                "pieces_in_set", String.valueOf(bulk(p) ? p.get("pieces_in_set").getAsInt() : 1),
                "special", p.has("special") ? money(p.get("special").getAsDouble()) : null,
                "stock", p.get("stock").getAsInt(), "is_visible", 1, "is_private", 0,
                "is_orderable", p.has("is_orderable") ? p.get("is_orderable").getAsInt() : 1,
                "sales_type", str(p, "sales_type"), "ribbon_text", t(p.get("ribbon"), r.lang));
    }

    private static boolean bulk(JsonObject p) { return "bulk".equals(str(p, "sales_type")); }

    /** What one unit in the cart costs: a whole set for bulk products, the special price if any. */
    private static double priceSet(JsonObject p) {
        return bulk(p) ? piecePrice(p) * p.get("pieces_in_set").getAsInt() : piecePrice(p);
    }

    private static double piecePrice(JsonObject p) {
        return p.has("special") ? p.get("special").getAsDouble() : p.get("price").getAsDouble();
    }

    private JsonObject featured(Req r) {
        JsonArray out = new JsonArray();
        for (JsonObject p : products()) if (p.has("featured") && p.get("featured").getAsBoolean()) out.add(productJson(p, r));
        return obj("result", out);
    }

    private JsonObject categoryNode(JsonObject c, Req r) {
        String title = t(c.get("title"), r.lang);
        JsonArray children = new JsonArray();
        for (JsonObject child : childCategories(c.get("id").getAsInt())) children.add(categoryNode(child, r));
        // title is the shop's base (tr) name, translated_title the name in the asked language.
        return obj("product_category_id", c.get("id").getAsInt(), "parent_product_category_id", c.get("parent").getAsInt(),
                "sort_order", c.get("sort_order").getAsInt(), "title", t(c.get("title"), "tr"), "translated_title", title, "children", children);
    }

    private JsonObject categoryTree(Req r) {
        JsonArray out = new JsonArray();
        for (JsonObject c : childCategories(0)) out.add(categoryNode(c, r));
        return obj("result", out);
    }

    private List<JsonObject> childCategories(int parent) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : db.getAsJsonArray("categories")) {
            if (e.getAsJsonObject().get("parent").getAsInt() == parent) out.add(e.getAsJsonObject());
        }
        out.sort(Comparator.comparingInt(c -> c.get("sort_order").getAsInt()));
        return out;
    }

    private void descendants(int id, Set<Integer> into) {
        into.add(id);
        for (JsonObject c : childCategories(id)) descendants(c.get("id").getAsInt(), into);
    }

    private JsonObject productsOfCategory(Req r) {
        int id = toInt(r.get("product_category_id"), -1);
        boolean known = false;
        for (JsonElement e : db.getAsJsonArray("categories")) known |= e.getAsJsonObject().get("id").getAsInt() == id;
        if (!known) throw fail(r, 404, "not_found", "not_found", "product_category_id=" + r.get("product_category_id"));
        Set<Integer> ids = new HashSet<>();
        descendants(id, ids);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject p : products()) if (ids.contains(p.get("category").getAsInt())) found.add(p);
        return listAnswer(r, found);
    }

    private JsonObject searchProducts(Req r) {
        String filter = r.get("filter", "").trim().toLowerCase(TR);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject p : products()) {
            boolean match = filter.isEmpty();
            for (Map.Entry<String, JsonElement> n : p.getAsJsonObject("name").entrySet()) {
                match |= n.getValue().getAsString().toLowerCase(TR).contains(filter);
            }
            if (match) found.add(p);
        }
        return listAnswer(r, found);
    }

    /** Sorts (sort_order | name | price, ASC | DESC) and pages (limit, page) a product list. */
    private JsonObject listAnswer(Req r, List<JsonObject> found) {
        String sort = r.get("sort", "sort_order");
        Collator collator = Collator.getInstance(r.lang.equals("tr") ? TR : Locale.ENGLISH);
        Comparator<JsonObject> cmp;
        if (sort.equals("name")) cmp = (a, b) -> collator.compare(t(a.get("name"), r.lang), t(b.get("name"), r.lang));
        else if (sort.equals("price")) cmp = Comparator.comparingDouble(ShopServer::priceSet);
        else cmp = Comparator.comparingInt(a -> a.get("sort_order").getAsInt());
        cmp = cmp.thenComparingInt(a -> a.get("id").getAsInt());
        if ("DESC".equalsIgnoreCase(r.get("order", "ASC"))) cmp = cmp.reversed();
        found.sort(cmp);
        int limit = Math.max(1, toInt(r.get("limit"), 20)), page = Math.max(1, toInt(r.get("page"), 1));
        JsonArray out = new JsonArray();
        for (long i = (long) (page - 1) * limit; i < found.size() && i < (long) page * limit; i++) out.add(productJson(found.get((int) i), r));
        return obj("result", obj("products", out, "total", found.size(), "page", page, "limit", limit));
    }

    private JsonObject getProduct(Req r) {
        JsonObject p = product(toInt(r.get("product_id"), -1));
        if (p == null) throw fail(r, 404, "not_found", "not_found", "product_id=" + r.get("product_id"));
        return obj("result", productJson(p, r));
    }

    private JsonObject getProducts(Req r) {
        JsonArray ids;
        try {
            ids = JsonParser.parseString(r.get("products", "[]")).getAsJsonArray();
        } catch (RuntimeException e) {
            throw fail(r, 400, "invalid", "invalid_field", "products");
        }
        JsonArray out = new JsonArray();
        Set<Integer> seen = new HashSet<>();
        for (JsonElement e : ids) {
            JsonObject p = product(toInt(e.getAsString(), -1));
            if (p != null && seen.add(p.get("id").getAsInt())) out.add(productJson(p, r));
        }
        return obj("result", out);
    }

    private JsonObject eanLookup(Req r, String ean) {
        for (JsonObject p : products()) {
            if (ean.equals(str(p, "barcode"))) return obj("result", obj("ResultType", "B2C", "product_id", String.valueOf(p.get("id").getAsInt())));
        }
        for (JsonElement m : db.getAsJsonArray("erp_models")) {
            JsonObject model = m.getAsJsonObject();
            JsonArray variants = model.getAsJsonArray("variants");
            boolean hit = false;
            for (JsonElement v : variants) hit |= ean.equals(str(v.getAsJsonObject(), "ean"));
            if (!hit) continue;
            JsonObject erp = new JsonObject();
            int n = 0;
            for (JsonElement v : variants) {
                JsonObject item = new JsonObject();
                for (String k : new String[]{"model", "name", "anakategori", "kategori", "marka"}) item.addProperty(k, str(model, k));
                item.addProperty("renk", str(v.getAsJsonObject(), "renk"));
                item.addProperty("kumaskarisimi", str(model, "kumaskarisimi"));
                item.addProperty("etiketfiyati", str(model, "etiketfiyati"));
                item.addProperty("satisfiyati", str(model, "satisfiyati"));
                item.addProperty("ean", str(v.getAsJsonObject(), "ean"));
                item.addProperty("beden", str(v.getAsJsonObject(), "beden"));
                erp.add(String.valueOf(++n), item);
            }
            return obj("result", obj("ResultType", "ERP", "ResultERP", erp));
        }
        return obj("result", obj("ResultType", "EANNotFound"));
    }

    private JsonObject stores(Req r) {
        JsonArray shops = new JsonArray();
        String hours = t(db.get("store_hours"), r.lang);
        for (JsonElement e : db.getAsJsonArray("stores")) {
            JsonObject s = e.getAsJsonObject(), name = new JsonObject();
            for (Map.Entry<String, JsonElement> n : s.getAsJsonObject("name").entrySet()) name.add(n.getKey(), obj("text", n.getValue().getAsString()));
            String tel = str(s, "tel");
            shops.add(obj("storelocator_id", str(s, "id"), "store_name_backend", t(s.get("name"), "tr"), "store_name", name,
                    "store_street", str(s, "street"), "store_city", str(s, "city"), "store_zip", str(s, "zip"), "store_country", "Türkiye",
                    "order", str(s, "id"), "latitude", str(s, "lat"), "longitude", str(s, "lon"),
                    "description", "<p>" + str(s, "street") + "</p><p>" + hours + "</p>" + (tel.isEmpty() ? "" : "<p><a href=\"tel:" + tel + "\">" + tel + "</a></p>"),
                    "icon", image("store")));
        }
        return obj("shops", shops);
    }

    // ---------------------------------------------------------------- customers

    private JsonObject profile(JsonObject c) {
        JsonObject account = obj("firstname", str(c, "fname"), "lastname", str(c, "lname"), "email", str(c, "email"), "telephone", str(c, "telephone"));
        return obj("customer_id", c.get("customer_id").getAsInt(), "token", str(c, "token"), "fname", str(c, "fname"), "lname", str(c, "lname"),
                "firstname", str(c, "fname"), "lastname", str(c, "lname"), "email", str(c, "email"), "telephone", str(c, "telephone"), "account", account);
    }

    private String newSecret() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** Gives the customer a token if it has none and opens a session (Set-Cookie). */
    private JsonObject signIn(Req r, JsonObject c) {
        if (str(c, "token").isEmpty()) c.addProperty("token", newSecret());
        String session = newSecret();
        sessions.put(session, c.get("customer_id").getAsInt());
        r.setCookie = "session=" + session + "; Path=/; HttpOnly";
        r.cust = c;
        return obj("result", true, "status_message", profile(c));
    }

    private JsonObject login(Req r) {
        String email = r.get("email", "").trim();
        for (JsonElement e : db.getAsJsonArray("customers")) {
            JsonObject c = e.getAsJsonObject();
            if (str(c, "email").equalsIgnoreCase(email) && str(c, "password").equals(r.get("password", ""))) {
                if (r.get("device_registration_id") != null) c.addProperty("device_registration_id", r.get("device_registration_id"));
                if (r.get("device_id") != null) c.addProperty("device_id", r.get("device_id"));
                c.addProperty("language", r.lang);
                return signIn(r, c);
            }
        }
        throw fail(r, 401, "login_failed", "login_failed");
    }

    private JsonObject logout(Req r) {
        if (r.cust != null) {
            int id = r.cust.get("customer_id").getAsInt();
            sessions.values().removeIf(v -> v == id);
            r.cust.addProperty("token", "");
            String reg = r.get("device_registration_id");
            if (reg != null && reg.equals(str(r.cust, "device_registration_id"))) r.cust.addProperty("device_registration_id", "");
        }
        r.setCookie = "session=; Path=/; Max-Age=0";
        return obj("result", true, "status_message", text(r, "logged_out"));
    }

    private String required(Req r, String key) {
        String v = r.get(key, "").trim();
        if (v.isEmpty()) throw fail(r, 400, "invalid", "invalid_field", key);
        return v;
    }

    private String email(Req r) {
        String email = required(r, "email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail(r, 400, "invalid", "invalid_field", "email");
        return email;
    }

    private JsonObject register(Req r) {
        String fname = required(r, "fname"), lname = required(r, "lname"), email = email(r), password = required(r, "password");
        if (password.length() < 4) throw fail(r, 400, "invalid", "invalid_field", "password");
        if (customerByEmail(email) != null) throw fail(r, 409, "email_exists", "email_exists");
        int id = 0;
        for (JsonElement e : db.getAsJsonArray("customers")) id = Math.max(id, e.getAsJsonObject().get("customer_id").getAsInt());
        JsonObject c = obj("customer_id", id + 1, "email", email, "password", password, "fname", fname, "lname", lname,
                "telephone", r.get("telephone", "").trim(), "token", "", "device_registration_id", "", "language", r.lang,
                "addresses", new JsonArray(), "wishlist", new JsonArray(), "cart", new JsonArray());
        db.getAsJsonArray("customers").add(c);
        return signIn(r, c);
    }

    private JsonObject updateProfile(Req r) {
        JsonObject c = requireCustomer(r);
        String fname = required(r, "fname"), lname = required(r, "lname");
        if (r.get("email") != null && !r.get("email").trim().isEmpty()) {
            String email = email(r);
            JsonObject other = customerByEmail(email);
            if (other != null && other != c) throw fail(r, 409, "email_exists", "email_exists");
            c.addProperty("email", email);
        }
        c.addProperty("fname", fname);
        c.addProperty("lname", lname);
        if (r.get("telephone") != null) c.addProperty("telephone", r.get("telephone").trim());
        return obj("result", true, "status_message", profile(c));
    }

    private JsonObject changePassword(Req r) {
        JsonObject c = requireCustomer(r);
        if (!str(c, "password").equals(r.get("current_password", ""))) throw fail(r, 403, "wrong_password", "wrong_password");
        String pw = r.get("new_password", "");
        if (pw.trim().length() < 4) throw fail(r, 400, "invalid", "invalid_field", "new_password");
        c.addProperty("password", pw);
        return obj("result", true, "status_message", profile(c));
    }

    // ---------------------------------------------------------------- addresses

    private JsonObject addresses(Req r) {
        JsonArray out = new JsonArray();
        for (JsonElement e : requireCustomer(r).getAsJsonArray("addresses")) out.add(e.deepCopy());
        return obj("result", out);
    }

    private JsonObject address(Req r, JsonObject c, int id) {
        for (JsonElement e : c.getAsJsonArray("addresses")) {
            if (e.getAsJsonObject().get("customer_address_id").getAsInt() == id) return e.getAsJsonObject();
        }
        throw fail(r, 404, "not_found", "not_found", "customer_address_id=" + id);
    }

    private JsonObject saveAddress(Req r, boolean create) {
        JsonObject c = requireCustomer(r);
        JsonArray list = c.getAsJsonArray("addresses");
        JsonObject a;
        if (create) {
            int id = 0;
            for (JsonObject other : allAddresses()) id = Math.max(id, other.get("customer_address_id").getAsInt());
            a = obj("customer_address_id", id + 1, "tag", r.get("tag", ""));
        } else {
            a = address(r, c, toInt(r.get("customer_address_id"), -1));
        }
        for (String k : new String[]{"address_name", "address_line1", "municipality", "city"}) a.addProperty(k, required(r, k));
        for (String k : new String[]{"address_line2", "postal_code", "country"}) a.addProperty(k, r.get(k, "").trim());
        boolean makeDefault = "1".equals(r.get("is_default")) || list.size() == 0 || (list.size() == 1 && !create);
        if (makeDefault) for (JsonElement e : list) e.getAsJsonObject().addProperty("is_default", 0);
        a.addProperty("is_default", makeDefault ? 1 : (a.has("is_default") ? a.get("is_default").getAsInt() : 0));
        if (create) list.add(a);
        return obj("result", true, "status_message", text(r, "saved"));
    }

    private JsonObject deleteAddress(Req r) {
        JsonObject c = requireCustomer(r);
        JsonObject a = address(r, c, toInt(r.get("customer_address_id"), -1));
        JsonArray list = c.getAsJsonArray("addresses");
        list.remove(a);
        if (a.get("is_default").getAsInt() == 1 && list.size() > 0) list.get(0).getAsJsonObject().addProperty("is_default", 1);
        return obj("result", true, "status_message", text(r, "saved"));
    }

    private List<JsonObject> allAddresses() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement c : db.getAsJsonArray("customers")) {
            for (JsonElement a : c.getAsJsonObject().getAsJsonArray("addresses")) out.add(a.getAsJsonObject());
        }
        return out;
    }

    /** An address as stored on an order (OpenCart-style: city = municipality, zone = province). */
    private static JsonObject orderAddress(JsonObject c, JsonObject a) {
        return obj("firstname", str(c, "fname"), "lastname", str(c, "lname"), "address_1", str(a, "address_line1"),
                "city", str(a, "municipality"), "postcode", str(a, "postal_code"), "zone", str(a, "city"), "country", str(a, "country"));
    }



    // ---------------------------------------------------------------- wishlist, cart, orders

    private JsonObject wishlistAnswer(Req r, JsonObject c) {
        JsonArray items = new JsonArray();
        for (JsonElement e : c.getAsJsonArray("wishlist")) {
            JsonObject p = product(e.getAsInt());
            if (p == null) continue;
            items.add(obj("product_id", p.get("id").getAsInt(), "name", t(p.get("name"), r.lang), "model", str(p, "code"),
                    "stock", text(r, p.get("stock").getAsInt() > 0 ? "in_stock" : "out_of_stock"),
                    "price", tl(p.get("price").getAsDouble()),
                    "special", p.has("special") ? tl(p.get("special").getAsDouble()) : null,
                    "thumb_image", image(str(p, "image"))));
        }
        return obj("wishlist", obj("products", items));
    }

    private JsonObject wishlist(Req r) { return wishlistAnswer(r, requireCustomer(r)); }

    private JsonObject wishlistDelete(Req r, String productId) {
        JsonObject c = requireCustomer(r);
        JsonArray list = c.getAsJsonArray("wishlist");
        int id = toInt(productId, -1);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getAsInt() == id) {
                list.remove(i);
                return wishlistAnswer(r, c);
            }
        }
        throw fail(r, 404, "not_found", "not_found", "product_id=" + productId);
    }

    private JsonObject cart(Req r) {
        JsonArray lines = new JsonArray();
        double sum = 0;
        if (r.cust != null) {
            for (JsonElement e : r.cust.getAsJsonArray("cart")) {
                JsonObject item = e.getAsJsonObject(), p = product(item.get("product_id").getAsInt());
                if (p == null) continue;
                int q = item.get("quantity").getAsInt();
                sum += q * priceSet(p);
                lines.add(obj("product_id", p.get("id").getAsInt(), "name", t(p.get("name"), r.lang), "model", str(p, "code"),
                        "quantity", q, "price", tl(priceSet(p)), "total", tl(q * priceSet(p)), "thumb_image", image(str(p, "image"))));
            }
        }
        return obj("cart", obj("products", lines, "total", tl(sum)));
    }

    private JsonObject ownOrder(Req r, String id) {
        JsonObject c = requireCustomer(r);
        for (JsonElement e : db.getAsJsonArray("orders")) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("order_id").getAsInt() == toInt(id, -1) && o.get("customer_id").getAsInt() == c.get("customer_id").getAsInt()) return o;
        }
        throw fail(r, 404, "not_found", "not_found", "order_id=" + id);
    }

    private static double subTotal(JsonArray lines) {
        double sum = 0;
        for (JsonElement e : lines) sum += e.getAsJsonObject().get("quantity").getAsInt() * e.getAsJsonObject().get("price").getAsDouble();
        return round(sum);
    }

    private JsonArray linesJson(Req r, JsonArray lines) {
        JsonArray out = new JsonArray();
        for (JsonElement e : lines) {
            JsonObject l = e.getAsJsonObject();
            JsonArray options = new JsonArray();
            for (JsonElement o : l.getAsJsonArray("option")) {
                options.add(obj("name", t(o.getAsJsonObject().get("name"), r.lang), "value", t(o.getAsJsonObject().get("value"), r.lang)));
            }
            int q = l.get("quantity").getAsInt();
            double price = l.get("price").getAsDouble();
            out.add(obj("product_id", l.get("product_id").getAsInt(), "name", t(l.get("name"), r.lang), "model", str(l, "model"),
                    "option", options, "quantity", q, "price", tl(price), "total", tl(q * price)));
        }
        return out;
    }

    private JsonArray totalsJson(Req r, double subTotal, double shipping) {
        JsonArray out = new JsonArray();
        out.add(obj("code", "sub_total", "title", text(r, "sub_total"), "text", tl(subTotal)));
        out.add(obj("code", "shipping", "title", t(db.getAsJsonObject("shop").getAsJsonObject("shipping").get("title"), r.lang),
                "text", shipping == 0 ? text(r, "free") : tl(shipping)));
        out.add(obj("code", "total", "title", text(r, "total"), "text", tl(subTotal + shipping)));
        return out;
    }

    private JsonObject orderHistory(Req r) {
        JsonObject c = requireCustomer(r);
        JsonArray out = new JsonArray();
        for (JsonElement e : db.getAsJsonArray("orders")) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("customer_id").getAsInt() != c.get("customer_id").getAsInt()) continue;
            JsonObject a = o.getAsJsonObject("address");
            out.add(obj("order_id", o.get("order_id").getAsInt(), "name", str(a, "firstname") + " " + str(a, "lastname"),
                    "status", text(r, str(o, "status")), "date_added", str(o, "date_added"), "products", o.getAsJsonArray("products").size(),
                    "total", tl(subTotal(o.getAsJsonArray("products")) + o.get("shipping").getAsDouble())));
        }
        return obj("orders", out);
    }

    private JsonObject orderDetail(Req r, String id) {
        JsonObject o = ownOrder(r, id), a = o.getAsJsonObject("address"), out = new JsonObject();
        out.addProperty("order_id", o.get("order_id").getAsInt());
        out.addProperty("date_added", str(o, "date_added"));
        out.addProperty("status", text(r, str(o, "status")));
        out.addProperty("payment_method", t(paymentMethod(str(o, "payment_method")).get("name"), r.lang));
        out.addProperty("shipping_method", t(db.getAsJsonObject("shop").getAsJsonObject("shipping").get("title"), r.lang));
        for (String prefix : new String[]{"payment_", "shipping_"}) {
            for (String k : new String[]{"firstname", "lastname", "address_1", "city", "postcode", "zone", "country"}) out.addProperty(prefix + k, str(a, k));
        }
        out.addProperty("comment", str(o, "comment"));
        out.add("products", linesJson(r, o.getAsJsonArray("products")));
        out.add("totals", totalsJson(r, subTotal(o.getAsJsonArray("products")), o.get("shipping").getAsDouble()));
        JsonArray histories = new JsonArray();
        for (JsonElement e : o.getAsJsonArray("histories")) {
            JsonObject h = e.getAsJsonObject();
            histories.add(obj("date_added", str(h, "date_added"), "status", text(r, str(h, "status")), "comment", str(h, "comment")));
        }
        out.add("histories", histories);
        return obj("order", out);
    }

    private JsonObject reorder(Req r, String id) {
        JsonObject o = ownOrder(r, id);
        JsonArray cart = r.cust.getAsJsonArray("cart");
        for (JsonElement e : o.getAsJsonArray("products")) {
            int pid = e.getAsJsonObject().get("product_id").getAsInt(), q = e.getAsJsonObject().get("quantity").getAsInt();
            if (product(pid) == null) continue;
            JsonObject line = null;
            for (JsonElement c : cart) if (c.getAsJsonObject().get("product_id").getAsInt() == pid) line = c.getAsJsonObject();
            if (line == null) cart.add(obj("product_id", pid, "quantity", q));
            else line.addProperty("quantity", line.get("quantity").getAsInt() + q);
        }
        JsonObject answer = cart(r);
        answer.addProperty("result", true);
        return answer;
    }

    // ---------------------------------------------------------------- checkout

    private JsonObject paymentMethod(String code) {
        for (JsonElement e : db.getAsJsonObject("shop").getAsJsonArray("payment_methods")) {
            if (str(e.getAsJsonObject(), "code").equals(code)) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject paymentMethods(Req r) {
        JsonArray out = new JsonArray();
        for (JsonElement e : db.getAsJsonObject("shop").getAsJsonArray("payment_methods")) {
            out.add(obj("title", t(e.getAsJsonObject().get("name"), r.lang), "code", str(e.getAsJsonObject(), "code")));
        }
        return obj("payment_methods", out);
    }

    private JsonObject choosePayment(Req r) {
        JsonObject c = requireCustomer(r);
        String code = required(r, "payment_method");
        if (paymentMethod(code) == null) throw fail(r, 400, "invalid", "invalid_field", "payment_method");
        c.addProperty("payment_method", code);
        c.addProperty("payment_comment", r.get("comment", ""));
        return obj("result", true, "status_message", text(r, "saved"));
    }

    /** The chosen payment method: the remembered choice, else the first one. */
    private JsonObject chosenPayment(JsonObject c) {
        JsonObject m = paymentMethod(str(c, "payment_method"));
        return m != null ? m : db.getAsJsonObject("shop").getAsJsonArray("payment_methods").get(0).getAsJsonObject();
    }

    /** Order lines (stored form) from the `order` param: [{product_id, quantity}]. */
    private JsonArray orderLines(Req r) {
        JsonArray items;
        try {
            items = JsonParser.parseString(r.get("order", "")).getAsJsonArray();
        } catch (RuntimeException ex) {
            throw fail(r, 400, "invalid", "invalid_field", "order");
        }
        Map<Integer, Integer> quantities = new LinkedHashMap<>();
        for (JsonElement e : items) {
            JsonObject it = e.getAsJsonObject();
            int pid = toInt(it.get("product_id").getAsString(), -1);
            int q = (int) Math.round(it.get("quantity").getAsDouble());
            if (q < 1) throw fail(r, 400, "invalid", "invalid_field", "quantity");
            quantities.merge(pid, q, Integer::sum);
        }
        if (quantities.isEmpty()) throw fail(r, 400, "cart_empty", "cart_empty");
        JsonArray lines = new JsonArray();
        for (Map.Entry<Integer, Integer> e : quantities.entrySet()) {
            JsonObject p = product(e.getKey());
            if (p == null) throw fail(r, 404, "not_found", "not_found", "product_id=" + e.getKey());
            if (p.has("is_orderable") && p.get("is_orderable").getAsInt() != 1) throw fail(r, 400, "not_orderable", "not_orderable", t(p.get("name"), r.lang));
            if (p.get("stock").getAsInt() < e.getValue()) throw fail(r, 409, "no_stock", "no_stock", t(p.get("name"), r.lang));
            lines.add(obj("product_id", e.getKey(), "model", str(p, "code"), "quantity", e.getValue(), "price", round(priceSet(p)),
                    "option", new JsonArray(), "name", p.get("name").deepCopy()));
        }
        return lines;
    }

    private double shippingFor(double subTotal) {
        JsonObject s = db.getAsJsonObject("shop").getAsJsonObject("shipping");
        return subTotal >= s.get("free_over").getAsDouble() ? 0 : s.get("fee").getAsDouble();
    }

    private JsonObject confirm(Req r) {
        JsonObject c = requireCustomer(r);
        JsonArray lines = orderLines(r);
        double sub = subTotal(lines), shipping = shippingFor(sub);
        c.addProperty("last_confirm_total", round(sub + shipping));
        JsonObject order = obj("products", linesJson(r, lines), "totals", totalsJson(r, sub, shipping));
        JsonObject method = chosenPayment(c);
        if (method.has("instructions")) order.addProperty("payment", t(method.get("instructions"), r.lang));
        return obj("order", order);
    }

    private JsonObject sendOrder(Req r) {
        JsonObject c = requireCustomer(r);
        JsonArray lines = orderLines(r);
        int addressId = toInt(r.get("customer_address_id"), -1);
        JsonObject address = null;
        if (addressId > 0) address = address(r, c, addressId);
        else for (JsonElement e : c.getAsJsonArray("addresses")) if (address == null || e.getAsJsonObject().get("is_default").getAsInt() == 1) address = e.getAsJsonObject();
        if (address == null) throw fail(r, 400, "no_address", "no_address");
        JsonObject method = chosenPayment(c);
        String last4 = null;
        if (str(method, "code").equals("bank_vpos")) {
            String number = required(r, "cc_number").replaceAll("\\D", "");
            required(r, "cc_owner");
            required(r, "cc_check_code");
            last4 = number.substring(Math.max(0, number.length() - 4));
        }
        double sub = subTotal(lines);
        int id = 1000;
        for (JsonElement e : db.getAsJsonArray("orders")) id = Math.max(id, e.getAsJsonObject().get("order_id").getAsInt());
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        String comment = r.get("order_description", r.get("comment", ""));
        JsonArray histories = new JsonArray();
        histories.add(obj("date_added", now, "status", "pending", "comment", comment));
        JsonObject order = obj("order_id", id + 1, "customer_id", c.get("customer_id").getAsInt(), "date_added", now, "status", "pending",
                "payment_method", str(method, "code"), "shipping", shippingFor(sub), "address", orderAddress(c, address),
                "comment", comment, "platform", r.get("platform", ""), "products", lines, "histories", histories);
        if (last4 != null) {
            order.addProperty("cc_installments", r.get("cc_installments", "1"));
            order.addProperty("cc_last4", last4);
        }
        for (JsonElement e : lines) {
            JsonObject p = product(e.getAsJsonObject().get("product_id").getAsInt());
            p.addProperty("stock", p.get("stock").getAsInt() - e.getAsJsonObject().get("quantity").getAsInt());
        }
        db.getAsJsonArray("orders").add(order);
        return obj("result", true, "order_id", id + 1, "status_message", text(r, "order_created"));
    }

    private JsonObject cardOptions(Req r) {
        String digits = r.get("cc_number", "").replaceAll("\\D", "");
        if (digits.length() < 6) throw fail(r, 400, "invalid", "invalid_field", "cc_number");
        JsonElement bin = db.getAsJsonObject("bins").get(digits.substring(0, 6));
        if (bin == null) return obj("cc_has_options", false);
        JsonObject b = bin.getAsJsonObject();
        double base = r.cust != null && r.cust.has("last_confirm_total") ? r.cust.get("last_confirm_total").getAsDouble() : 0;
        JsonArray options = new JsonArray();
        List<Map.Entry<String, JsonElement>> rates = new ArrayList<>(b.getAsJsonObject("rates").entrySet());
        rates.sort(Comparator.comparingInt(e -> Integer.parseInt(e.getKey())));
        for (Map.Entry<String, JsonElement> e : rates) {
            int n = Integer.parseInt(e.getKey());
            double total = round(base * (1 + e.getValue().getAsDouble() / 100));
            options.add(obj("installments", String.valueOf(n), "subtotal", tl(total / n), "total", tl(total)));
        }
        return obj("cc_has_options", true, "bank_color_header", str(b, "header"),
                "bank_color_subheader", str(b, "subheader"), "bank_color_cell", str(b, "cell"),
                "bank_description", t(b.get("description"), r.lang), "bank_text_translated", t(b.get("text_translated"), r.lang),
                "options", options);
    }

    // ---------------------------------------------------------------- messages

    private JsonObject productMessage(Req r) {
        String message = required(r, "message");
        JsonObject p = product(toInt(r.get("product_id"), -1));
        if (p == null) throw fail(r, 404, "not_found", "not_found", "product_id=" + r.get("product_id"));
        db.getAsJsonArray("product_messages").add(obj("product_id", p.get("id").getAsInt(), "message", message,
                "email", r.get("email", ""), "telephone", r.get("telephone", ""),
                "customer_id", r.cust == null ? -1 : r.cust.get("customer_id").getAsInt(), "language", r.lang));
        return obj("result", true, "status_message", text(r, "message_sent"));
    }

    private JsonObject contactForm(Req r) {
        String name = required(r, "name"), email = email(r), enquiry = required(r, "enquiry");
        db.getAsJsonArray("contact_messages").add(obj("name", name, "email", email, "enquiry", enquiry,
                "customer_id", r.cust == null ? -1 : r.cust.get("customer_id").getAsInt(), "language", r.lang));
        return obj("result", true, "status_message", text(r, "message_sent"));
    }

    // ---------------------------------------------------------------- helpers

    private List<JsonObject> products() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : db.getAsJsonArray("products")) out.add(e.getAsJsonObject());
        return out;
    }

    private JsonObject product(int id) {
        for (JsonObject p : products()) if (p.get("id").getAsInt() == id) return p;
        return null;
    }

    private JsonObject customer(int id) {
        for (JsonElement e : db.getAsJsonArray("customers")) if (e.getAsJsonObject().get("customer_id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    private JsonObject customerByEmail(String email) {
        for (JsonElement e : db.getAsJsonArray("customers")) if (str(e.getAsJsonObject(), "email").equalsIgnoreCase(email)) return e.getAsJsonObject();
        return null;
    }

    private String image(String name) { return name.isEmpty() ? "" : baseUrl() + "images/" + name + ".png"; }

    private String text(Req r, String key) { return t(db.getAsJsonObject("texts").get(key), r.lang); }

    /** A translated value ({"tr": …, "en": …}) in the asked language; plain values as they are. */
    private static String t(JsonElement e, String lang) {
        if (e == null || e.isJsonNull()) return "";
        if (e.isJsonObject()) {
            JsonElement v = e.getAsJsonObject().has(lang) ? e.getAsJsonObject().get(lang) : e.getAsJsonObject().get("tr");
            return v == null || v.isJsonNull() ? "" : v.getAsString();
        }
        return e.getAsString();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int toInt(String s, int def) {
        try { return s == null ? def : (int) Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return def; }
    }

    private static double round(double v) { return Math.round(v * 100) / 100.0; }

    private static String money(double v) { return String.format(Locale.ROOT, "%.2f", v); }

    private static String tl(double v) { return money(v) + " TL"; }

    /** Builds a JSON object from key, value pairs. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : v == null ? JsonNull.INSTANCE : GSON.toJsonTree(v));
        }
        return o;
    }
}
