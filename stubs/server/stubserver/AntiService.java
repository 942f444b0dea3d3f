/*
 * Stand-in for the SDK's anti-addiction and stats servers and the track endpoint, for local runs and tests:
 * signed heartbeats summing a player's play time per day, stats reports and track events recorded in memory.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import static stubserver.SdkServer.*;

final class AntiService {

    private static final long NORMAL_DAY_LIMIT = 90 * 60;
    private static final long HOLIDAY_LIMIT = 3 * 60 * 60;
    private static final long GUEST_LIMIT = 60 * 60; // the client's own limit for guests

    private final SdkServer server;
    private final Set<String> holidays = new HashSet<>();
    private final Map<String, Long> played = new HashMap<>(); // "date player" -> seconds
    private final Map<String, List<JsonObject>> records = new HashMap<>();

    AntiService(SdkServer server) {
        this.server = server;
        for (JsonElement e : server.data.getAsJsonArray("holidays")) holidays.add(e.getAsString());
    }

    /** code 0 to go on, code > 0 with a message when today's time is used up; code < 0 for a bad request. */
    JsonObject heartbeat(Req r) {
        if (!r.str("sign").equalsIgnoreCase(sign(r.body))) return fail(-1, "sign error");
        if (!r.str("event").equals("heartbeat")) return fail(-1, "unknown event");
        AccountService.Account a = server.accounts.byOpenid(r.str("openid"));
        if (a == null) return fail(-1, "unknown player");
        if (!a.guest && a.real && a.age >= 18) return ok(new JsonObject());

        // guests by device, players by pi (openid before real-name)
        String player = a.guest ? r.str("device_id") : a.pi.isEmpty() ? a.openid : a.pi;
        LocalDate today = LocalDate.now();
        long total = played.merge(today + " " + player, r.body.get("interval").getAsLong(), Long::sum);
        boolean holiday = today.getDayOfWeek() == DayOfWeek.SATURDAY || today.getDayOfWeek() == DayOfWeek.SUNDAY
                || holidays.contains(today.toString());
        long limit = a.guest ? GUEST_LIMIT : holiday ? HOLIDAY_LIMIT : NORMAL_DAY_LIMIT;
        if (total >= limit) {
            return fail(1, a.guest ? "游客体验时间已达1小时上限，请注册并实名后继续游戏"
                    : "您今日累计游戏时间已达" + (holiday ? "3" : "1.5") + "小时上限，请注意休息");
        }
        JsonObject d = new JsonObject();
        d.addProperty("played", total);
        d.addProperty("left", limit - total);
        return ok(d);
    }

    /** As AntiAddictionHeartReportClient signs: MD5 of openid then the sorted key/value pairs without sign. */
    private static String sign(JsonObject body) {
        JsonObject o = body.deepCopy();
        o.remove("sign");
        if (o.has("is_guest") && o.get("is_guest").getAsInt() == 1) {
            o.remove("pi");
        } else {
            o.remove("device_id");
            if (o.has("pi") && o.get("pi").getAsString().isEmpty()) o.remove("pi");
        }
        Map<String, String> sorted = new TreeMap<>();
        for (String k : o.keySet()) sorted.put(k, o.get(k).getAsString());
        StringBuilder sb = new StringBuilder(o.has("openid") ? o.get("openid").getAsString() : "null");
        for (Map.Entry<String, String> e : sorted.entrySet()) sb.append(e.getKey()).append(e.getValue());
        return md5Hex(sb.toString());
    }

    /** The track GET t.gif: query params recorded. */
    JsonObject track(Req r) {
        String openid = r.query.getOrDefault("openid", "");
        if (r.query.getOrDefault("track_type", "").isEmpty()) return fail(BAD_PARAM, "缺少 track_type");
        if (server.accounts.byOpenid(openid) == null) return fail(NOT_FOUND, "unknown openid");
        JsonObject rec = new JsonObject();
        r.query.forEach(rec::addProperty);
        record(r.path, rec);
        return ok(new JsonObject());
    }

    /** A stats report (active, register, login, pay): body recorded. */
    JsonObject stats(Req r) {
        record(r.path, r.body);
        return ok(new JsonObject());
    }

    private void record(String path, JsonObject rec) {
        records.computeIfAbsent(path, k -> new ArrayList<>()).add(rec);
        System.out.println("[stubserver] recorded " + path + " " + rec);
    }

    /***************************** test accessors *****************************/

    void addPlayedSeconds(String player, long seconds) {
        played.merge(LocalDate.now() + " " + player, seconds, Long::sum);
    }

    List<JsonObject> records(String path) {
        return records.getOrDefault(path, List.of());
    }
}
