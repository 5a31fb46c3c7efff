package operatorstub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Stands in for the parking operator's server, which can't be had: a small HTTP server (the JDK's
 * own) on 127.0.0.1 that answers the app's API methods (POST {base}{Name}JSON, Basic auth, form
 * field jsonIn = {"ipark_in": {..., "ah": hash}}) with {"ipark_out": {...}} wrapped in a string
 * element, keeping users, plates, balances, operations, fines and tickets in memory. Its first
 * data is data.json beside this file. It also serves the payment-gateway pages (declined unless a
 * test calls setGatewayApproves(true)), the street-sections package, the splash images and the
 * legal pages.
 *
 * In tests: OperatorServer s = OperatorServer.start(0); C.API_URL = s.url(); ... s.stop();
 * Standalone: main(port).
 */
public class OperatorServer {

    static final DateTimeFormatter F = DateTimeFormatter.ofPattern("HHmmssddMMyy");
    static final Gson GSON = new Gson();

    /** Operation types as the app's history reads them (ot). */
    static final int PARK = 1, EXTEND = 2, REFUND = 3, FINE = 4, RECHARGE = 5, OFFSTREET = 8, SENT = 14, RECEIVED = 15, TOLL = 16;

    static class Op {
        long id;
        String user, plate = "", other = "", fine = "";
        int type, zone, tariff, amount, minutes, balBefore, srcType, shop;
        LocalDateTime date, start, end;
        boolean running;
        /** The zone's numbered spaces the parking holds (data.json's zones' parking_spaces). */
        JsonArray spaces = new JsonArray();
    }

    final JsonObject data;
    final HttpServer http;
    final String base;
    volatile boolean gatewayApproves;
    /** The city takes Parkea P2C bank transfers (a test's call); the transfer references already used. */
    volatile boolean p2c;
    final List<String> transfers = new ArrayList<>();

    /**
     * Every account, balance, plate, parking, fine and ticket lives only in these in-memory maps
     * and lists, filled from data.json in the constructor, so all changes are lost when the
     * process ends, whereas an operator's own server keeps its accounts between runs.
     */
    final Map<String, JsonObject> users = new LinkedHashMap<>();
    /**
     * Session ids map to a user's lower-cased email and are removed only by DeleteUser; the
     * session_timeout handed out at sign-in is never enforced, so an id stays valid for as long as
     * the server runs.
     */
    final Map<String, String> sessions = new HashMap<>();
    final Map<String, String> signups = new HashMap<>();
    final Map<String, JsonObject> recharges = new HashMap<>();
    final Map<String, JsonObject> approved = new HashMap<>();
    final Map<String, JsonObject> fines = new LinkedHashMap<>();
    final Map<String, JsonObject> tickets = new LinkedHashMap<>();
    final Map<String, JsonObject> codes = new HashMap<>();
    final List<Op> ops = new ArrayList<>();
    /** Mails the server would have sent (invitations, receipts, password resets). */
    public final List<String> outbox = new ArrayList<>();
    /** The API methods received, in order (names without JSON). */
    public final List<String> received = java.util.Collections.synchronizedList(new ArrayList<>());
    final Map<String, Function<JsonObject[], JsonObject>> methods = new HashMap<>();
    long nextId = 1000;

    OperatorServer(JsonObject data, int port) throws IOException {
        this.data = data;
        for (JsonElement e : data.getAsJsonArray("users")) addUser(e.getAsJsonObject().deepCopy());
        for (JsonElement e : data.getAsJsonArray("fines")) fines.put(s(e, "number").toUpperCase(), e.getAsJsonObject().deepCopy());
        for (JsonElement e : data.getAsJsonArray("recharge_codes")) codes.put(s(e, "code").toUpperCase(), e.getAsJsonObject().deepCopy());
        for (JsonElement e : data.getAsJsonArray("tickets")) {
            JsonObject t = e.getAsJsonObject().deepCopy();
            t.addProperty("entry", now().minusMinutes(i(t, "entry_minutes_ago", 0)).format(F));
            tickets.put(s(t, "id").toUpperCase(), t);
        }
        for (JsonElement e : data.getAsJsonArray("operations")) {
            Op op = op(s(e, "user"), i(e, "type", PARK), i(e, "amount", 0));
            op.plate = s(e, "plate");
            op.zone = i(e, "zone", 0);
            op.tariff = i(e, "tariff", 0);
            op.minutes = i(e, "minutes", 0);
            op.end = op.date = now().minusDays(i(e, "days_ago", 0));
            op.start = op.end.minusMinutes(op.minutes);
        }
        registerMethods();
        // Binding to the loopback address means only clients on the same machine can reach this
        // server.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", ex -> {
            try {
                route(ex);
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Starts a server on 127.0.0.1 (port 0: a free one) with fresh state from data.json. */
    public static OperatorServer start(int port) throws IOException {
        return new OperatorServer(loadData(), port);
    }

    /** The base URL, to put in C.API_URL (the app appends "<Name>JSON"). */
    public String url() {
        return base;
    }

    /** The Basic-auth user, password and request-hash key the app must be set up with (C.API_USER, C.API_PASSWORD, C.API_HASH_KEY). */
    public String apiUser() {
        return s(data.getAsJsonObject("api"), "user");
    }

    public String apiPassword() {
        return s(data.getAsJsonObject("api"), "password");
    }

    public String apiHashKey() {
        return s(data.getAsJsonObject("api"), "hash_key");
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * The app versions the server asks for at sign-in: below minimum the update is mandatory
     * (-42), below latest it is offered (-43). Both start from data.json's app_versions.
     */
    public synchronized void setAppVersions(String minimum, String latest) {
        JsonObject v = new JsonObject();
        put(v, "minimum", minimum, "latest", latest);
        data.add("app_versions", v);
    }

    /** The operator publishes new legal terms: users who accepted older ones are asked again at login. */
    public synchronized void setLegalTermsVersion(String version) {
        data.addProperty("legal_terms_version", version);
    }

    /** The session timeout in minutes the server gives at sign-in (data.json's session_timeout); a test may shorten it. */
    public synchronized void setSessionTimeout(int minutes) {
        data.addProperty("session_timeout", minutes);
    }

    /** A city option the app reads at sign-in (data.json's city.options), set by a test: e.g. override_gps_position, map_screen_type. */
    public synchronized void setCityOption(String name, int value) {
        city().getAsJsonObject("options").addProperty(name, value);
    }

    /** The buttons layout of the city's time screen (data.json's city.buttons_layout; 0: the time wheel), set by a test. */
    public synchronized void setTimeButtonsLayout(int layout) {
        city().addProperty("buttons_layout", layout);
    }

    /** How many of the zone's numbered spaces (data.json's zones' parking_spaces) a parking of the tariff takes, set by a test. */
    public synchronized void setSpaceCounts(int tariff, int min, int max) {
        put(find("tariffs", tariff), "space_min", min, "space_max", max);
    }

    /** The zone's tariffs the time-steps answer offers along with the tariff (its additional tariffs), set by a test. */
    public synchronized void setAdditionalTariffs(int tariff, int... additionals) {
        JsonArray list = new JsonArray();
        for (int a : additionals) list.add(a);
        find("tariffs", tariff).add("additionals", list);
    }

    /** Whether stopping a parking of the tariff early refunds its unused time (data.json's tariffs' refund, 1 when absent), set by a test. */
    public synchronized void setTariffRefunds(int tariff, boolean refunds) {
        put(find("tariffs", tariff), "refund", refunds ? 1 : 0);
    }

    /** Only a test's call may make the payment gateway approve; it declines otherwise. */
    public void setGatewayApproves(boolean approves) {
        gatewayApproves = approves;
    }

    /**
     * The city takes Parkea P2C bank transfers (data.json's gateway.p2c), for a test only: it joins
     * the card providers, and a user who registers an account with it pays by transfer.
     */
    public void setP2CGateway(boolean on) {
        p2c = on;
    }

    JsonArray providers() {
        JsonArray list = data.getAsJsonObject("gateway").getAsJsonArray("providers").deepCopy();
        if (p2c) list.add(data.getAsJsonObject("gateway").get("p2c"));
        return list;
    }

    /** A fine paid with the reference of a P2C transfer: the user's gateway must be P2C, and a reference pays once. */
    int transfer(JsonObject in, JsonObject user) {
        String ref = s(in, "Parkea_p2c_reference");
        if (ref == null || ref.trim().isEmpty()) return 0;
        if (!p2c || !s(data.getAsJsonObject("gateway").get("p2c"), "ccprovider").equals(s(user.getAsJsonObject("card"), "provider"))) return -24;
        // No bank is asked whether the transfer was made: any reference not used before is
        // accepted, so 0 means no reference was given (balance or card pays), -24 a user whose
        // gateway is not P2C or P2C switched off, -23 a reused reference and 1 a new one.
        return transfers.contains(ref.trim().toUpperCase()) ? -23 : 1;
    }

    public static void main(String[] args) throws IOException {
        OperatorServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Operator server stand-in: " + server.url());
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            server.stop();
        }
    }

    static JsonObject loadData() throws IOException {
        try (InputStream in = OperatorServer.class.getResourceAsStream("/operatorstub/data.json")) {
            if (in != null) return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        Path file = Paths.get(System.getProperty("operatorstub.data", "stubs/server/operatorstub/data.json"));
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    // ---------------------------------------------------------------- HTTP

    void route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (path.endsWith("JSON") && path.indexOf('/', 1) < 0) {
            api(ex, path.substring(1));
        } else if (path.startsWith("/gateway/")) {
            gateway(ex, path.substring(9));
        } else if (path.startsWith("/mapdata/")) {
            synchronized (this) {
                if (!sessions.containsKey(path.substring(9))) {
                    send(ex, 403, "text/plain", "unknown session".getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            send(ex, 200, "application/zip", streetSectionsZip());
        } else if (path.startsWith("/img/carrousel/")) {
            // Every digit in the path is joined into the index, so /img/carrousel/2.png serves
            // entry 2; the reply is a generated 64 by 64 square of that entry's single colour, not
            // a picture.
            int n = Integer.parseInt(path.replaceAll("\\D", ""));
            JsonArray images = data.getAsJsonObject("carrousel").getAsJsonArray("images");
            if (n < 0 || n >= images.size()) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            send(ex, 200, "image/png", solidPng(s(images.get(n), "colour")));
        } else if (path.startsWith("/web/")) {
            // A page is only the data.json text stored under the rest of the path (for /web/terms,
            // pages.terms), put unescaped into one paragraph; an unknown name gets an empty 404.
            String text = s(data.getAsJsonObject("pages"), path.substring(5));
            if (text == null) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            send(ex, 200, "text/html; charset=utf-8", ("<html><body><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    void api(HttpExchange ex, String name) throws IOException {
        JsonObject api = data.getAsJsonObject("api");
        String expected = "Basic " + Base64.getEncoder().encodeToString((s(api, "user") + ":" + s(api, "password")).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            send(ex, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Function<JsonObject[], JsonObject> method = methods.get(name.substring(0, name.length() - 4));
        String jsonIn = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("jsonIn");
        if (method == null || jsonIn == null || !"POST".equals(ex.getRequestMethod())) {
            send(ex, 404, "text/plain", "no such method".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject in = JsonParser.parseString(jsonIn).getAsJsonObject().getAsJsonObject("ipark_in");
        JsonObject out;
        synchronized (this) {
            received.add(name.substring(0, name.length() - 4));
            JsonElement ah = in.remove("ah");
            String user = sessions.get(s(in, "SessionID"));
            if (ah == null || !ah.getAsString().equals(hash(concatValues(in), s(api, "hash_key"), Integer.MAX_VALUE))) {
                out = r(-1);
            } else if (user == null && !PUBLIC.contains("," + name.substring(0, name.length() - 4) + ",")) {
                out = r(-27);
            } else {
                out = method.apply(new JsonObject[]{in, user == null ? null : users.get(user)});
            }
        }
        JsonObject wrapped = new JsonObject();
        wrapped.add("ipark_out", out);
        send(ex, 200, "text/xml; charset=utf-8", ("<string>" + GSON.toJson(wrapped) + "</string>").getBytes(StandardCharsets.UTF_8));
    }

    /** Methods answered without a session (start, sign-in, sign-up and the synchronizer's). */
    static final String PUBLIC = ",QueryLoginCity,GetSplashCarrousel,SignUpStep1,SignUpStep2,ForgetPassword,ModifyCCDataNewUser,"
            + "GetUserAmountCurrency,GetInstallationsDataMovements,GetColourSyncRegistries,GetCountryStateSyncRegistries,"
            + "GetMakeSyncRegistries,GetModelSyncRegistries,GetVehicleTypeSyncRegistries,GetLiteralSyncRegistries,"
            + "GetLiteralLanguagesSyncRegistries,";

    static Map<String, String> form(String body) {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    // ---------------------------------------------------------------- the request hash (protocol)

    /** Primitive values joined in order, recursing into objects and object items of arrays. */
    static String concatValues(JsonObject object) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            JsonElement e = entry.getValue();
            if (e.isJsonPrimitive()) sb.append(e.getAsString());
            else if (e.isJsonObject()) sb.append(concatValues(e.getAsJsonObject()));
            else if (e.isJsonArray()) for (JsonElement item : e.getAsJsonArray()) if (item.isJsonObject()) sb.append(concatValues(item.getAsJsonObject()));
        }
        return sb.toString();
    }

    static byte[] key(String str, int length, int prime) {
        byte[] input = str.getBytes(StandardCharsets.UTF_8);
        byte[] key = new byte[length];
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum = sum + (i < input.length ? input[i] : i);
            key[i] = (byte) (sum * prime % 256);
        }
        return key;
    }

    /** Upper-case hex of the last 8 bytes of an HMAC-SHA256 with the derived key; "" without a key. */
    static String hash(String input, String hashKey, int prime) {
        if (hashKey == null) return "";
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key(hashKey, 64, prime), "HmacSHA256"));
            byte[] out = mac.doFinal(input.getBytes(StandardCharsets.UTF_8));
            return hex(java.util.Arrays.copyOfRange(out, out.length - 8, out.length));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text of the app's stand-payment QR: a hash char after each 8 of the text, all turned left by one; null when the hash is not the QR key's. */
    String readQr(String qr) {
        if (qr.length() < 130) return null;
        String mixed = qr.charAt(qr.length() - 1) + qr.substring(0, qr.length() - 1);
        StringBuilder text = new StringBuilder(), hash = new StringBuilder();
        for (int i = 0, n = 0; i < mixed.length(); i++) {
            if (n == 8 && hash.length() < 16) { hash.append(mixed.charAt(i)); n = 0; }
            else { text.append(mixed.charAt(i)); n++; }
        }
        return hash.toString().equals(hash(text.toString(), s(data.getAsJsonObject("api"), "qr_hash_key"), Integer.MAX_VALUE)) ? text.toString() : null;
    }

    static String pad(String v, int length) {
        return "0".repeat(Math.max(0, length - String.valueOf(v).length())) + v;
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    // ---------------------------------------------------------------- payment gateway pages

    JsonObject provider(String key) {
        for (JsonElement e : providers()) {
            if (key.equals(s(e, "prefix")) || key.equals(s(e, "ccprovider"))) return e.getAsJsonObject();
        }
        return null;
    }

    /**
     * GET gateway/{prefix}?Amount=..&CurrencyISOCODE=..: a card page whose pay link carries the
     * gateway's answer, AES-encrypted with the provider's seed key, under the provider's result
     * tag. It declines unless a test has called setGatewayApproves(true).
     */
    void gateway(HttpExchange ex, String prefix) throws Exception {
        JsonObject p = provider(prefix);
        if (p == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        Map<String, String> q = form(ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery());
        String amount = q.getOrDefault("Amount", "0"), currency = q.getOrDefault("CurrencyISOCODE", "");
        JsonObject answer = new JsonObject();
        if (gatewayApproves) {
            // The transaction is invented: a random twelve-character id and fixed card details
            // (masked number, scheme, expiry 12/30) whatever card the user meant, since this page
            // has no card form; a real gateway reports the card it actually charged.
            String id = "TX" + UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
            String pan = "************4242";
            JsonObject charge = new JsonObject();
            put(charge, "pan", pan, "provider", s(p, "ccprovider"), "amount", amount);
            synchronized (this) {
                approved.put(id, charge);
            }
            answer.addProperty("result", "succeeded");
            String[] names = {"card_reference", "card_hash", "masked_card_number", "card_scheme", "expires_end_month", "expires_end_year",
                    "transaction_id", "auth_code", "auth_result", "reference", "date_time_local_fmt"};
            String[] values = {"REF" + id, "HASH" + id, pan, "VISA", "12", "30", id, "000001", "1", id, now().format(F)};
            for (int n = 0; n < names.length; n++) answer.addProperty(s(p, "prefix") + "_" + names[n], values[n]);
            put(answer, "cardPAN", pan, "cardToken", "TOK" + id, "cardScheme", "VISA", "cardExpMonth", "12", "cardExpYear", "30",
                    "chargeID", id, "chargeDateTime", now().format(F), "customerID", "CUS" + id);
            // PayPal's answer names the approved payment, which the app sends back in ConfirmRecharge
            if (s(p, "prefix").equals("paypal")) put(answer, "paypal_token", "EC-" + id, "paypal_paymentId", id, "paypal_PayerID", "PAYER" + id);
        } else {
            put(answer, "result", "error", "errorCode", "card_declined", "errorMessage", "The card was declined");
        }
        String seed = s(p, "seed");
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(seed, 32, 472189635), "AES"), new IvParameterSpec(key(seed, 16, 624159837)));
        String result = hex(aes.doFinal(GSON.toJson(answer).getBytes(StandardCharsets.UTF_8)));
        String link = base + "gateway/" + s(p, "prefix") + "/" + s(p, "tag") + "?r=" + result;
        String html = "<html><body><h3>" + s(p, "title") + "</h3><p>Amount: " + amount + " " + currency + "</p>"
                + "<a id=\"pay\" href=\"" + link + "\">Pay</a></body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** Takes an approved gateway charge named by any value of the request; null if none. */
    JsonObject takeApprovedCharge(JsonObject in) {
        for (Map.Entry<String, JsonElement> e : in.entrySet()) {
            if (e.getValue().isJsonPrimitive() && approved.containsKey(e.getValue().getAsString())) return approved.remove(e.getValue().getAsString());
        }
        return null;
    }

    /** Charges the card on file: the gateway declines unless a test set it to approve. */
    boolean chargeCard(JsonObject user) {
        // No request goes to any card provider and the amount is not even passed in: the answer is
        // just the test flag combined with a card being on file.
        return gatewayApproves && user.has("card");
    }

    // ---------------------------------------------------------------- helpers

    static String s(JsonElement o, String k) {
        JsonElement e = o == null || !o.isJsonObject() ? null : o.getAsJsonObject().get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** Whether stopping a parking of the tariff early gives back its unused time (data.json's tariffs' refund, 1 when absent). */
    static boolean refunds(JsonObject tariff) {
        return i(tariff, "refund", 1) == 1;
    }

    static int i(JsonElement o, String k, int def) {
        String v = s(o, k);
        try {
            return v == null || v.isEmpty() ? def : (int) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static boolean empty(String v) {
        return v == null || v.trim().isEmpty();
    }

    /** Adds key-value pairs: JSON elements as they are, numbers and booleans as such, else text. */
    static JsonObject put(JsonObject o, Object... kv) {
        for (int n = 0; n < kv.length; n += 2) {
            Object v = kv[n + 1];
            if (v instanceof JsonElement) o.add((String) kv[n], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[n], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[n], (Boolean) v);
            else o.addProperty((String) kv[n], v == null ? null : v.toString());
        }
        return o;
    }

    static JsonObject r(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("r", code);
        return o;
    }

    static LocalDateTime now() {
        return LocalDateTime.now().withNano(0);
    }

    static LocalDateTime parse(String v) {
        try {
            return empty(v) ? null : LocalDateTime.parse(v, F);
        } catch (Exception e) {
            return null;
        }
    }

    static int utcOffset() {
        return ZoneId.systemDefault().getRules().getOffset(Instant.now()).getTotalSeconds() / 60;
    }

    static boolean validEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    JsonObject city() {
        return data.getAsJsonObject("city");
    }

    String cur() {
        return s(city(), "currency");
    }

    JsonObject find(String list, int id) {
        for (JsonElement e : data.getAsJsonArray(list)) if (i(e, "id", -1) == id) return e.getAsJsonObject();
        return null;
    }

    boolean zoneHasTariff(JsonObject zone, int tariff) {
        for (JsonElement t : zone.getAsJsonArray("tariffs")) if (t.getAsInt() == tariff) return true;
        return false;
    }

    /** A parking's price: per started day for day tariffs, else the hourly price pro rata, rounded up. */
    static int amount(JsonObject tariff, int minutes) {
        if (tariff.has("price_day")) return i(tariff, "price_day", 0) * (int) Math.ceil(minutes / 1440.0) + i(tariff, "fee", 0);
        return (int) Math.ceil(i(tariff, "price_hour", 0) * minutes / 60.0) + i(tariff, "fee", 0);
    }

    /** Minutes rounded up to the tariff's steps, within its minimum and maximum. */
    static int roundUp(JsonObject tariff, int minutes) {
        int min = i(tariff, "min", 1), step = i(tariff, "step", 1), max = i(tariff, "max", min);
        int t = minutes <= min ? min : min + (int) Math.ceil((minutes - min) / (double) step) * step;
        return Math.min(t, max);
    }

    static boolean inside(JsonArray polygon, double lat, double lon) {
        boolean in = false;
        for (int a = 0, b = polygon.size() - 1; a < polygon.size(); b = a++) {
            double la = polygon.get(a).getAsJsonArray().get(0).getAsDouble(), lo = polygon.get(a).getAsJsonArray().get(1).getAsDouble();
            double lb = polygon.get(b).getAsJsonArray().get(0).getAsDouble(), lob = polygon.get(b).getAsJsonArray().get(1).getAsDouble();
            if ((lo > lon) != (lob > lon) && lat < (la - lb) * (lon - lo) / (lo - lob) + la) in = !in;
        }
        return in;
    }

    static double[] gps(JsonObject in) {
        JsonObject g = in.has("gps") && in.get("gps").isJsonObject() ? in.getAsJsonObject("gps") : null;
        try {
            return new double[]{Double.parseDouble(s(g, "lat")), Double.parseDouble(s(g, "long"))};
        } catch (Exception e) {
            return null;
        }
    }

    static double[] center(JsonArray polygon) {
        double lat = 0, lon = 0;
        for (JsonElement p : polygon) {
            lat += p.getAsJsonArray().get(0).getAsDouble();
            lon += p.getAsJsonArray().get(1).getAsDouble();
        }
        return new double[]{lat / polygon.size(), lon / polygon.size()};
    }

    void addUser(JsonObject user) {
        if (!user.has("plates")) user.add("plates", new JsonArray());
        for (JsonElement p : user.getAsJsonArray("plates")) p.getAsJsonObject().addProperty("id", String.valueOf(nextId++));
        if (!user.has("uid")) user.addProperty("uid", "U" + (nextId++));
        users.put(s(user, "email").toLowerCase(), user);
    }

    JsonObject plate(JsonObject user, String idOrPlate) {
        if (idOrPlate == null) return null;
        for (JsonElement p : user.getAsJsonArray("plates")) {
            if (idOrPlate.equals(s(p, "id")) || idOrPlate.equalsIgnoreCase(s(p, "plate"))) return p.getAsJsonObject();
        }
        return null;
    }

    Op op(String email, int type, int amount) {
        Op op = new Op();
        op.id = nextId++;
        op.user = email;
        op.type = type;
        op.amount = amount;
        op.date = now();
        JsonObject user = users.get(email);
        op.balBefore = user == null ? 0 : i(user, "balance", 0);
        ops.add(op);
        return op;
    }

    void addBalance(JsonObject user, int delta) {
        user.addProperty("balance", i(user, "balance", 0) + delta);
    }

    Op running(String email, String plate) {
        for (Op op : ops) {
            if (op.running && op.end.isBefore(now())) op.running = false;
            if (op.running && op.user.equals(email) && op.plate.equalsIgnoreCase(plate == null ? "" : plate)) return op;
        }
        return null;
    }

    Op running(String email, long id) {
        for (Op op : ops) if (op.running && op.id == id && op.user.equals(email) && op.end.isAfter(now())) return op;
        return null;
    }

    static long id(String v) {
        try {
            return Long.parseLong(v);
        } catch (Exception e) {
            return -1;
        }
    }

    // ---------------------------------------------------------------- wire forms

    JsonObject userPark(Op op) {
        JsonObject zone = find("zones", op.zone), tariff = find("tariffs", op.tariff);
        int behaviour = i(tariff, "behaviour", 0);
        JsonObject o = new JsonObject();
        put(o, "g", s(zone, "desc"), "g_id", String.valueOf(op.zone), "ope_id", String.valueOf(op.id), "p", op.plate,
                "d", op.start.format(F), "bd", op.start.format(F), "ed", op.end.format(F), "ad", s(tariff, "desc"),
                "ad_id", String.valueOf(op.tariff), "cur_user", cur(), "cur_city", cur(),
                "extension", behaviour == 0 && op.minutes < i(tariff, "max", 0) ? 1 : 0, "behavior", behaviour, "stop", 1,
                "cancel", Duration.between(op.start, now()).toMinutes() < i(city(), "cancel_minutes", 0) ? 1 : 0,
                "refund", behaviour == 0 && refunds(tariff) ? 1 : 0, "modifyplates", 1, "st", i(users.get(op.user), "subscription", 1), "q", op.amount,
                "q_subtotal", op.amount, "q_total", op.amount, "q_user", op.amount, "q_city", op.amount, "t", op.minutes,
                "bal_before", op.balBefore, "cityID", s(city(), "id"), "cityShortDesc", s(city(), "short"));
        double[] c = center(zone.getAsJsonArray("polygon"));
        put(o, "lat", String.valueOf(c[0]), "long", String.valueOf(c[1]));
        if (op.spaces.size() > 0) o.add("parking_spaces", spaceLists(op.spaces));
        return o;
    }

    JsonObject userParks(String email) {
        JsonArray list = new JsonArray();
        for (Op op : ops) if (op.type == PARK && op.user.equals(email) && op.running && op.end.isAfter(now())) list.add(userPark(op));
        return put(new JsonObject(), "userpark", list);
    }

    JsonObject historyItem(Op op) {
        JsonObject o = new JsonObject();
        put(o, "ope_id", String.valueOf(op.id), "ot", op.type, "p", op.plate, "lp", op.plate, "d", op.date.format(F), "q", op.amount,
                "q_subtotal", op.amount, "q_total", op.amount, "q_user", op.amount, "q_city", op.amount, "real_q", op.amount,
                "t", op.minutes, "bal_before", op.balBefore, "st", 1, "show_details", 1, "cur_user", cur(), "cur_city", cur(),
                "cityID", i(city(), "id", 0), "cityDesc", s(city(), "name"), "cityShortDesc", s(city(), "short"),
                "isshopkeeperoperation", op.shop);
        if (op.start != null) {
            put(o, "bd", op.start.format(F), "ed", op.end.format(F));
        }
        if (op.type == PARK || op.type == EXTEND || op.type == REFUND) {
            JsonObject zone = find("zones", op.zone), tariff = find("tariffs", op.tariff);
            put(o, "g", s(zone, "desc"), "g_id", String.valueOf(op.zone), "ad", s(tariff, "desc"), "ad_id", String.valueOf(op.tariff),
                    "behavior", i(tariff, "behaviour", 0));
            boolean running = op.type == PARK && op.running && op.end.isAfter(now());
            put(o, "stop", running ? 1 : 0, "extension", running && i(tariff, "behaviour", 0) == 0 ? 1 : 0,
                    "refund", running && i(tariff, "behaviour", 0) == 0 && refunds(tariff) ? 1 : 0, "modifyplates", running ? 1 : 0);
        } else if (op.type == OFFSTREET) {
            JsonObject ins = find("installations", op.zone);
            put(o, "g", s(ins, "desc"), "g_id", String.valueOf(op.zone));
        }
        if (op.type == FINE) o.addProperty("f", op.fine);
        if (op.type == RECHARGE) o.addProperty("recType", op.srcType);
        if (op.type == RECHARGE) o.addProperty("srcType", op.srcType);
        if (op.type == SENT || op.type == RECEIVED) o.addProperty("u_aux", op.other);
        if (op.type == TOLL) {
            put(o, "tolliddesc", op.other, "tollq", op.amount);
        }
        return o;
    }

    JsonObject userData(JsonObject user) {
        JsonObject d = new JsonObject();
        JsonArray plates = new JsonArray();
        for (JsonElement p : user.getAsJsonArray("plates")) {
            JsonObject copy = p.getAsJsonObject().deepCopy();
            copy.addProperty("haspicture", copy.has("pict") ? 1 : 0);
            copy.remove("pict");
            plates.add(copy);
        }
        d.add("userlp", put(new JsonObject(), "lp", plates));
        JsonObject warn = new JsonObject();
        JsonArray warnings = new JsonArray();
        // one warning threshold per plate, in the plates' order
        for (JsonElement p : plates) warnings.add(i(p, "lpwarn", 0));
        warn.add("lpwarn", warnings);
        d.add("userlpwarn", warn);
        JsonObject card = user.getAsJsonObject("card");
        // the app's payment-method states: 0/1 prepaid without/with a card, 5/6 per transaction without/with one
        put(d, "paymeth", i(user, "subscription", 1) == 2 ? (card != null ? 6 : 5) : card != null ? 1 : 0,
                "ccprovider", card != null ? s(card, "provider") : s(data.getAsJsonObject("gateway"), "default_provider"),
                "cctype", s(card, "type"), "ccpan", s(card, "pan"));
        JsonObject billing = user.getAsJsonObject("billing");
        if (billing != null) for (Map.Entry<String, JsonElement> e : billing.entrySet()) d.add(e.getKey(), e.getValue());
        put(d, "ccode", i(user, "ccode", 0), "ccodephone", s(user, "ccode"), "phone", s(user, "phone"), "firstname", s(user, "firstname"),
                "surname", s(user, "surname"), "autamo", i(user, "autamo", 0), "autbelow", i(user, "autbelow", 0));
        JsonObject prefs = new JsonObject();
        Op last = null;
        for (Op op : ops) if (op.type == PARK && op.user.equals(s(user, "email").toLowerCase())) last = op;
        if (last != null) {
            put(prefs, "lup", last.plate, "luz", String.valueOf(last.zone), "tarifluz", String.valueOf(last.tariff));
        }
        prefs.add("prefplates", put(new JsonObject(), "prefplate", user.has("prefplates") ? user.get("prefplates") : new JsonArray()));
        prefs.add("favareas", put(new JsonObject(), "favarea", user.has("favareas") ? user.get("favareas") : new JsonArray()));
        put(d, "userpreferences", prefs, "userparks", userParks(s(user, "email").toLowerCase()));
        return d;
    }

    /** The user's unpaid fines, as the messages the app lists. */
    JsonObject userMessages(JsonObject user) {
        JsonArray list = new JsonArray();
        for (JsonObject fine : fines.values()) {
            if (!fine.has("paid") && plate(user, s(fine, "plate")) != null) {
                JsonObject m = fineDetails(fine);
                m.addProperty("f", s(fine, "number"));
                list.add(m);
            }
        }
        return put(new JsonObject(), "userticks", put(new JsonObject(), "usertick", list));
    }

    void userInfo(JsonObject o, JsonObject user) {
        put(o, "bal", i(user, "balance", 0), "time_bal", 0, "BALCUR", i(city(), "currency_id", 0), "cur", cur(), "cur_city", cur(),
                "usr_cur_id", s(city(), "currency_id"), "usr_cou_id", s(city(), "country"), "refund_balance_type", 1,
                "PAYSTATUS", i(user, "balance", 0) >= 0 ? 1 : 0, "paymode", i(user, "subscription", 1), "OPEUSERID", s(user, "uid"),
                "ucode", s(user, "uid"), "cityID", s(city(), "id"), "cityShortDesc", s(city(), "short"), "cityVERS", s(city(), "version"),
                "cityDatetime", now().format(F), "baldate", now().format(F), "utc_offset", utcOffset(),
                "sessiontimeout", i(data, "session_timeout", 3600),
                "shopkeeperstatus", user.has("shopkeeper") ? s(user, "shopkeeper") : "0", "url1", base + "web/terms",
                "url2", base + "web/conditions", "sharemessage", "Join me on the parking app: " + base, "userDATA", userData(user),
                "userMSG", userMessages(user));
        JsonObject services = new JsonObject(); // the special services the city offers
        services.add("Service", city().getAsJsonArray("services"));
        o.add("CityServiceList", services);
    }

    JsonObject questions() {
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("questions")) {
            JsonObject q = new JsonObject();
            put(q, "idversion", i(e, "idversion", 0), "literal", s(e, "literal"), "mandatory", i(e, "mandatory", 0));
            JsonArray urls = new JsonArray();
            for (JsonElement u : e.getAsJsonObject().getAsJsonArray("urls")) urls.add(base + u.getAsString());
            q.add("urls", put(new JsonObject(), "url", urls));
            list.add(q);
        }
        return put(new JsonObject(), "question", list);
    }

    JsonObject gis(String list) {
        JsonArray zones = new JsonArray();
        for (JsonElement e : data.getAsJsonArray(list)) {
            JsonArray polygon = e.getAsJsonObject().getAsJsonArray("polygon");
            double[] c = center(polygon);
            JsonObject z = new JsonObject();
            put(z, "@id", i(e, "id", 0), "@centerLat", c[0], "@centerLon", c[1]);
            JsonArray pos = new JsonArray();
            for (int n = 0; n < polygon.size(); n++) {
                JsonObject p = new JsonObject();
                put(p, "@lat", polygon.get(n).getAsJsonArray().get(0).getAsDouble(),
                        "@lon", polygon.get(n).getAsJsonArray().get(1).getAsDouble(), "@ord", n + 1);
                pos.add(p);
            }
            JsonObject poly = new JsonObject();
            put(poly, "@z", i(e, "id", 0), "@num", 1, "pos", pos);
            JsonArray polys = new JsonArray();
            polys.add(poly);
            z.add("polygon", polys);
            zones.add(z);
        }
        return put(new JsonObject(), "zone", zones);
    }

    JsonObject tariffWire(JsonObject t, JsonObject onlyZone) {
        JsonObject o = new JsonObject();
        put(o, "id", i(t, "id", 0), "desc", s(t, "desc"), "behavior", i(t, "behaviour", 0), "type", "0");
        if (t.has("service_type")) {
            put(o, "IdServiceType", s(t, "service_type"), "TypeOfServiceType", s(t, "service_type"));
        }
        if (t.has("space_max")) put(o, "SpaceCountMin", i(t, "space_min", 1), "SpaceCountMax", i(t, "space_max", 1));
        JsonArray sz = new JsonArray();
        for (JsonElement ze : data.getAsJsonArray("zones")) {
            JsonObject zone = ze.getAsJsonObject();
            if (!zoneHasTariff(zone, i(t, "id", 0)) || (onlyZone != null && onlyZone != zone)) continue;
            JsonObject z = new JsonObject();
            put(z, "id", s(zone, "id"), "Z", s(zone, "id"), "colour", s(zone, "colour"), "map_description", s(zone, "desc"));
            JsonArray pos = new JsonArray();
            JsonArray polygon = zone.getAsJsonArray("polygon");
            for (int n = 0; n < polygon.size(); n++) {
                JsonObject p = new JsonObject();
                put(p, "@ord", String.valueOf(n + 1), "@lat", polygon.get(n).getAsJsonArray().get(0).getAsString(),
                        "@lon", polygon.get(n).getAsJsonArray().get(1).getAsString());
                pos.add(p);
            }
            JsonObject poly = new JsonObject();
            put(poly, "@num", "1", "pos", pos);
            JsonArray polys = new JsonArray();
            polys.add(poly);
            z.add("polygons", put(new JsonObject(), "polygon", polys));
            // a tariff that takes numbered spaces is parked on the zone's spaces
            if (t.has("space_max") && zone.has("parking_spaces")) z.add("parking_spaces", spaceLists(zone.getAsJsonArray("parking_spaces")));
            sz.add(z);
        }
        o.add("szs", put(new JsonObject(), "sz", sz));
        return o;
    }

    /** Numbered spaces as the wire lists them: one list of parking_space items. */
    static JsonArray spaceLists(JsonArray spaces) {
        JsonArray lists = new JsonArray();
        lists.add(put(new JsonObject(), "parking_space", spaces));
        return lists;
    }

    void gatewayFields(JsonObject o) {
        JsonArray list = new JsonArray();
        int order = 1;
        for (JsonElement e : providers()) {
            String prefix = s(e, "prefix"), url = base + "gateway/" + prefix;
            String p = prefix.equals("paypal") ? "Paypal" : prefix;
            put(o, p + "_guid", s(e, "guid"), p + "_hash_seed_key", s(e, "seed"),
                    prefix.equals("paypal") ? "Paypal_url" : prefix + "_token_url", url);
            if (prefix.equals("paypal")) continue;
            JsonObject d = new JsonObject();
            put(d, "guid", s(e, "guid"), "hash_seed_key", s(e, "seed"), "ccprovider", i(e, "ccprovider", 0), "desclit1", s(e, "title"),
                    "desclit2", s(e, "title"), "icon", "card", "showOrder", order++, "token_url", url);
            for (String k : new String[]{"dest_name", "dest_tel", "dest_rif", "dest_bank"}) if (e.getAsJsonObject().has(k)) d.add(k, e.getAsJsonObject().get(k));
            list.add(d);
        }
        o.add("ccpaymentsdata", put(new JsonObject(), "ccpaydata", list));
    }

    int registryVersion(String name) {
        int v = 0;
        for (JsonElement e : data.getAsJsonObject("registries").getAsJsonArray(name)) v = Math.max(v, i(e, "v", 0));
        return v;
    }

    JsonObject loginOut(JsonObject user, String sid) {
        JsonObject o = r(1);
        o.addProperty("SessionID", sid);
        userInfo(o, user);
        if (!s(data, "legal_terms_version").equals(s(user, "legal"))) o.add("questions", questions());
        JsonObject zoneTar = new JsonObject();
        JsonArray zones = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("zones")) {
            JsonObject z = new JsonObject();
            put(z, "id", i(e, "id", 0), "desc", s(e, "desc"), "colour", s(e, "colour"), "numdesc", s(e, "numdesc"), "type", 0,
                    "allowbypassmap", s(e, "allowbypassmap"));
            // the service types of the zone's tariffs (0: normal parking)
            List<Integer> types = new ArrayList<>();
            for (JsonElement t : e.getAsJsonObject().getAsJsonArray("tariffs")) {
                int type = i(find("tariffs", t.getAsInt()), "service_type", 0);
                if (!types.contains(type)) types.add(type);
            }
            put(z, "typeservice_ids", put(new JsonObject(), "value", GSON.toJsonTree(types)));
            zones.add(z);
        }
        zoneTar.add("zone", zones);
        put(o, "ZoneTar", zoneTar, "ZoneGIS", gis("zones"));
        JsonArray offZones = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("installations")) {
            JsonObject z = new JsonObject();
            put(z, "id", i(e, "id", 0), "desc", s(e, "desc"), "colour", s(e, "colour"), "numdesc", s(e, "numdesc"), "offparking_type", 1,
                    "occupancy", String.valueOf(occupancy(i(e, "id", 0), i(e, "spaces", 1))), "info_url", base + "web/" + s(e, "info_page"));
            offZones.add(z);
        }
        put(o, "ZoneTarOffstreet", put(new JsonObject(), "zone", offZones), "ZoneOffstreetGIS", gis("installations"));
        JsonArray tariffs = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("tariffs")) tariffs.add(tariffWire(e.getAsJsonObject(), null));
        put(o, "InfoTAR", put(new JsonObject(), "ad", tariffs), "InsVersion", i(city(), "version", 1), "InsGeomVersion", i(city(), "version", 1));
        JsonObject sync = new JsonObject();
        put(sync, "make", registryVersion("make"), "model", registryVersion("model"), "colour", registryVersion("colour"),
                "vehicletype", registryVersion("vehicletype"), "state", registryVersion("state"), "literal", registryVersion("literal"),
                "literal_language", registryVersion("literal_language"));
        JsonObject opt = city().getAsJsonObject("options").deepCopy();
        if (opt.has("shopkeepertransferbalancevalues")) {
            // each transfer value splits into the merchant's commission and what reaches the user
            JsonArray profit = new JsonArray(), toTransfer = new JsonArray();
            for (JsonElement v : opt.getAsJsonObject("shopkeepertransferbalancevalues").getAsJsonArray("value")) {
                profit.add(v.getAsInt() * i(opt, "shopkeeperbaltranscomissionperc", 0) / 100);
                toTransfer.add(v.getAsInt() - profit.get(profit.size() - 1).getAsInt());
            }
            JsonObject p = new JsonObject(), t = new JsonObject();
            p.add("value", profit);
            t.add("value", toTransfer);
            put(opt, "shopkeepertransferbalancevalues_profit", p, "shopkeepertransferbalancevalues_totransfer", t);
        }
        put(o, "SyncTablesVersions", sync, "CityOpt", opt, "cities", cities());
        gatewayFields(o);
        JsonObject streets = data.getAsJsonObject("street_sections");
        put(o, "StreetSectionsPackageVersion", i(streets, "version", 0), "StreetSectionsPackageURL", base + "mapdata/");
        return o;
    }

    /** The merchant's commission on a parking it pays for a customer (none for other users). */
    int shopProfit(JsonObject in, JsonObject user, int q) {
        return i(in, "isshopkeeperoperation", 0) == 1 && "2".equals(s(user, "shopkeeper")) ? q * i(city().getAsJsonObject("options"), "shopkeeperparkcomissionperc", 0) / 100 : 0;
    }

    JsonObject cities() {
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("cities")) {
            JsonObject c = new JsonObject();
            put(c, "@id", i(e, "id", 0), "#text", s(e, "name"), "countryId", s(e, "country"));
            list.add(c);
        }
        return put(new JsonObject(), "city", list);
    }

    int occupancy(int installation, int spaces) {
        int inside = 0;
        // Occupancy comes only from tickets in memory: each unpaid ticket for the installation
        // counts as one car inside, so 3 unpaid tickets over 20 spaces give 3 * 100 / 20 = 15,
        // capped at 100.
        for (JsonObject t : tickets.values()) if (i(t, "installation", 0) == installation && !t.has("paid")) inside++;
        return Math.min(100, inside * 100 / Math.max(1, spaces));
    }

    JsonObject registry(String name, JsonObject in) {
        long version = i(in, "version", 0);
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonObject("registries").getAsJsonArray(name)) {
            if (i(e, "v", 0) <= version) continue;
            JsonObject m = e.getAsJsonObject().deepCopy();
            m.addProperty("mt", "I");
            list.add(m);
        }
        return put(r(1), "regs", put(new JsonObject(), "r", list));
    }

    byte[] streetSectionsZip() throws IOException {
        JsonObject streets = data.getAsJsonObject("street_sections");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write((s(streets, "version") + "\n").getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<String, JsonElement> e : streets.entrySet()) {
                if (!e.getValue().isJsonArray()) continue;
                zip.putNextEntry(new ZipEntry(e.getKey()));
                for (JsonElement line : e.getValue().getAsJsonArray()) zip.write((line.getAsString() + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    static byte[] solidPng(String colour) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(colour).getRGB();
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- the API methods

    /** A method gets {request, signed-in user or null} and returns its answer. */
    void on(String name, Function<JsonObject[], JsonObject> method) {
        methods.put(name, method);
    }

    void registerMethods() {
        // -- start, sign-in, sign-up, account
        on("QueryLoginCity", a -> {
            JsonObject in = a[0];
            JsonObject user = users.get(String.valueOf(s(in, "u")).toLowerCase());
            if (user == null || !String.valueOf(s(user, "password")).equals(s(in, "pasw"))) return r(-11);
            JsonObject city = find("cities", i(in, "cityID", -1));
            if (city == null) {
                JsonObject o = r(-25);
                o.add("cities", cities());
                return o;
            }
            JsonObject versions = data.getAsJsonObject("app_versions");
            long app = version(s(in, "appvers"));
            String sid = UUID.randomUUID().toString().replace("-", "");
            sessions.put(sid, s(user, "email").toLowerCase());
            JsonObject o = loginOut(user, sid);
            put(o, "cityID", s(city, "id"), "cityShortDesc", s(city, "short"));
            // below the minimum the update is a must (-42), below the latest it is offered (-43); the app reads the login data in both
            if (app < version(s(versions, "latest")) || app < version(s(versions, "minimum"))) {
                o.addProperty("r", app < version(s(versions, "minimum")) ? -42 : -43);
                update(o, versions);
            }
            return o;
        });
        on("UpdateInfoQuery", a -> {
            JsonObject o = r(1);
            userInfo(o, a[1]);
            return o;
        });
        on("GetSplashCarrousel", a -> {
            JsonObject car = data.getAsJsonObject("carrousel");
            JsonObject o = r(1);
            put(o, "ccode", i(city(), "country", 0), "keynoteVers", i(car, "version", 0), "delay", i(car, "delay", 5000),
                    "url1", base + "web/terms", "url2", base + "web/conditions", "legaltermsver", s(data, "legal_terms_version"));
            if (i(a[0], "keynoteVers", -1) != i(car, "version", 0)) {
                JsonArray images = new JsonArray();
                int n = 0;
                for (JsonElement e : car.getAsJsonArray("images")) {
                    JsonObject img = new JsonObject();
                    put(img, "android_url", base + "img/carrousel/" + (n++) + ".png", "url", base + "img/carrousel/" + (n - 1) + ".png",
                            "title", s(e, "title"), "text", s(e, "text"), "bgColorUp", s(e, "bgColorUp"),
                            "bgColorDown", s(e, "bgColorDown"));
                    images.add(img);
                }
                o.add("images", put(new JsonObject(), "image", images));
            }
            return o;
        });
        on("SignUpStep1", a -> {
            String email = s(a[0], "email");
            if (!validEmail(email)) return r(-18);
            if (users.containsKey(email.toLowerCase())) return r(-22);
            String bin = UUID.randomUUID().toString().replace("-", "");
            signups.put(bin, email);
            JsonObject o = r(1);
            put(o, "bin", bin, "ccode", String.valueOf(a[0].has("ccode") ? i(a[0], "ccode", 0) : i(city(), "country", 0)));
            JsonObject country = new JsonObject();
            country.addProperty("idcountry", i(city(), "country", 0));
            JsonArray qs = new JsonArray();
            qs.add(questions());
            country.add("questions", qs);
            JsonArray list = new JsonArray();
            list.add(country);
            o.add("countries", put(new JsonObject(), "country", list));
            return o;
        });
        on("SignUpStep2", a -> {
            JsonObject in = a[0];
            String bin = s(in, "bin");
            String email = signups.containsKey(bin) ? signups.get(bin) : validEmail(bin) ? bin : null;
            if (email == null) return r(-18);
            if (users.containsKey(email.toLowerCase())) return r(-22);
            if (empty(s(in, "pass")) || s(in, "pass").length() < 4) return r(-11);
            JsonObject user = new JsonObject();
            put(user, "email", email, "password", s(in, "pass"), "ccode", i(in, "ccode", i(city(), "country", 0)), "balance", 0,
                    "subscription", 1, "legal", s(data, "legal_terms_version"));
            String guid = UUID.randomUUID().toString();
            user.addProperty("signup_guid", guid);
            addUser(user);
            signups.remove(bin);
            signups.put(guid, email.toLowerCase());
            JsonObject o = r(1);
            put(o, "email", email, "username", email, "signup_guid", guid);
            subPayOptions(o);
            return o;
        });
        on("UpdateLicenseTerms", a -> {
            a[1].addProperty("legal", s(a[0], "legaltermsver")); // the version the user accepted, as the app sends it
            return r(1);
        });
        on("ForgetPassword", a -> {
            JsonObject user = users.get(String.valueOf(s(a[0], "u")).toLowerCase());
            if (user == null) return r(-11);
            // No mail is sent and the password stays as it is; the request only leaves a line in
            // outbox for a test to read.
            outbox.add("to " + s(user, "email") + ": how to choose a new password");
            return r(1);
        });
        on("ModifyPassword", a -> {
            if (!String.valueOf(s(a[1], "password")).equals(s(a[0], "oldpassw"))) return r(-11);
            if (empty(s(a[0], "newpassw")) || s(a[0], "newpassw").length() < 4) return r(-26);
            a[1].addProperty("password", s(a[0], "newpassw"));
            return r(1);
        });
        on("ModifyAccountData", a -> {
            JsonObject in = a[0];
            if (a[0].has("firstname") && empty(s(in, "firstname"))) return r(-13);
            if (a[0].has("surname") && empty(s(in, "surname"))) return r(-14);
            if (a[0].has("phone") && !String.valueOf(s(in, "phone")).matches("\\+?[0-9 ]{6,}")) return r(-17);
            for (String k : new String[]{"firstname", "surname", "phone", "ccode"}) if (in.has(k)) a[1].add(k, in.get(k));
            return r(1);
        });
        on("ModifyBillingInfo", a -> {
            JsonObject billing = new JsonObject();
            for (String k : new String[]{"coname", "coaddr", "coaddrno", "coaddrpcode", "coaddrcity", "coaddrvat"}) if (a[0].has(k)) billing.add(k, a[0].get(k));
            a[1].add("billing", billing);
            return r(1);
        });
        on("GetUserInfo", a -> {
            JsonObject o = r(1);
            JsonObject billing = a[1].getAsJsonObject("billing");
            if (billing != null) for (Map.Entry<String, JsonElement> e : billing.entrySet()) o.add(e.getKey(), e.getValue());
            put(o, "firstname", s(a[1], "firstname"), "surname", s(a[1], "surname"), "phone", s(a[1], "phone"),
                    "ccode", i(a[1], "ccode", 0), "ccodephone", s(a[1], "ccode"));
            return o;
        });
        on("DeleteUser", a -> {
            String email = s(a[1], "email").toLowerCase();
            for (Op op : ops) if (op.user.equals(email)) op.running = false;
            users.remove(email);
            sessions.values().removeIf(email::equals);
            return r(1);
        });
        on("ChangeSubscriptionType", a -> {
            int type = i(a[0], "subscription_type", -1);
            if (type < 0 || type > 2) return r(-11);
            if (type == 2 && !a[1].has("card")) return r(-29);
            a[1].addProperty("subscription", type);
            return r(1);
        });
        on("InviteFriend", a -> {
            String email = s(a[0], "friendemail");
            if (!validEmail(email)) return r(-45);
            if (users.containsKey(email.toLowerCase())) return r(-46);
            outbox.add("to " + email + ": " + (empty(s(a[0], "friendmsg")) ? "Join me" : s(a[0], "friendmsg")) + " (from " + s(a[1], "email") + ")");
            return r(1);
        });
        on("ShopKeeperRequest", a -> {
            if ("2".equals(s(a[1], "shopkeeper"))) return r(-40);
            JsonObject billing = new JsonObject();
            for (String k : new String[]{"coname", "coaddr", "coaddrno", "coaddrpcode", "coaddrcity", "coaddrvat"}) if (a[0].has(k)) billing.add(k, a[0].get(k));
            put(a[1], "billing", billing, "shopkeeper", "1");
            return r(1);
        });

        // -- balance, recharge, cards, transfers
        on("GetUserBalance", a -> {
            JsonObject o = r(1);
            put(o, "bal", i(a[1], "balance", 0), "time_bal", 0, "curid", i(city(), "currency_id", 0), "cur", cur(),
                    "sessiontimeout", i(data, "session_timeout", 3600));
            return o;
        });
        on("GetUserAmountCurrency", a -> {
            JsonObject opts = city().getAsJsonObject("options");
            JsonObject o = r(1);
            o.addProperty("curr", cur());
            JsonObject settings = opts.getAsJsonObject("rechusersettings");
            o.addProperty("q", i(settings, "rechdefvalue", 0));
            for (String k : new String[]{"rechdefvalues", "rechdefvalues_base", "rechdefvalues_vat", "rechdefvalues_fee"}) if (opts.has(k)) o.add(k, opts.get(k));
            JsonObject below = new JsonObject(), amo = new JsonObject();
            JsonArray b = new JsonArray(), m = new JsonArray();
            b.add(i(settings, "val_autbelow", 0));
            m.add(i(settings, "val_autamo", 0));
            below.add("value", b);
            amo.add("value", m);
            put(o, "val_autbelow", below, "val_autamo", amo);
            return o;
        });
        on("QueryRecharge", a -> {
            JsonObject in = a[0];
            int amount;
            String code = s(in, "code");
            if (!empty(code)) {
                JsonObject c = codes.get(code.trim().toUpperCase());
                if (c == null) return r(-30);
                if (c.has("used")) return r(-32);
                amount = i(c, "amount", 0);
            } else {
                amount = i(in, "q", 0);
                if (amount <= 0) return r(-11);
            }
            String id = "R" + (nextId++);
            JsonObject pending = new JsonObject();
            put(pending, "amount", amount, "code", code, "user", a[1] == null ? null : s(a[1], "email"));
            recharges.put(id, pending);
            JsonObject o = r(1);
            put(o, "rechargeid", id, "quantity", amount, "BaseAmount", amount, "Subtotal", amount, "TOTAL", amount,
                    "AmountToBeRecharged", amount, "coupval", empty(code) ? 0 : amount, "BonificationAmount", 0,
                    "BaseAmountLBL", "Base amount", "BonificationAmountLBL", "Bonus", "AmountToBeRechargedLBL", "Amount to be charged",
                    "newbal", (a[1] == null ? 0 : i(a[1], "balance", 0)) + amount, "vat", "0");
            return o;
        });
        on("ConfirmRecharge", a -> {
            JsonObject in = a[0], user = a[1];
            JsonObject pending = recharges.get(s(in, "rechargeid"));
            int type = i(in, "t", 0), amount = pending != null ? i(pending, "amount", 0) : i(in, "q", 0);
            if (amount <= 0) return r(-11);
            String code = s(pending, "code");
            if (!empty(code)) {
                JsonObject c = codes.get(code.trim().toUpperCase());
                if (c.has("used")) return r(-32);
                c.addProperty("used", true);
            } else if (type >= 7 && type <= 10) {
                JsonObject o = r(1);
                LocalDateTime payBefore = now().plusDays(i(data, "deferred_days", 3));
                // 32 digits, which the barcode screen shows in eight groups of four: city, type, number, amount, pay-before date
                String ref = pad(s(city(), "id"), 4) + pad(String.valueOf(type), 2) + pad(String.valueOf(nextId++), 10)
                        + pad(String.valueOf(amount), 8) + payBefore.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
                // The reference is only built, never registered: nothing here credits the balance
                // when it is paid, so newbal is the current balance and no RECHARGE operation is
                // logged.
                put(o, "Reference", ref, "ExpDate", payBefore.format(F), "Barcode", ref,
                        "URL", base + "web/terms", "newbal", i(user, "balance", 0));
                return o;
            } else if (type == 5) {
                JsonObject charge = takeApprovedCharge(in);
                if (charge == null || i(charge, "amount", 0) != amount) return r(-23);
            } else if (type == 0) {
                if (!user.has("card")) return r(-29);
                if (!chargeCard(user)) return r(-23);
            } else {
                return r(-24);
            }
            recharges.remove(s(in, "rechargeid"));
            Op op = op(s(user, "email").toLowerCase(), RECHARGE, amount);
            op.srcType = type;
            addBalance(user, amount);
            if (in.has("autrech")) {
                put(user, "autrech", i(in, "autrech", 0), "autamo", i(in, "autamo", 0), "autbelow", i(in, "autbelow", 0));
            }
            JsonObject o = r(1);
            put(o, "newbal", i(user, "balance", 0), "autorech", i(user, "autrech", 0) == 1, "autamo", i(user, "autamo", 0),
                    "autbelow", i(user, "autbelow", 0), "cc_provider", i(user.getAsJsonObject("card"), "provider", 0));
            return o;
        });
        on("ModifyCCData", a -> cardChange(a[0], a[1]));
        on("ModifyCCDataNewUser", a -> {
            String email = signups.get(s(a[0], "signup_guid"));
            JsonObject user = a[1] != null ? a[1] : email == null ? null : users.get(email);
            if (user == null) return r(-11);
            return cardChange(a[0], user);
        });
        on("DeleteUserCCData", a -> {
            if (a[1].remove("card") == null) return r(-38);
            a[1].addProperty("subscription", 1);
            return r(1);
        });
        on("TransferBalance", a -> {
            JsonObject in = a[0], user = a[1];
            // a merchant's cash recharge comes without the password: being a merchant authorises it
            boolean shop = i(in, "isshopkeeperoperation", 0) == 1 && "2".equals(s(user, "shopkeeper"));
            if (!shop && !String.valueOf(s(user, "password")).equals(s(in, "pass"))) return r(-11);
            JsonObject to = users.get(String.valueOf(s(in, "emailrecipient")).toLowerCase());
            if (to == null || to == user) return r(-45);
            int amount = i(in, "amountrecipient", 0);
            if (amount <= 0) return r(-45);
            if (amount > i(user, "balance", 0)) return r(-33);
            Op sent = op(s(user, "email").toLowerCase(), SENT, amount);
            sent.other = s(to, "email");
            sent.shop = i(in, "isshopkeeperoperation", 0);
            Op received = op(s(to, "email").toLowerCase(), RECEIVED, amount);
            received.other = s(user, "email");
            addBalance(user, -amount);
            addBalance(to, amount);
            JsonObject o = r(1);
            o.addProperty("newbal", i(user, "balance", 0));
            return o;
        });
        on("UpdateNBlockBalanceforToll", a -> {
            JsonObject toll = null;
            for (JsonElement e : data.getAsJsonArray("tolls")) if (String.valueOf(s(e, "qr")).equalsIgnoreCase(s(a[0], "qr"))) toll = e.getAsJsonObject();
            if (toll == null && s(a[0], "qr") != null) {
                // the app's own QR, shown at the stand while offline: it names the user and the block the app holds
                String plain = readQr(s(a[0], "qr"));
                if (plain == null || !plain.substring(38, 53).equals(pad(s(a[1], "uid"), 15))) return r(-36);
                if (Long.parseLong(plain.substring(plain.length() - 110, plain.length() - 92)) != 0) {
                    JsonObject o = r(1); // a block already charged: nothing more to pay
                    put(o, "newbal", i(a[1], "balance", 0), "balcur", i(city(), "currency_id", 0));
                    return o;
                }
            }
            // no QR (the app asks for a block) or the app's QR: the city's toll stand
            if (toll == null) toll = data.getAsJsonArray("tolls").get(0).getAsJsonObject();
            int amount = i(toll, "amount", 0);
            if (amount > i(a[1], "balance", 0)) return r(-33);
            Op op = op(s(a[1], "email").toLowerCase(), TOLL, amount);
            op.other = s(toll, "desc");
            addBalance(a[1], -amount);
            int vat = amount * i(toll, "vat", 0) / (100 + i(toll, "vat", 0));
            JsonObject o = r(1);
            put(o, "newbal", i(a[1], "balance", 0), "balcur", i(city(), "currency_id", 0), "block_id", (int) op.id,
                    "blockutcdate", LocalDateTime.now(ZoneId.of("UTC")).withNano(0).format(F), "tollq", amount - vat, "tollqvat", vat,
                    "tollqtotal", amount);
            return o;
        });

        // -- plates and preferences
        on("AddLicensePlate", a -> {
            String plate = String.valueOf(s(a[0], "license")).trim().toUpperCase();
            if (plate.isEmpty()) return r(-11);
            if (plate(a[1], plate) != null) return r(-40);
            JsonObject p = new JsonObject();
            put(p, "id", String.valueOf(nextId++), "plate", plate);
            setPlateFields(p, a[0]);
            a[1].getAsJsonArray("plates").add(p);
            JsonObject o = r(1);
            put(o, "id", s(p, "id"), "imagehash", s(p, "imagehash"), "lpwarn", 0);
            return o;
        });
        on("ModifyLicensePlate", a -> {
            JsonObject p = plate(a[1], s(a[0], "lpid"));
            if (p == null) return r(-38);
            String plate = String.valueOf(s(a[0], "license")).trim().toUpperCase();
            if (!plate.isEmpty() && !plate.equalsIgnoreCase(s(p, "plate"))) {
                if (plate(a[1], plate) != null) return r(-40);
                p.addProperty("plate", plate);
            }
            setPlateFields(p, a[0]);
            JsonObject o = r(1);
            put(o, "id", s(p, "id"), "imagehash", s(p, "imagehash"));
            return o;
        });
        on("DeleteLicensePlate", a -> {
            JsonObject p = plate(a[1], s(a[0], "lpid"));
            if (p == null) return r(-38);
            if (running(s(a[1], "email").toLowerCase(), s(p, "plate")) != null) return r(-77);
            a[1].getAsJsonArray("plates").remove(p);
            return r(1);
        });
        on("AddServicePlate", a -> {
            JsonObject p = plate(a[1], s(a[0], "license"));
            if (p == null) return r(-38);
            put(p, "IdServicioType", s(a[0], "IdServiceType"), "TypeOfServiceType", s(a[0], "TypeOfServiceType"), "StatusService", "1");
            if (a[0].has("PhotoList")) p.add("ServicePhotos", a[0].get("PhotoList")); // the documents the service asks for
            JsonArray list = new JsonArray();
            for (JsonElement t : data.getAsJsonArray("tariffs")) {
                if (s(t, "service_type") != null && s(t, "service_type").equals(s(a[0], "TypeOfServiceType"))) list.add(tariffWire(t.getAsJsonObject(), null));
            }
            return put(r(1), "InfoTAR", put(new JsonObject(), "ad", list));
        });
        on("DeleteServicePlate", a -> {
            JsonObject p = plate(a[1], s(a[0], "license"));
            if (p == null || !String.valueOf(s(a[0], "IdServiceType")).equals(s(p, "IdServicioType"))) return r(-38);
            p.remove("IdServicioType");
            p.remove("TypeOfServiceType");
            p.remove("StatusService");
            return r(1);
        });
        on("getPlatePictures", a -> {
            JsonArray list = new JsonArray();
            for (String id : String.valueOf(s(a[0], "plateids")).split(",")) {
                JsonObject p = plate(a[1], id.trim());
                if (p == null || !p.has("pict")) continue;
                JsonObject pic = new JsonObject();
                put(pic, "id", s(p, "id"), "pict", s(p, "pict"), "imagehash", s(p, "imagehash"));
                list.add(pic);
            }
            return put(r(1), "plates", put(new JsonObject(), "plate", list));
        });
        on("SetFavouritesAreas", a -> {
            JsonObject fav = a[0].getAsJsonObject("favareas");
            a[1].add("favareas", fav != null && fav.has("favarea") ? fav.get("favarea") : new JsonArray());
            return r(1);
        });

        // -- on-street parking
        on("QueryParkingTariffs", a -> {
            JsonObject zone = find("zones", i(a[0], "g", -1));
            JsonObject o = r(1);
            if (zone == null || zone.getAsJsonArray("tariffs").size() == 0) return r(-28);
            JsonArray list = new JsonArray();
            // every tariff of the zone can be chosen there
            for (JsonElement t : zone.getAsJsonArray("tariffs")) list.add(put(tariffWire(find("tariffs", t.getAsInt()), zone), "sel", "1"));
            o.add("ltar", put(new JsonObject(), "ad", list));
            return o;
        });
        on("QueryAvailableTariffs", a -> {
            JsonObject zone = find("zones", i(a[0], "g", -1));
            return zone == null || zone.getAsJsonArray("tariffs").size() == 0 ? r(-28) : r(1);
        });
        on("QueryParkingNearConfigurations", a -> {
            double[] g = gps(a[0]);
            JsonArray list = new JsonArray();
            for (JsonElement ze : data.getAsJsonArray("zones")) {
                if (g == null || !inside(ze.getAsJsonObject().getAsJsonArray("polygon"), g[0], g[1])) continue;
                for (JsonElement t : ze.getAsJsonObject().getAsJsonArray("tariffs")) {
                    JsonObject tariff = find("tariffs", t.getAsInt());
                    JsonObject c = new JsonObject();
                    put(c, "configurationId", s(ze, "id") + "-" + t.getAsInt(),
                            "configurationDescription", s(ze, "desc") + " - " + s(tariff, "desc"), "cityId", s(city(), "id"),
                            "cityName", s(city(), "name"), "zoneTypeId", s(ze, "id"), "zoneName", s(ze, "desc"), "zoneRGB", s(ze, "colour"),
                            "segmentId", s(ze, "id"), "segmentName", s(ze, "desc"), "tarId", String.valueOf(t.getAsInt()),
                            "rateCode", String.valueOf(t.getAsInt()), "rateDescription", s(tariff, "desc"));
                    list.add(c);
                }
            }
            if (list.size() == 0) return r(-80);
            return put(r(1), "configurations", put(new JsonObject(), "configuration", list));
        });
        on("QueryParkingOperationWithTimeSteps", a -> {
            JsonObject in = a[0], user = a[1];
            JsonObject zone = find("zones", i(in, "g", -1)), tariff = find("tariffs", i(in, "ad", -1));
            if (zone == null || tariff == null || !zoneHasTariff(zone, i(tariff, "id", 0))) return r(-28);
            String email = s(user, "email").toLowerCase();
            Op current = running(email, s(in, "p"));
            LocalDateTime start = now();
            int max = i(tariff, "max", 0);
            if (current != null) {
                if (current.zone != i(zone, "id", 0) || current.tariff != i(tariff, "id", 0)) return r(-77);
                if (i(tariff, "behaviour", 0) != 0 || current.minutes >= max) return r(-2);
                start = current.end;
                max -= current.minutes;
            }
            int min = Math.min(i(tariff, "min", 1), max), step = Math.max(1, i(tariff, "step", 1));
            JsonElement sel = in.has("periods_sel") && in.get("periods_sel").isJsonObject() ? in.getAsJsonObject("periods_sel").get("period") : null;
            if (current == null && i(tariff, "behaviour", 0) == 3 && sel != null && sel.isJsonArray() && sel.getAsJsonArray().size() > 0) {
                // a booking runs from the first chosen day's start to the last one's end
                JsonArray days = sel.getAsJsonArray();
                LocalDateTime from = parse(s(days.get(0), "di")), to = parse(s(days.get(days.size() - 1), "de"));
                if (from == null || to == null || !to.isAfter(from)) return r(-2);
                if (from.isAfter(start)) start = from;
                min = max = (int) Math.ceil(Duration.between(from, to).toMinutes() / 1440.0) * 1440;
            }
            int balance = i(user, "balance", 0);
            boolean card = user.has("card") && i(user, "subscription", 1) == 2;
            if (!card && amount(tariff, min) > balance) {
                JsonObject o = r(-33);
                put(o, "min_amount", amount(tariff, min) - balance, "bal", balance);
                return o;
            }
            JsonArray steps = new JsonArray();
            for (int t = min; t <= max; t += step) {
                int q = amount(tariff, t);
                JsonObject st = new JsonObject();
                put(st, "t", t, "q", q, "q_fee", 0, "q_vat", 0, "q_subtotal", q, "q_total", q, "q_plus_vat", q, "real_q", q, "qch", q,
                        "qch_total", q, "qch_plus_vat", q, "selectable", card || q <= balance ? 1 : 0, "d", start.plusMinutes(t).format(F),
                        "default", t == min ? 1 : 0, "time_bal_used", 0, "q_total_wallet", card ? 0 : q, "q_total_pm", card ? q : 0);
                // the days from today to the step's end, and the city's colour for them (the last one for any later day)
                int days = (int) Duration.between(now().toLocalDate().atStartOfDay(), start.plusMinutes(t).toLocalDate().atStartOfDay()).toDays();
                JsonArray colours = city().getAsJsonArray("num_days_colours");
                put(st, "num_days", days, "num_days_colour", colours.get(Math.min(days, colours.size() - 1)));
                // a merchant parks for a customer: the commission stays with the merchant
                int profit = shopProfit(in, user, q);
                if (i(in, "isshopkeeperoperation", 0) == 1 && "2".equals(s(user, "shopkeeper"))) put(st, "q_shopkeeper_profit", profit, "q_shopkeeper", q - profit);
                steps.add(st);
            }
            JsonObject o = r(1);
            put(o, "ad", i(tariff, "id", 0), "g", s(zone, "id"), "cur", cur(), "di", start.format(F),
                    "t1", start.plusMinutes(min).format(F), "t2", start.plusMinutes(max).format(F), "q1", amount(tariff, min),
                    "q2", amount(tariff, max), "o", current == null ? "1" : "2", "postpay", i(tariff, "behaviour", 0) == 1 ? 1 : 0, "notrefundwarning", refunds(tariff) ? "0" : "1",
                    "idP", current == null ? null : String.valueOf(current.id), "cityShortDesc", s(city(), "short"), "bal", balance,
                    "time_bal", 0, "refund_balance_type", 1, "utc_offset", utcOffset(), "IsServiceCost", 0, "steps", put(new JsonObject(), "step", steps));
            if (current == null && tariff.has("additionals") && !in.has("additional_of")) {
                // each additional tariff of the zone with its own answer: its steps at its own price
                JsonArray additionals = new JsonArray();
                for (JsonElement ad : tariff.getAsJsonArray("additionals")) {
                    if (!zoneHasTariff(zone, ad.getAsInt())) continue;
                    JsonObject d = methods.get("QueryParkingOperationWithTimeSteps").apply(new JsonObject[]{put(in.deepCopy(), "ad", ad, "additional_of", i(tariff, "id", 0)), user});
                    if (i(d, "r", 0) == 1) additionals.add(d);
                }
                put(o, "numadditionals", additionals.size(), "additionals", put(new JsonObject(), "parkingdata", additionals));
            }
            int layout = i(city(), "buttons_layout", 0);
            if (layout != 0) {
                // the time screen's buttons: the least time (type 2), one step more (type 1), the most time (type 3)
                JsonArray buttons = new JsonArray();
                buttons.add(put(new JsonObject(), "btntype", 2, "lit", min + " min", "min", min));
                buttons.add(put(new JsonObject(), "btntype", 1, "lit", "+" + step + " min", "min", step));
                buttons.add(put(new JsonObject(), "btntype", 3, "lit", "Max"));
                put(o, "buttons_layout", layout, "buttons", put(new JsonObject(), "button", buttons));
            }
            return o;
        });
        on("QueryParkingPrebookingAvailability", a -> {
            JsonObject zone = find("zones", i(a[0], "g", -1)), tariff = find("tariffs", i(a[0], "ad", -1));
            if (zone == null || tariff == null || !zoneHasTariff(zone, i(tariff, "id", 0))) return r(-28);
            // Free spaces are counted only against this server's own running parkings in the zone,
            // out of data.json's spaces (10 when the zone has none); with 10 spaces and 10
            // parkings overlapping a day, that day shows as type 3, full.
            int spaces = i(zone, "spaces", 10);
            JsonArray periods = new JsonArray();
            LocalDateTime day = now().toLocalDate().atStartOfDay();
            for (int n = 0; n < 7; n++, day = day.plusDays(1)) {
                int booked = 0;
                boolean mine = false;
                for (Op op : ops) {
                    if (op.type == PARK && op.running && op.zone == i(zone, "id", 0) && op.start.isBefore(day.plusDays(1)) && op.end.isAfter(day)) {
                        booked++;
                        mine |= op.user.equals(s(a[1], "email").toLowerCase()) && op.plate.equalsIgnoreCase(String.valueOf(s(a[0], "p")));
                    }
                }
                JsonObject p = new JsonObject();
                // day types: 1 free spaces, 2 already booked for this plate, 3 no free space
                put(p, "type", mine ? 2 : booked < spaces ? 1 : 3, "di", day.format(F), "de", day.plusDays(1).minusSeconds(1).format(F),
                        "free_spaces", String.valueOf(Math.max(0, spaces - booked)), "total_spaces", String.valueOf(spaces),
                        "q", amount(tariff, 1440), "q_plus_vat", amount(tariff, 1440));
                periods.add(p);
            }
            return put(r(1), "periods", put(new JsonObject(), "period", periods));
        });
        on("ConfirmParkingOperation", a -> {
            JsonObject in = a[0], user = a[1];
            String email = s(user, "email").toLowerCase(), plate = String.valueOf(s(in, "p")).trim().toUpperCase();
            JsonObject zone = find("zones", i(in, "g", -1)), tariff = find("tariffs", i(in, "ad", -1));
            if (zone == null || tariff == null || !zoneHasTariff(zone, i(tariff, "id", 0))) return r(-28);
            if (plate.isEmpty()) return r(-11);
            int behaviour = i(tariff, "behaviour", 0), t = i(in, "t", 0);
            int min = i(tariff, "min", 1), max = i(tariff, "max", min), step = Math.max(1, i(tariff, "step", 1));
            Op current = running(email, plate);
            LocalDateTime start = now();
            if (current != null) {
                if (current.zone != i(zone, "id", 0) || current.tariff != i(tariff, "id", 0)) return r(-77);
                if (behaviour != 0) return r(-2);
                max -= current.minutes;
                min = Math.min(min, max);
            } else if (behaviour == 3) {
                LocalDateTime bd = parse(s(in, "bd")), ed = parse(s(in, "ed"));
                if (bd != null) start = bd.isBefore(start) ? start : bd;
                if (bd != null && ed != null) t = (int) Math.max(1, Math.ceil(Duration.between(bd, ed).toMinutes() / 1440.0)) * 1440;
                max = Math.max(max, t);
            } else if (behaviour == 1) {
                t = max;
            }
            if (t < min || t > max || (behaviour != 1 && (t - min) % step != 0)) return r(-2);
            // the zone's numbered spaces the parking takes, as many as its tariff asks for
            JsonArray spaces = new JsonArray();
            if (current == null && tariff.has("space_max") && zone.has("parking_spaces")) {
                for (String id : String.valueOf(s(in, "parking_space")).split(","))
                    for (JsonElement sp : zone.getAsJsonArray("parking_spaces")) if (id.trim().equals(s(sp, "@id"))) spaces.add(sp);
                if (spaces.size() < i(tariff, "space_min", 1) || spaces.size() > i(tariff, "space_max", 1)) return r(-2);
            }
            int q = behaviour == 1 ? 0 : amount(tariff, t), charged = behaviour == 1 ? amount(tariff, min) : q;
            boolean byCard = false;
            if (charged > i(user, "balance", 0)) {
                if (!user.has("card") || i(user, "subscription", 1) != 2) {
                    JsonObject o = r(-33);
                    put(o, "newbal", i(user, "balance", 0), "cityDatetime", now().format(F));
                    return o;
                }
                if (!chargeCard(user)) return r(-23);
                byCard = true;
            }
            Op op;
            if (current != null) {
                op = op(email, EXTEND, q);
                op.zone = current.zone;
                op.tariff = current.tariff;
                op.plate = plate;
                op.start = current.end;
                op.end = current.end.plusMinutes(t);
                op.minutes = t;
                current.end = op.end;
                current.minutes += t;
                current.amount += q;
            } else {
                op = op(email, PARK, q);
                op.zone = i(zone, "id", 0);
                op.tariff = i(tariff, "id", 0);
                op.plate = plate;
                op.start = start;
                op.end = start.plusMinutes(t);
                op.minutes = behaviour == 1 ? 0 : t;
                op.running = true;
                op.shop = i(in, "isshopkeeperoperation", 0);
                op.spaces = spaces;
            }
            if (!byCard) addBalance(user, -(q - shopProfit(in, user, q)));
            JsonObject o = r(1);
            put(o, "newbal", i(user, "balance", 0), "new_time_bal", 0, "operationid", String.valueOf(current != null ? current.id : op.id),
                    "di", (current != null ? current.start : op.start).format(F), "d", op.end.format(F), "dexp", op.end.format(F),
                    "cityDatetime", now().format(F), "utc_offset", utcOffset(),
                    "cc_provider", byCard ? i(user.getAsJsonObject("card"), "provider", 0) : 0, "userparks", userParks(email));
            return o;
        });
        on("QueryCurrentParkingOperations", a -> {
            JsonObject o = r(1);
            o.add("userparks", userParks(s(a[1], "email").toLowerCase()));
            return o;
        });
        on("QueryUnParkingOperation", a -> {
            Op op = running(s(a[1], "email").toLowerCase(), s(a[0], "p"));
            if (op == null) {
                JsonObject o = r(-4);
                o.addProperty("literal_unpark_not_allowed", "The plate " + s(a[0], "p") + " has no running parking to leave.");
                return o;
            }
            JsonObject tariff = find("tariffs", op.tariff);
            int used = usedMinutes(op), cost = amount(tariff, roundUp(tariff, used));
            int refund = i(tariff, "behaviour", 0) == 1 || !refunds(tariff) ? 0 : Math.max(0, op.amount - cost);
            JsonObject rf = new JsonObject();
            put(rf, "p", op.plate, "q", i(tariff, "behaviour", 0) == 1 ? cost : refund,
                    "q_total", i(tariff, "behaviour", 0) == 1 ? cost : refund, "q_subtotal", i(tariff, "behaviour", 0) == 1 ? cost : refund,
                    "q_fee", 0, "q_vat", 0, "qch", refund, "qch_total", refund, "d1", op.start.format(F), "d2", now().format(F),
                    "d_prev_end", op.end.format(F), "t", used, "ad", String.valueOf(op.tariff), "g", String.valueOf(op.zone), "exp", 0, "time_bal", 0,
                    "refund_balance_type", 1);
            JsonArray list = new JsonArray();
            list.add(rf);
            return put(r(1), "refunds", put(new JsonObject(), "refund", list));
        });
        on("ConfirmUnParkingOperation", a -> leave(a[1], running(s(a[1], "email").toLowerCase(), s(a[0], "p")), false));
        on("StopParkingOperation", a -> leave(a[1], running(s(a[1], "email").toLowerCase(), s(a[0], "p")), false));
        on("CancelParkingOperation", a -> {
            String email = s(a[1], "email").toLowerCase();
            Op op = running(email, id(s(a[0], "opeId")));
            if (op == null) op = running(email, s(a[0], "p"));
            return leave(a[1], op, true);
        });
        on("ModifyOperationPlates", a -> {
            String email = s(a[1], "email").toLowerCase(), plate = String.valueOf(s(a[0], "p")).trim().toUpperCase();
            Op op = running(email, id(s(a[0], "ope_id")));
            if (op == null || plate.isEmpty()) return r(-38);
            if (running(email, plate) != null) return r(-77);
            op.plate = plate;
            return r(1);
        });

        // -- history and receipts
        on("QueryOperationList", a -> {
            JsonObject in = a[0];
            String email = s(a[1], "email").toLowerCase();
            int type = i(in, "typeoflist", 1), page = Math.max(1, i(in, "pagecurnumber", 1)), size = i(in, "pageitems", 0);
            LocalDateTime from = parse(s(in, "dateini")), to = parse(s(in, "dateend"));
            List<Op> matching = new ArrayList<>();
            for (int n = ops.size() - 1; n >= 0; n--) {
                Op op = ops.get(n);
                if (!op.user.equals(email) || ((type == 3 || type == 4) && op.shop != 1)) continue;
                if ((from != null && op.date.isBefore(from)) || (to != null && !op.date.isBefore(to))) continue;
                matching.add(op);
            }
            JsonArray list = new JsonArray();
            int first = size > 0 ? (page - 1) * size : 0, last = size > 0 ? Math.min(matching.size(), first + size) : matching.size();
            for (int n = first; n < last; n++) list.add(historyItem(matching.get(n)));
            JsonObject opers = new JsonObject();
            opers.add("userope", list);
            // the app reads this answer's r as the number of operations in the page (fewer than asked: the last page)
            JsonObject o = r(list.size());
            o.add("useropers", opers);
            return o;
        });
        on("SendParkingEmailTo", a -> {
            String email = s(a[1], "email").toLowerCase(), to = empty(s(a[0], "emailrecipient")) ? s(a[1], "email") : s(a[0], "emailrecipient");
            if (!validEmail(to)) return r(-18);
            for (Op op : ops) {
                if (op.user.equals(email) && String.valueOf(op.id).equals(s(a[0], "operationid"))) {
                    outbox.add("to " + to + ": receipt " + GSON.toJson(historyItem(op)));
                    return r(1);
                }
            }
            return r(-38);
        });

        // -- fines
        on("QueryFinePaymentQuantity", a -> {
            JsonObject fine = fines.get(String.valueOf(s(a[0], "f")).trim().toUpperCase());
            if (fine == null) return r(-5);
            JsonObject o = fineDetails(fine);
            int check = fineCheck(fine);
            put(o, "r", check, "cityShortDesc", s(city(), "short"));
            return o;
        });
        on("ConfirmFinePayment", a -> {
            JsonObject fine = fines.get(String.valueOf(s(a[0], "f")).trim().toUpperCase());
            if (fine == null) return r(-5);
            int check = fineCheck(fine);
            if (check != 1) return r(check);
            // the amount the app pays (its summary's total: the fine with its fee, data.json's fines' fee)
            int amount = i(a[0], "q", 0), byTransfer = transfer(a[0], a[1]);
            if (byTransfer < 0) return r(byTransfer);
            if (byTransfer == 1) transfers.add(s(a[0], "Parkea_p2c_reference").trim().toUpperCase());
            boolean byCard = false;
            if (byTransfer == 0 && amount > i(a[1], "balance", 0)) {
                if (!a[1].has("card") || i(a[1], "subscription", 1) != 2) return r(-33);
                if (!chargeCard(a[1])) return r(-23);
                byCard = true;
            }
            Op op = op(s(a[1], "email").toLowerCase(), FINE, amount);
            op.fine = s(fine, "number");
            op.plate = s(fine, "plate");
            if (!byCard && byTransfer == 0) addBalance(a[1], -amount);
            fine.addProperty("paid", true);
            JsonObject o = r(1);
            o.addProperty("newbal", i(a[1], "balance", 0));
            return o;
        });

        // -- off-street car parks
        on("QueryCarExitforPayment", a -> {
            JsonObject ticket = ticket(a[0]);
            if (ticket == null) return r(-36);
            if (ticket.has("paid")) return r(-39);
            JsonObject ins = find("installations", i(ticket, "installation", 0));
            int minutes = usedMinutes(ticket), amount = ticketAmount(ticket, ins);
            if (minutes <= i(ins, "free_minutes", 0) || amount == 0) {
                JsonObject o = r(-60);
                o.addProperty("maxminexit", i(ins, "free_minutes", 0) - minutes);
                return o;
            }
            JsonObject o = carExit(ticket, ins, a[0]);
            put(o, "q", amount, "q_subtotal", amount, "q_total", amount, "qch", amount);
            return o;
        });
        on("QueryCarDiscountforPayment", a -> {
            JsonObject ticket = ticket(a[0]);
            if (ticket == null) return r(-36);
            if (ticket.has("paid")) return r(-39);
            JsonObject discount = null;
            for (JsonElement e : data.getAsJsonArray("discounts")) if (String.valueOf(s(e, "id")).equalsIgnoreCase(s(a[0], "dc_id"))) discount = e.getAsJsonObject();
            if (discount == null) return r(-36);
            JsonObject ins = find("installations", i(ticket, "installation", 0));
            int before = ticketAmount(ticket, ins);
            ticket.addProperty("discount", i(ticket, "discount", 0) + i(discount, "minutes", 0));
            int after = ticketAmount(ticket, ins);
            JsonObject o = carExit(ticket, ins, a[0]);
            put(o, "qi", before, "qf", after, "qf_subtotal", after, "qf_total", after, "qich", before, "qfch", after, "qfch_total", after);
            return o;
        });
        on("ConfirmCarPayment", a -> {
            JsonObject ticket = ticket(a[0]);
            if (ticket == null) return r(-36);
            if (ticket.has("paid")) return r(-39);
            JsonObject ins = find("installations", i(ticket, "installation", 0));
            int amount = ticketAmount(ticket, ins);
            boolean byCard = false;
            if (amount > i(a[1], "balance", 0)) {
                if (!a[1].has("card") || i(a[1], "subscription", 1) != 2) return r(-29);
                if (!chargeCard(a[1])) return r(-23);
                byCard = true;
            }
            Op op = op(s(a[1], "email").toLowerCase(), OFFSTREET, amount);
            op.zone = i(ins, "id", 0);
            op.plate = String.valueOf(s(ticket, "plate"));
            op.start = parse(s(ticket, "entry"));
            op.end = now();
            op.minutes = usedMinutes(ticket);
            if (!byCard) addBalance(a[1], -amount);
            ticket.addProperty("paid", true);
            JsonObject o = r(1);
            put(o, "newbal", i(a[1], "balance", 0), "opnum", String.valueOf(op.id));
            return o;
        });
        on("GetInstallationsDataMovements", a -> {
            JsonObject o = r(1);
            JsonArray ins = new JsonArray(), geom = new JsonArray();
            int version = i(city(), "version", 1);
            for (JsonElement city : data.getAsJsonArray("cities")) {
            if (i(a[0], "InsVersion", 0) < version) {
                JsonObject m = new JsonObject();
                put(m, "movtype", "I", "id", s(city, "id"), "desc", s(city, "name"), "shortdesc", s(city, "short"),
                        "cou", s(city, "country"), "cur", cur(), "version", version, "enabled", 1);
                ins.add(m);
            }
            if (i(a[0], "InsGeomVersion", 0) < version) {
                JsonArray boundary = city.getAsJsonObject().getAsJsonArray("boundary");
                for (int n = 0; n < boundary.size(); n++) {
                    JsonObject m = new JsonObject();
                    put(m, "movtype", "I", "insid", s(city, "id"), "id", s(city, "id") + "-" + (n + 1),
                            "inidate", LocalDateTime.of(2000, 1, 1, 0, 0).format(F),
                            "enddate", LocalDateTime.of(2099, 12, 31, 0, 0).format(F),
                            "lat", boundary.get(n).getAsJsonArray().get(0).getAsString(),
                            "long", boundary.get(n).getAsJsonArray().get(1).getAsString(), "pol", "1", "order", String.valueOf(n + 1),
                            "version", version);
                    geom.add(m);
                }
            }
            }
            JsonObject insSync = new JsonObject(), geomSync = new JsonObject();
            insSync.add("reg", ins);
            geomSync.add("reg", geom);
            put(o, "InsSync", insSync, "InsGeomSync", geomSync);
            return o;
        });

        // -- registries the synchronizer fetches
        on("GetColourSyncRegistries", a -> registry("colour", a[0]));
        on("GetCountryStateSyncRegistries", a -> registry("state", a[0]));
        on("GetMakeSyncRegistries", a -> registry("make", a[0]));
        on("GetModelSyncRegistries", a -> registry("model", a[0]));
        on("GetVehicleTypeSyncRegistries", a -> registry("vehicletype", a[0]));
        on("GetLiteralSyncRegistries", a -> registry("literal", a[0]));
        on("GetLiteralLanguagesSyncRegistries", a -> registry("literal_language", a[0]));
    }

    /** "1.2.3" as 1002003, for comparing versions part by part. */
    static long version(String v) {
        long value = 0;
        String[] parts = v == null ? new String[0] : v.split("\\.");
        for (int n = 0; n < 4; n++) {
            value *= 1000;
            try {
                value += n < parts.length ? Long.parseLong(parts[n].replaceAll("\\D", "")) : 0;
            } catch (NumberFormatException e) {
                // a part with no digits counts as 0
            }
        }
        return value;
    }

    JsonObject update(JsonObject o, JsonObject versions) {
        put(o, "urlmarket", base + "web/update", "urlmarketvers", s(versions, "latest"));
        JsonObject msg = new JsonObject();
        JsonArray lines = new JsonArray();
        lines.add(s(data.getAsJsonObject("pages"), "update"));
        msg.add("msg", lines);
        o.add("urlmarketmsg", msg);
        return o;
    }

    void subPayOptions(JsonObject o) {
        JsonObject opts = city().getAsJsonObject("options");
        put(o, "subscription_type", opts.get("subscription_type"), "legalterms", 1, "legaltermsver", s(data, "legal_terms_version"),
                "url1", base + "web/terms", "url2", base + "web/conditions",
                "ccprovider", s(data.getAsJsonObject("gateway"), "default_provider"),
                "per_transaction_minimum_charge_amount", i(opts, "per_transaction_minimum_charge_amount", 0),
                "per_transaction_minimum_charge_currency", cur());
        gatewayFields(o);
        o.remove("ccpaymentsdata");
    }

    /** Registers the card of an approved gateway charge and credits what it charged. */
    JsonObject cardChange(JsonObject in, JsonObject user) {
        if (p2c && s(data.getAsJsonObject("gateway").get("p2c"), "ccprovider").equals(s(in, "ccprovider"))) return p2cAccount(in, user);
        JsonObject charge = takeApprovedCharge(in);
        if (charge == null) return r(-58);
        JsonObject card = new JsonObject();
        // The stored card always gets the same scheme and takes its masked number from the gateway
        // charge, not from anything the app sends.
        put(card, "provider", i(in, "ccprovider", 0) != 0 ? s(in, "ccprovider") : s(charge, "provider"), "type", "VISA",
                "pan", s(charge, "pan"));
        user.add("card", card);
        if (in.has("subscription_type") && i(in, "subscription_type", 0) > 0) user.addProperty("subscription", i(in, "subscription_type", 1));
        for (String k : new String[]{"autrech", "autamo", "autbelow"}) if (in.has(k)) user.add(k, in.get(k));
        int amount = i(charge, "amount", 0);
        if (amount > 0) {
            Op op = op(s(user, "email").toLowerCase(), RECHARGE, amount);
            op.srcType = 1;
            addBalance(user, amount);
        }
        JsonObject o = r(1);
        put(o, "newbal", i(user, "balance", 0), "masked_card_number", s(charge, "pan"));
        return o;
    }

    /** Registers the bank account a P2C user pays from by transfer (nothing is charged): the form's required fields must be there. */
    JsonObject p2cAccount(JsonObject in, JsonObject user) {
        // The account is not checked with any bank: any non-blank values in these five fields
        // register it, and its masked number is just the document type followed by the document
        // id.
        for (String k : new String[]{"Parkea_p2c_bank_code", "Parkea_p2c_document_id_type", "Parkea_p2c_document_id", "Parkea_p2c_name", "Parkea_p2c_telephone"}) {
            if (s(in, k) == null || s(in, k).trim().isEmpty()) return r(-29);
        }
        JsonObject card = new JsonObject();
        put(card, "provider", s(in, "ccprovider"), "type", "P2C", "pan", s(in, "Parkea_p2c_document_id_type") + s(in, "Parkea_p2c_document_id"));
        user.add("card", card);
        if (in.has("subscription_type") && i(in, "subscription_type", 0) > 0) user.addProperty("subscription", i(in, "subscription_type", 1));
        JsonObject o = r(1);
        put(o, "newbal", i(user, "balance", 0), "masked_card_number", s(card, "pan"));
        return o;
    }

    int usedMinutes(Op op) {
        return (int) Math.max(0, (Duration.between(op.start, now()).getSeconds() + 59) / 60);
    }

    int usedMinutes(JsonObject ticket) {
        return (int) Math.max(0, (Duration.between(parse(s(ticket, "entry")), now()).getSeconds() + 59) / 60);
    }

    /**
     * Leaving a parking: a prepaid one gets back its unused time, a start-stop one is charged for
     * the time used; cancelling (within the city's minutes) gives all of it back.
     */
    JsonObject leave(JsonObject user, Op op, boolean cancel) {
        if (op == null) return cancel ? r(-38) : r(-4);
        JsonObject tariff = find("tariffs", op.tariff);
        int used = usedMinutes(op), cost = amount(tariff, roundUp(tariff, used));
        if (cancel && used > i(city(), "cancel_minutes", 0)) return r(-39);
        int refund = 0, charge = 0;
        if (cancel) refund = op.amount;
        else if (i(tariff, "behaviour", 0) == 1) charge = cost;
        else if (refunds(tariff)) refund = Math.max(0, op.amount - cost);
        if (charge > i(user, "balance", 0)) return r(-33);
        LocalDateTime prevEnd = op.end;
        op.running = false;
        op.end = now();
        op.amount += charge - refund;
        op.minutes = cancel ? 0 : i(tariff, "behaviour", 0) == 1 ? roundUp(tariff, used) : op.minutes;
        addBalance(user, refund - charge);
        if (refund > 0) {
            Op back = op(op.user, REFUND, refund);
            back.balBefore = i(user, "balance", 0) - refund;
            back.zone = op.zone;
            back.tariff = op.tariff;
            back.plate = op.plate;
            back.start = op.start;
            back.end = op.end;
        }
        JsonObject o = r(1);
        put(o, "cur", cur(), "p", op.plate, "operationid", String.valueOf(op.id), "d1", op.start.format(F), "d2", op.end.format(F),
                "d_prev_end", prevEnd.format(F));
        int shown = charge > 0 ? charge : refund;
        put(o, "q", shown, "q_subtotal", shown, "q_total", shown, "q_plus_vat", shown, "qch", shown, "qch_subtotal", shown,
                "qch_total", shown, "qch_plus_vat", shown, "t", used, "newbal", i(user, "balance", 0), "new_time_bal", 0,
                "refund_balance_type", 1, "cityDatetime", now().format(F), "utc_offset", utcOffset(), "userparks", userParks(op.user));
        return o;
    }

    JsonObject ticket(JsonObject in) {
        JsonObject ticket = tickets.get(String.valueOf(s(in, "ope_id")).trim().toUpperCase());
        if (ticket == null) return null;
        String g = s(in, "g");
        return empty(g) || g.equals(s(ticket, "installation")) ? ticket : null;
    }

    int ticketAmount(JsonObject ticket, JsonObject ins) {
        int minutes = Math.max(0, usedMinutes(ticket) - i(ticket, "discount", 0));
        if (minutes <= i(ins, "free_minutes", 0)) return 0;
        int days = minutes / 1440, rest = minutes % 1440;
        int max = i(ins, "max_day", Integer.MAX_VALUE);
        return days * max + Math.min(max, (int) Math.ceil(i(ins, "price_hour", 0) * rest / 60.0));
    }

    JsonObject carExit(JsonObject ticket, JsonObject ins, JsonObject in) {
        JsonObject o = r(1);
        put(o, "g", s(ins, "id"), "ope_id", s(ticket, "id"), "ope_id_type", i(in, "ope_id_type", 2), "tar_id", s(ins, "id"),
                "p", s(ticket, "plate"), "bd", s(ticket, "entry"), "ed", now().format(F),
                "med", now().plusMinutes(i(ins, "exit_minutes", 15)).format(F), "maxminexit", i(ins, "exit_minutes", 15),
                "t", usedMinutes(ticket), "cur", cur(), "q_fee", 0, "q_vat", 0, "chng", 1.0);
        return o;
    }

    JsonObject fineDetails(JsonObject fine) {
        JsonObject o = new JsonObject();
        LocalDateTime date = now().minusDays(i(fine, "days_ago", 0));
        int amount = i(fine, "amount", 0), fee = i(fine, "fee", 0);
        put(o, "d", date.format(F), "df", date.plusDays(i(fine, "payable_days", 30)).format(F), "cur", cur(), "lp", s(fine, "plate"),
                "fnumber", s(fine, "number"), "q", amount, "q_subtotal", amount, "q_fee", fee, "q_vat", 0, "q_total", amount + fee, "qch", amount,
                "qch_fee", fee, "qch_total", amount + fee, "ta", s(fine, "type"), "dta", s(fine, "reason"), "chng", 1.0);
        // the detailed layout (1): the fine, fee and VAT rows and the total, each with its label
        put(o, "layout", 1, "q_lbl", "Fine", "q_fee_lbl", "Fee", "q_vat_lbl", "VAT", "q_total_lbl", "Total");
        return o;
    }

    /** 1 payable, -8 already paid, -6 a type that can't be paid here, -7 payment period over. */
    int fineCheck(JsonObject fine) {
        if (fine.has("paid")) return -8;
        if (fine.has("payable") && !fine.get("payable").getAsBoolean()) return -6;
        if (i(fine, "days_ago", 0) > i(fine, "payable_days", 30)) return -7;
        return 1;
    }

    void setPlateFields(JsonObject p, JsonObject in) {
        String[][] names = {{"nick", "nick"}, {"make", "make"}, {"model", "model"}, {"colour", "colour"}, {"state", "state"},
                {"veh_type", "veh_type"}, {"vanity", "vanity"}, {"autopay", "autopay"}, {"isfav", "isfav"}};
        for (String[] n : names) if (in.has(n[0]) && !in.get(n[0]).isJsonNull()) p.add(n[1], in.get(n[0]));
        p.addProperty("desc", s(p, "nick"));
        String pict = s(in, "pict");
        if (!empty(pict)) {
            p.addProperty("pict", pict);
            try {
                p.addProperty("imagehash", hex(MessageDigest.getInstance("SHA-1").digest(pict.getBytes(StandardCharsets.UTF_8))));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
