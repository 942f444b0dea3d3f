/*
 * Stand-in for the SDK's pay server, for local runs and tests: pay configs, Alipay/WeChat orders with the
 * minors' pay limits, order confirm. Orders kept in memory; amounts in fen.
 */
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import static stubserver.SdkServer.*;

final class PayService {

    static final class Order {
        String id, requestId, openid, way, subject;
        long amount;
        int status; // 0 created, 1 paid, 2 failed
        LocalDate paidOn;
    }

    private final SdkServer server;
    private final JsonObject cfg;
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private int seq;

    PayService(SdkServer server) {
        this.server = server;
        this.cfg = server.data.getAsJsonObject("pay");
    }

    JsonObject configs(Req r) {
        JsonObject d = new JsonObject();
        d.add("alipay_sandbox", cfg.get("alipay_sandbox"));
        d.add("weixin_sandbox", cfg.get("weixin_sandbox"));
        return ok(d);
    }

    /** Answers {limit, param, order_id}: a limit object when the player may not pay this, else the pay SDK's param. */
    JsonObject createOrder(Req r, String way) {
        AccountService.Account a = server.accounts.byToken(r.token);
        if (a == null) return AccountService.tokenInvalid();
        long amount = r.body.has("amount") ? r.body.get("amount").getAsLong() : 0;
        if (amount <= 0 || r.str("product_id").isEmpty() || r.str("request_id").isEmpty()) {
            return fail(BAD_PARAM, "订单参数错误");
        }
        if (!r.str("monetary_unit").equals("CNY")) return fail(BAD_PARAM, "不支持的货币类型");

        JsonObject d = new JsonObject();
        d.add("limit", limit(a, amount));
        d.add("param", null);
        d.add("order_id", null);
        if (!d.get("limit").isJsonNull()) return ok(d);

        // the same request id (a repeated tap) gets the same order
        Order o = null;
        for (Order x : orders.values()) {
            if (x.requestId.equals(r.str("request_id")) && x.openid.equals(a.openid) && x.way.equals(way)) o = x;
        }
        if (o == null) {
            o = new Order();
            o.id = "MT" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + String.format("%04d", ++seq);
            o.requestId = r.str("request_id");
            o.openid = a.openid;
            o.way = way;
            o.subject = r.str("subject");
            o.amount = amount;
            orders.put(o.id, o);
        }
        d.addProperty("param", way.equals("weixin") ? weixinParam(o) : alipayParam(o));
        d.addProperty("order_id", o.id);
        return ok(d);
    }

    /** Guests -1, under 8 status 1; 8-15 single 50 / month 200 yuan, 16-17 single 100 / month 400; adults none. */
    private JsonObject limit(AccountService.Account a, long amount) {
        if (a.guest) return limitJson(-1, 0, 0, 0);
        if (a.real && a.age >= 18) return null;
        if (a.age < 8) return limitJson(1, 0, 0, 0);
        long single = a.age < 16 ? 5000 : 10000;
        long month = a.age < 16 ? 20000 : 40000;
        long paid = 0;
        for (Order o : orders.values()) {
            if (o.openid.equals(a.openid) && o.status == 1 && YearMonth.from(o.paidOn).equals(YearMonth.now())) paid += o.amount;
        }
        if (amount > single) return limitJson(0, paid, month, single);
        if (paid + amount > month) return limitJson(0, paid, month, 0);
        return null;
    }

    private static JsonObject limitJson(int status, long alreadyPurchase, long monthLimit, long singleLimit) {
        JsonObject l = new JsonObject();
        l.addProperty("status", status);
        l.addProperty("already_purchase", alreadyPurchase);
        l.addProperty("month_limit", monthLimit);
        l.addProperty("single_limit", singleLimit);
        return l;
    }

    /** JSON with what a WeChat PayReq needs, signed with the merchant key. */
    private String weixinParam(Order o) {
        Map<String, String> p = new TreeMap<>();
        p.put("appid", cfg.get("weixin_app_id").getAsString());
        p.put("partnerid", cfg.get("weixin_partner_id").getAsString());
        // This prepay id is built from the order id, while in WeChat Pay a prepayid is issued by
        // its unified-order API.
        p.put("prepayid", "wx" + o.id + randomHex(4));
        p.put("package", "Sign=WXPay");
        p.put("noncestr", randomHex(16));
        p.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        p.put("sign", sign(p));
        return GSON.toJson(p);
    }

    /** An Alipay app-pay order string, signed with the merchant key. */
    private String alipayParam(Order o) {
        JsonObject biz = new JsonObject();
        biz.addProperty("out_trade_no", o.id);
        biz.addProperty("total_amount", String.format("%d.%02d", o.amount / 100, o.amount % 100));
        biz.addProperty("subject", o.subject);
        biz.addProperty("product_code", "QUICK_MSECURITY_PAY");
        Map<String, String> p = new TreeMap<>();
        p.put("app_id", cfg.get("alipay_app_id").getAsString());
        p.put("method", "alipay.trade.app.pay");
        p.put("charset", "utf-8");
        // This order string is signed with MD5 and the shared sign_key, while Alipay's
        // alipay.trade.app.pay takes only RSA2 or RSA signatures made with the merchant's private
        // key.
        p.put("sign_type", "MD5");
        p.put("timestamp", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        p.put("version", "1.0");
        p.put("biz_content", GSON.toJson(biz));
        p.put("sign", sign(p).toLowerCase());
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    /** MD5 of the sorted k=v pairs and the key, upper case. */
    private String sign(Map<String, String> sorted) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
        return md5Hex(sb + "key=" + cfg.get("sign_key").getAsString()).toUpperCase();
    }

    /** order_status 1 paid, 2 failed; the first confirm of an order counts. */
    JsonObject confirm(Req r) {
        AccountService.Account a = server.accounts.byToken(r.token);
        if (a == null) return AccountService.tokenInvalid();
        Order o = orders.get(r.str("order_id"));
        if (o == null || !o.openid.equals(a.openid) || !r.path.contains("/" + o.way + "/")) return fail(NOT_FOUND, "订单不存在");
        String status = r.str("order_status");
        if (!status.equals("1") && !status.equals("2")) return fail(BAD_PARAM, "订单状态错误");
        if (o.status == 0) {
            o.status = Integer.parseInt(status);
            if (o.status == 1) o.paidOn = LocalDate.now();
            System.out.println("[stubserver] order " + o.id + " (" + o.way + ", " + o.amount + " fen) -> " + (o.status == 1 ? "paid" : "failed"));
        }
        return ok(new JsonPrimitive(o.status == 1 ? "paid" : "failed"));
    }

    Integer orderStatus(String orderId) {
        Order o = orders.get(orderId);
        return o == null ? null : o.status;
    }
}
