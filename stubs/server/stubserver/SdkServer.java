/*
 * Stand-in for the SDK's servers (account, other, pay, config, resources, anti-addiction, stats, customer
 * service, files) for local runs and tests: one small HTTP server on 127.0.0.1, each server under its own
 * path prefix, state kept in memory, data read from stubs/data (or -Dstubserver.data=DIR).
 * Start: stubserver.SdkServer.main(new String[]{"8080"}) or SdkServer.start(port) in-process.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class SdkServer {

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final SecureRandom RANDOM = new SecureRandom();

    // codes of the SDK's ResponseCode, and this server's own business errors
    static final int OK = 0;
    static final int TOKEN_INVALID = 10004;
    static final int SERVER_CLOSED = 10005;
    static final int FROZEN = 31004;
    static final int NO_TEST_QUALIFICATION = 31010;
    static final int BAD_PARAM = 20001;
    static final int WRONG_ACCOUNT = 20002;
    static final int ALREADY_EXISTS = 20003;
    static final int WRONG_CODE = 20004;
    static final int NOT_FOUND = 20005;
    static final int BAD_ID_CARD = 20006;

    /** A request as the services see it: path relative to the base (e.g. "account/phone/login"). */
    static final class Req {
        final String path;
        final String token;
        final Map<String, String> query;
        final JsonObject body;

        Req(String path, String token, Map<String, String> query, JsonObject body) {
            this.path = path;
            this.token = token;
            this.query = query;
            this.body = body;
        }

        /** A body value as text, "" when missing or null. */
        String str(String key) {
            JsonElement e = body.get(key);
            return e == null || e.isJsonNull() ? "" : e.getAsString();
        }
    }

    final Path dataDir;
    final JsonObject data;
    final AccountService accounts;
    final ConfigService configs;
    final PayService pay;
    final AntiService anti;
    final CsService cs;
    private final HttpServer http;
    private final Map<String, Function<Req, JsonObject>> routes = new HashMap<>();

    private SdkServer(int port) throws IOException {
        dataDir = Paths.get(System.getProperty("stubserver.data", "stubs/data"));
        data = JsonParser.parseString(Files.readString(dataDir.resolve("sdk.json"))).getAsJsonObject();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        accounts = new AccountService(this);
        configs = new ConfigService(this);
        pay = new PayService(this);
        anti = new AntiService(this);
        cs = new CsService(this, JsonParser.parseString(Files.readString(dataDir.resolve("cs.json"))).getAsJsonObject());

        // account and other share one user store; both prefixes answer all of their methods,
        // so a base URL switched by resetBaseUrls still finds them
        for (String p : new String[]{"account/", "other/"}) {
            route("POST", p + "configs", configs::configs);
            route("POST", p + "guest/register", accounts::guestRegister);
            route("POST", p + "guest/bind_phone", accounts::guestBindPhone);
            route("POST", p + "phone/login", accounts::phoneLogin);
            route("POST", p + "email/login", accounts::emailLogin);
            route("POST", p + "account/auto_login", accounts::autoLogin);
            route("POST", p + "account/info", accounts::accountInfo);
            route("POST", p + "sms/phone_register", accounts::smsRegister);
            route("POST", p + "sms/phone_change_password", accounts::smsChangePassword);
            route("POST", p + "phone/register", accounts::phoneRegister);
            route("POST", p + "phone/change_password", accounts::phoneChangePassword);
            route("POST", p + "email/change_password", accounts::emailChangePassword);
            route("POST", p + "account/realname", accounts::realName);
            route("GET", p + "account/id_types_list", accounts::idTypes);
            route("GET", p + "t.gif", anti::track);
        }
        route("GET", "pay/configs", pay::configs);
        route("POST", "pay/weixin/create_order", r -> pay.createOrder(r, "weixin"));
        route("POST", "pay/alipay/create_order", r -> pay.createOrder(r, "alipay"));
        route("POST", "pay/weixin/order_confirm", pay::confirm);
        route("POST", "pay/alipay/order_confirm", pay::confirm);
        route("POST", "config/zone/state", configs::zoneState);
        route("GET", "config/zone/gatelist", configs::gateList);
        route("GET", "config/game_resource", configs::gameResource);
        route("GET", "res/zone/client_res", configs::clientRes);
        route("GET", "res/zone/collect_res", configs::collectRes);
        route("POST", "anti/index", anti::heartbeat);
        for (String event : new String[]{"sdk_active", "sdk_login", "sdk_pay", "sdk_register"}) {
            route("POST", "stats/tracking/" + event, anti::stats);
        }
        route("POST", "cs/robot/prologue", cs::prologue);
        route("POST", "cs/robot/faq", cs::faq);
        route("POST", "cs/configs", cs::configs);
        route("POST", "cs/problem/query", cs::problemQuery);

        http.createContext("/", this::handle);
        http.start();
    }

    private void route(String method, String path, Function<Req, JsonObject> handler) {
        routes.put(method + " " + path, handler);
    }

    public static void main(String[] args) throws IOException {
        SdkServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("[stubserver] SDK servers on " + server.baseUrl()
                + " (account/ other/ pay/ config/ res/ anti/ stats/ cs/ files/), data " + server.dataDir.toAbsolutePath());
    }

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public static SdkServer start(int port) throws IOException {
        return new SdkServer(port);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            String method = ex.getRequestMethod();
            if (method.equals("GET") && path.startsWith("files/")) {
                configs.sendFile(ex, path.substring("files/".length()));
                return;
            }
            // ApiClientAccount.configs(String, int) posts to "configs/<channel id>"
            if (path.matches("(account|other)/configs/\\d+")) path = path.substring(0, path.lastIndexOf('/'));
            Function<Req, JsonObject> handler = routes.get(method + " " + path);
            JsonObject answer;
            int status = 200;
            if (handler == null) {
                status = 404;
                answer = fail(404, "no such method: " + method + " " + path);
            } else {
                String bodyText = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JsonObject body = bodyText.isBlank() ? new JsonObject() : JsonParser.parseString(bodyText).getAsJsonObject();
                Req req = new Req(path, ex.getRequestHeaders().getFirst("Authorization"),
                        query(ex.getRequestURI().getRawQuery()), body);
                synchronized (this) {
                    answer = handler.apply(req);
                }
            }
            System.out.println("[stubserver] " + method + " " + path + " -> " + answer.get("code"));
            send(ex, status, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 400, "application/json; charset=utf-8",
                    GSON.toJson(fail(400, "bad request: " + e)).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    /***************************** JSON and small helpers *****************************/

    static JsonObject ok(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", OK);
        o.addProperty("msg", "ok");
        o.add("data", data);
        return o;
    }

    static JsonObject fail(int code, String msg) {
        return fail(code, msg, null);
    }

    static JsonObject fail(int code, String msg, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        // no "data" key at all on a bare failure: the client reads a null data as a parse error
        if (data != null) o.add("data", data);
        return o;
    }

    /** Absolute URL for a data-file URL given relative to this server. */
    String url(String v) {
        return v.startsWith("http://") || v.startsWith("https://") ? v : baseUrl() + v;
    }

    static String md5Hex(String text) {
        StringBuilder sb = new StringBuilder();
        for (byte b : md5(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    static byte[] md5(byte[] bytes) {
        try {
            return MessageDigest.getInstance("MD5").digest(bytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /***************************** accessors for in-process tests *****************************/

    /** The last SMS code sent to this phone (any purpose), or null. */
    public synchronized String lastSmsCode(String phone) {
        return accounts.lastSmsCode(phone);
    }

    /** Freezes an account (phone or email) until the given epoch second; 0 unfreezes. */
    public synchronized void freeze(String account, long untilEpochSecond) {
        accounts.freeze(account, untilEpochSecond);
    }

    /** Game zone state: 1 open, 0 closed until openTime ("yyyy-MM-dd HH:mm:ss"), 2 closed for good with a notice. */
    public synchronized void setZoneState(int state, String openTime, String closeNotice) {
        configs.setZoneState(state, openTime, closeNotice);
    }

    /** Test-only period: when on, only the listed accounts may log in. */
    public synchronized void setTestAccounts(boolean testOnly, Collection<String> accounts) {
        configs.setTestAccounts(testOnly, accounts);
    }

    /** Adds play time for today to a player (pi, openid or, for guests, device id). */
    public synchronized void addPlayedSeconds(String player, long seconds) {
        anti.addPlayedSeconds(player, seconds);
    }

    /** What was recorded for a path, e.g. "stats/tracking/sdk_login" or "other/t.gif". */
    public synchronized List<JsonObject> records(String path) {
        return new ArrayList<>(anti.records(path));
    }

    /** An order's status: 0 created, 1 paid, 2 failed; null when unknown. */
    public synchronized Integer orderStatus(String orderId) {
        return pay.orderStatus(orderId);
    }

    /** Files a customer-service problem for the user with this openid; returns its id. */
    public synchronized long addProblem(String openid, String content) {
        return cs.addProblem(openid, content);
    }

    /** Answers or closes a problem: state 1 replied, 2 closed. */
    public synchronized void updateProblem(long id, int state, String reply) {
        cs.updateProblem(id, state, reply);
    }
}
