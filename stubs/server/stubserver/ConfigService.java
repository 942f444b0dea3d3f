/*
 * Stand-in for the SDK's config, resource (version/collect) and file servers, for local runs and tests:
 * SDK configs, zone state, gate list, game resources, client/collect resources and the agreement file,
 * from stubs/data/sdk.json. URLs in the answers point back at this server.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import static stubserver.SdkServer.*;

final class ConfigService {

    private final SdkServer server;
    private int zoneState;
    private String openTime, closeNotice;
    private boolean testOnly;
    private final Set<String> testAccounts = new HashSet<>();

    ConfigService(SdkServer server) {
        this.server = server;
        JsonObject zone = server.data.getAsJsonObject("zone");
        zoneState = zone.get("state").getAsInt();
        openTime = zone.get("open_time").getAsString();
        closeNotice = zone.get("close_notice").getAsString();
        testOnly = zone.get("test_only").getAsBoolean();
        for (JsonElement e : zone.getAsJsonArray("test_accounts")) testAccounts.add(e.getAsString());
    }

    int zoneState() {
        return zoneState;
    }

    String closeNotice() {
        return closeNotice;
    }

    boolean mayLogin(String account) {
        return !testOnly || testAccounts.contains(account);
    }

    /** The SDK configs: k/v entries, agreement and resource URLs made absolute. */
    JsonObject configs(Req r) {
        if (r.str("game_name").isEmpty()) return fail(BAD_PARAM, "缺少游戏名");
        JsonArray out = new JsonArray();
        for (JsonElement e : server.data.getAsJsonArray("configs")) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            String k = o.get("k").getAsString();
            if (k.equals("user_agreement")) o.addProperty("v", server.url(o.get("v").getAsString()));
            if (k.equals("game_resource")) {
                for (JsonElement res : o.getAsJsonArray("v")) {
                    res.getAsJsonObject().addProperty("v", server.url(res.getAsJsonObject().get("v").getAsString()));
                }
            }
            out.add(o);
        }
        return ok(out);
    }

    JsonObject zoneState(Req r) {
        if (r.str("game_channel_id").isEmpty()) return fail(BAD_PARAM, "缺少渠道号");
        JsonObject d = new JsonObject();
        d.addProperty("State", zoneState);
        if (zoneState == 0 && !openTime.isEmpty()) d.addProperty("OpenTime", openTime);
        if (zoneState == 2) d.addProperty("PermanentCloseNotice", closeNotice);
        return ok(d);
    }

    JsonObject gateList(Req r) {
        JsonArray out = new JsonArray();
        for (JsonElement g : server.data.getAsJsonArray("gates")) {
            if (g.getAsJsonObject().get("type_id").getAsString().equals(r.query.get("type_id"))) out.add(g.deepCopy());
        }
        return ok(out);
    }

    /** The game resources of the configs as {k: url}. */
    JsonObject gameResource(Req r) {
        JsonObject d = new JsonObject();
        for (JsonElement e : server.data.getAsJsonArray("configs")) {
            if (!e.getAsJsonObject().get("k").getAsString().equals("game_resource")) continue;
            for (JsonElement res : e.getAsJsonObject().getAsJsonArray("v")) {
                JsonObject o = res.getAsJsonObject();
                d.addProperty(o.get("k").getAsString(), server.url(o.get("v").getAsString()));
            }
        }
        return ok(d);
    }

    /** Version info: production server (IsAudit false), whether the client's version needs an update. */
    JsonObject clientRes(Req r) {
        String version = r.query.get("version");
        if (version == null || version.isEmpty()) return fail(BAD_PARAM, "缺少版本号");
        JsonObject res = server.data.getAsJsonObject("client_res");
        String latest = res.get("latest_version").getAsString();
        JsonObject d = new JsonObject();
        d.addProperty("IsAudit", false);
        d.add("Url", serverUrls());
        d.addProperty("Version", latest);
        d.addProperty("NeedUpdate", compareVersions(version, latest) < 0);
        d.addProperty("ForceUpdate", compareVersions(version, res.get("min_version").getAsString()) < 0);
        d.addProperty("ResUrl", server.url(res.get("res_url").getAsString()));
        return ok(d);
    }

    JsonObject collectRes(Req r) {
        JsonObject res = server.data.getAsJsonObject("collect_res");
        JsonObject d = new JsonObject();
        d.addProperty("is_audit", 0);
        d.add("urls", serverUrls());
        d.addProperty("version", res.get("version").getAsString());
        d.addProperty("res_url", server.url(res.get("res_url").getAsString()));
        return ok(d);
    }

    /** The login/register/pay base URLs a client switches to (resetBaseUrls): this server's own. */
    private JsonObject serverUrls() {
        JsonObject urls = new JsonObject();
        urls.addProperty("login", server.baseUrl() + "account/");
        urls.addProperty("register", server.baseUrl() + "other/");
        urls.addProperty("pay", server.baseUrl() + "pay/");
        return urls;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(versionPart(x, i), versionPart(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /** A data file (not the JSON data) with its Content-MD5 (Base64 of the MD5) and Content-Length. */
    void sendFile(HttpExchange ex, String name) throws IOException {
        Path file = server.dataDir.resolve(name);
        if (name.contains("/") || name.contains("\\") || name.endsWith(".json") || !Files.isRegularFile(file)) {
            send(ex, 404, "application/json; charset=utf-8",
                    GSON.toJson(fail(404, "no such file: " + name)).getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        ex.getResponseHeaders().set("Content-MD5", Base64.getEncoder().encodeToString(md5(bytes)));
        send(ex, 200, "text/plain; charset=utf-8", bytes);
    }

    /***************************** test accessors *****************************/

    void setZoneState(int state, String openTime, String closeNotice) {
        this.zoneState = state;
        this.openTime = openTime == null ? "" : openTime;
        this.closeNotice = closeNotice == null ? "" : closeNotice;
    }

    void setTestAccounts(boolean testOnly, Collection<String> accounts) {
        this.testOnly = testOnly;
        testAccounts.clear();
        testAccounts.addAll(accounts);
    }
}
