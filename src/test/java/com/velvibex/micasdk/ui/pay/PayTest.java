/*
 * Drives the SDK's pay page in Robolectric through MicaSDK.pay, against a shared local server, and
 * checks the payment results, the gate dialogs for guests, under-8 users and logged-out users, the
 * limit messages built from order answers, and the minor pay notice. Its public static helpers are
 * also used by other tests. newAccount registers and real-names accounts by posting straight to
 * the server, loginPage and login drive the LOGIN page, and pay opens the PAY page. until, page,
 * awaitEvent and record pump the main looper in 20 ms steps until a condition holds, and advance
 * moves its clock. The server and the phone counter persist across tests, so lookups filter by
 * openid.
 */
package com.velvibex.micasdk.ui.pay;

import static com.velvibex.baselib.sdk.constant.MTSCallBackEventType.LOGIN_SUCCESS;
import static com.velvibex.baselib.sdk.constant.MTSCallBackEventType.PAY_FAIL;
import static com.velvibex.baselib.sdk.constant.MTSCallBackEventType.PAY_SUCCESS;
import static com.velvibex.baselib.sdk.constant.MTSCallBackEventType.SDK_CLOSED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.util.ArrayMap;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelnera.neuralcloud.cn.GameRun;
import com.sun.net.httpserver.HttpServer;
import com.velvibex.baselib.sdk.constant.MTSCallBackEventType;
import com.velvibex.baselib.sdk.constant.MTSPayParamKey;
import com.velvibex.baselib.utils.MD5U;
import com.velvibex.micasdk.R;
import com.velvibex.micasdk.base.BaseActivity;
import com.velvibex.micasdk.repository.sharedpf.ConfigsHelper;
import com.velvibex.micasdk.repository.sharedpf.UserHelper;
import com.velvibex.micasdk.sdk.InterfaceImpl;
import com.velvibex.micasdk.sdk.MicaSDK;
import com.velvibex.micasdk.ui.FoundationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import stubserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /**
     * One server for every test in the run, imported by ThirdStatsTest as well; its records pile
     * up across tests, which is why record filters by openid and counts are compared against a
     * baseline.
     */
    public static final SdkServer SERVER = GameRun.server();
    public static final String PW = "abc12345";
    /**
     * Never reset, so each nextPhone call within a run gives a new number.
     */
    private static int phones;

    @Test
    public void adultPaysWithAlipayAndWeChat() throws Exception {
        // An adult's first Alipay order answers unpaid and fails, the second is forced paid, and a
        // WeChat order fails; then only the paid order's pay report and the statuses of all three
        // orders are checked.
        GameRun run = new GameRun();
        run.init(SERVER.baseUrl());
        login(run, newAccount(30));
        String openId = UserHelper.getInstance().getUser(run.game).getOpenId();

        FoundationActivity page = pay(run, "600");
        assertEquals("金额：6.00元", text(page, R.id.tv_mts_pay_amount));
        // The Alipay label comes from the server's pay-way config answer, so paying before it
        // arrives would test an unconfigured page.
        until(run, () -> text(page, R.id.btn_mts_pay_way_ali).equals("支付宝（沙盒）"));
        page.findViewById(R.id.btn_mts_pay).performClick();
        assertEquals(PAY_FAIL, run.waitFor(PAY_SUCCESS, PAY_FAIL));
        assertTrue(page.isFinishing());

        // The flag is static on PayTask, so the finally block restores unpaid for every later test
        // even if the assertion fails.
        PayTask.setAnswerPaid(true);
        try {
            pay(run, "600").findViewById(R.id.btn_mts_pay).performClick();
            assertEquals(PAY_SUCCESS, run.waitFor(PAY_SUCCESS, PAY_FAIL));
        } finally {
            PayTask.setAnswerPaid(false);
        }

        FoundationActivity wxPage = pay(run, "600");
        wxPage.findViewById(R.id.btn_mts_pay_way_wx).performClick();
        wxPage.findViewById(R.id.btn_mts_pay).performClick();
        assertEquals(PAY_FAIL, run.waitFor(PAY_SUCCESS, PAY_FAIL));

        // Runs the delayed work due within 7 s so the pay report is sent; record then polls for
        // it.
        advance(7000);
        JsonObject report = record(run, "stats/tracking/sdk_pay", openId);
        assertEquals(600, report.get("amount").getAsLong());
        assertEquals("alipay", report.get("payment_type").getAsString());
        String paid = report.get("order_id").getAsString();
        assertEquals(Integer.valueOf(1), SERVER.orderStatus(paid));
        // the unpaid Alipay order came just before the paid one, the WeChat order just after
        assertEquals(Integer.valueOf(2), neighbourOrderStatus(paid, -1));
        assertEquals(Integer.valueOf(2), neighbourOrderStatus(paid, 1));
    }

    @Test
    public void payGatesForGuestUnder8AndLoggedOut() throws Exception {
        GameRun run = new GameRun();
        run.init(SERVER.baseUrl());
        FoundationActivity page = loginPage(run);
        // Events before this index belong to earlier steps, so awaitEvent only looks at what
        // follows the guest tap.
        int from = run.events.size();
        page.findViewById(R.id.tv_mts_to_guest_in).performClick();
        run.settle(0);
        page.findViewById(R.id.btn_mts_attention_double_01).performClick();
        awaitEvent(run, from, LOGIN_SUCCESS);

        page = pay(run, "600");
        assertEquals("游客账号无法充值，请先注册通行证。", text(page, R.id.tv_mts_attention_detail));
        page.findViewById(R.id.btn_mts_attention_double_01).performClick();
        // Closing a gate dialog must give PAY_FAIL and then SDK_CLOSED, in that order, as the last
        // two events.
        assertEquals(List.of(PAY_FAIL, SDK_CLOSED), run.events.subList(run.events.size() - 2, run.events.size()));

        login(run, newAccount(7));
        page = pay(run, "600");
        assertEquals("根据国家相关规定，未满8周岁的用户无法充值。", text(page, R.id.tv_mts_attention_detail));
        page.findViewById(R.id.btn_mts_attention_single).performClick();
        assertEquals(List.of(PAY_FAIL, SDK_CLOSED), run.events.subList(run.events.size() - 2, run.events.size()));

        // Once logged out, pay opens the login form instead of the pay form.
        MicaSDK.getInstance().logout();
        page = pay(run, "600");
        assertNotNull(page.findViewById(R.id.btn_mts_login));
        assertNull(page.findViewById(R.id.btn_mts_pay));
    }

    @Test
    public void orderAnswersGiveLimitTextsAndErrors() throws Exception {
        GameRun run = new GameRun();
        run.init(SERVER.baseUrl());
        login(run, newAccount(30));
        // Polled one per create_order request, in order; the seven in the loop give the entries of
        // shown, the eighth the under-8 gate and the ninth the guest gate, although the account is
        // an adult, so these gates follow the order answer's status, not the local account.
        Deque<String> orders = new ArrayDeque<>(List.of(
                order("{\"status\":0,\"already_purchase\":0,\"month_limit\":20000,\"single_limit\":64899}"),
                order("{\"status\":0,\"already_purchase\":15050,\"month_limit\":20000,\"single_limit\":0}"),
                order("{\"status\":0,\"already_purchase\":25000,\"month_limit\":20000,\"single_limit\":0}"),
                order("{\"status\":0,\"already_purchase\":0,\"month_limit\":0,\"single_limit\":0}"),
                order("null"),
                "{\"code\":0,\"msg\":\"ok\",\"data\":{\"param\":\"x\"}}",
                "{\"code\":20007,\"msg\":\"暂不支持充值\"}",
                order("{\"status\":1,\"already_purchase\":0,\"month_limit\":0,\"single_limit\":0}"),
                order("{\"status\":-1,\"already_purchase\":0,\"month_limit\":0,\"single_limit\":0}")));
        // Every other path gets a config answer with only the WeChat sandbox on, which sets the
        // two button labels checked below.
        HttpServer http = answering(path -> path.endsWith("create_order") ? orders.poll()
                : "{\"code\":0,\"msg\":\"ok\",\"data\":{\"alipay_sandbox\":0,\"weixin_sandbox\":1}}");
        try {
            // Only the third base URL goes to the local server; account and other requests still
            // reach SERVER.
            InterfaceImpl.getInstance().resetBaseUrls(SERVER.baseUrl() + "account/", SERVER.baseUrl() + "other/", url(http));
            FoundationActivity page = pay(run, "600");
            until(run, () -> text(page, R.id.btn_mts_pay_way_wx).equals("微信支付（沙盒）"));
            assertEquals("支付宝", text(page, R.id.btn_mts_pay_way_ali));
            // Amounts are fen shown as whole yuan, truncated: 64899 gives 648, and 20000 − 15050 =
            // 4950 gives 49. With 25000 already bought the remainder shows 0, not a negative
            // number. All-zero limits give no dialog (null); a null limit and an answer with no
            // limit both give the order-info error.
            String[] shown = {"根据防沉迷规定，您单次充值不能超过648元",
                    "根据防沉迷规定，您每月充值不能超过200元，本月已充值150元，还可充值49元",
                    "根据防沉迷规定，您每月充值不能超过200元，本月已充值250元，还可充值0元",
                    null, "订单信息有误，请稍后再试", "订单信息有误，请稍后再试", "暂不支持充值"};
            for (String expected : shown) {
                payClick(run, page);
                // null when no message dialog is showing, to match the all-zero case.
                assertEquals(expected, page.getMsgDialog().isShowing() ? msg(page) : null);
                // Runs delayed work from this answer before the next tap; after the 20007 refusal
                // it is the follow-up message checked below.
                advance(4100);
            }
            // the server's refusal is followed by the order-failed message
            assertEquals("下单失败，请稍后再试", msg(page));
            advance(3100);
            payClick(run, page);
            assertEquals("根据国家相关规定，未满8周岁的用户无法充值。", text(page, R.id.tv_mts_attention_detail));

            FoundationActivity guestPage = pay(run, "600");
            payClick(run, guestPage);
            assertEquals("游客账号无法充值，请先注册通行证。", text(guestPage, R.id.tv_mts_attention_detail));
            // All nine answers were used, so each tap made exactly one create_order request.
            assertTrue(orders.isEmpty());
        } finally {
            // In finally so the port is released even when an assertion fails.
            http.stop(0);
        }
    }

    @Test
    public void minorSeesPayNoticeUntilTodayNoNoticeAndServerLimit() throws Exception {
        GameRun run = new GameRun();
        run.init(SERVER.baseUrl());
        // A 10-year-old's 6000-fen pay shows the pay notice first, and its confirm button replaces
        // the pay button until pressed.
        login(run, newAccount(10));
        FoundationActivity page = pay(run, "6000");
        assertNull(page.findViewById(R.id.btn_mts_pay));
        page.findViewById(R.id.btn_mts_make_sure).performClick();
        run.settle(0);
        payClick(run, page);
        // The 50-yuan single limit here comes from SERVER's order answer for this age.
        assertEquals("根据防沉迷规定，您单次充值不能超过50元", msg(page));
        page.findViewById(R.id.fl_mts_title_close).performClick();
        assertEquals(List.of(PAY_FAIL, SDK_CLOSED), run.events.subList(run.events.size() - 2, run.events.size()));

        page = pay(run, "3000");
        // Ticking "today no notice" before confirming stores the choice, so the next pay opens
        // straight on the pay form.
        page.findViewById(R.id.ll_mts_to_click_today_no_notice).performClick();
        page.findViewById(R.id.btn_mts_make_sure).performClick();
        run.settle(0);
        page.findViewById(R.id.fl_mts_title_close).performClick();

        page = pay(run, "3000");
        assertNull(page.findViewById(R.id.btn_mts_make_sure));
        page.findViewById(R.id.fl_mts_title_close).performClick();

        // "today no notice" stored yesterday: the notice again
        SharedPreferences sp = run.game.getSharedPreferences("file_mts_config_save", 0);
        String key = "key_is_nonage_over_8_pay_notice_today_not_show_data_ja";
        // Pushes the stored lastTimeL back by 86 400 000 ms, one day, by a regex over the stored
        // JSON text; commit writes synchronously, so the next pay reads the older time.
        sp.edit().putString(key, sp.getString(key, "").replaceAll("\"lastTimeL\":\\d+",
                "\"lastTimeL\":" + (System.currentTimeMillis() - 86_400_000L))).commit();
        assertNotNull(pay(run, "3000").findViewById(R.id.btn_mts_make_sure));
    }

    /** Taps "pay" and waits until the order request has its answer. */
    private static void payClick(GameRun run, FoundationActivity page) {
        page.findViewById(R.id.btn_mts_pay).performClick();
        // The loading dialog stays up while the order request is open, so its closing marks the
        // answer as handled.
        until(run, () -> !page.getLoadingDialog().isShowing());
    }

    /**
     * Wraps a limit JSON, or "null", into a code-0 order answer whose param and order_id are null.
     */
    private static String order(String limit) {
        return "{\"code\":0,\"msg\":\"ok\",\"data\":{\"limit\":" + limit + ",\"param\":null,\"order_id\":null}}";
    }

    /***************************** helpers, shared with the other tests *****************************/

    /** MicaSDK.pay as the game calls it; the PAY page it opens. */
    public static FoundationActivity pay(GameRun run, String amountFen) {
        // The amount is in fen as text, so "600" is shown as 6.00 yuan, and the product id is
        // built from it, giving "crystal_600".
        ArrayMap<MTSPayParamKey, String> params = new ArrayMap<>();
        params.put(MTSPayParamKey.WX_APP_ID, "wx00000000000local");
        params.put(MTSPayParamKey.WX_PARTNER_ID, "1900000109");
        params.put(MTSPayParamKey.PAY_AMOUNT, amountFen);
        params.put(MTSPayParamKey.PAY_PRODUCT_ID, "crystal_" + amountFen);
        params.put(MTSPayParamKey.PAY_SUBJECT, "晶石");
        MicaSDK.getInstance().pay(params);
        return page(run);
    }

    /** A new phone account on the server, real-named at this age when age >= 0; its phone number. */
    public static String newAccount(int age) throws Exception {
        String phone = nextPhone();
        // Asks for an SMS code first; the server keeps it, and lastSmsCode reads it back for the
        // register call.
        post("account/sms/phone_register", "phone_number", phone, "area_code", "+86");
        post("account/phone/register", "phone_number", phone, "area_code", "+86", "passwd", MD5U.encrypt(PW),
                "verify_code", SERVER.lastSmsCode(phone));
        // A negative age leaves the account without a real name.
        if (age >= 0) {
            JsonObject res = post("account/account/realname", "account", phone, "passwd", MD5U.encrypt(PW),
                    "name", "测试", "id_cards", idCard(age), "id_type", "1");
            // The full answer is the failure message, so a refused real name shows the server's
            // reason.
            assertEquals(res.toString(), 0, res.get("code").getAsInt());
        }
        return phone;
    }

    public static String nextPhone() {
        // Always 11 digits: "1393" and the counter padded to seven, so the first call gives
        // "13930000001".
        return String.format("1393%07d", ++phones);
    }

    /** An 18-character id of someone who is `age` years old today, with its check digit. */
    public static String idCard(int age) {
        // Region "110101", a birth date age years and one day back, so the birthday has passed and
        // the age counts as complete, and the sequence "123": 17 digits in all.
        String id = "110101" + LocalDate.now().minusYears(age).minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE) + "123";
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * weights[i];
        // The weighted sum mod 11 picks the check character, for example 145 % 11 = 2 gives 'X'.
        return id + "10X98765432".charAt(sum % 11);
    }

    /** A body of key/value pairs posted to the server replacement; its answer. */
    public static JsonObject post(String path, String... kv) throws Exception {
        JsonObject body = new JsonObject();
        // Takes the arguments as key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < kv.length; i += 2) body.addProperty(kv[i], kv[i + 1]);
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER.baseUrl() + path).openConnection();
        // Enabling output makes HttpURLConnection send a POST.
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        // getInputStream throws IOException for an error status, so a failing server call fails
        // the test here.
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** MicaSDK.login() with agreement and announce already read and no saved user: the LOGIN page. */
    public static FoundationActivity loginPage(GameRun run) {
        ConfigsHelper c = ConfigsHelper.getInstance();
        c.setAgreementRead(run.game);
        c.saveAgreementUpdateTime(run.game);
        c.setAnnounceRead(run.game);
        c.saveAnnounceUpdateTime(run.game);
        // With no saved user the SDK cannot log in on its own and must show the LOGIN page.
        UserHelper.getInstance().clearUser(run.game);
        MicaSDK.getInstance().login();
        return page(run);
    }

    /** The phone login on the LOGIN page, up to LOGIN_SUCCESS. */
    public static void login(GameRun run, String phone) {
        FoundationActivity page = loginPage(run);
        ((EditText) page.findViewById(R.id.edt_mts_account)).setText(phone);
        ((EditText) page.findViewById(R.id.edt_mts_pw)).setText(PW);
        // Taken before the click so a LOGIN_SUCCESS from an earlier login does not count.
        int from = run.events.size();
        page.findViewById(R.id.btn_mts_login).performClick();
        // Runs work the click posted with a short delay before polling.
        advance(100);
        awaitEvent(run, from, LOGIN_SUCCESS);
    }

    /** Runs the main looper until the event has come since index `from` of run.events. */
    public static void awaitEvent(GameRun run, int from, MTSCallBackEventType type) {
        until(run, () -> run.events.subList(from, run.events.size()).contains(type));
    }

    /** Runs the main looper until the condition holds (6 s at most). */
    public static void until(GameRun run, BooleanSupplier condition) {
        // At most 300 steps of 20 ms each; the final assert reports the events seen so far.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) run.settle(20);
        assertTrue("waited in vain, events " + run.events, condition.getAsBoolean());
    }

    /** Runs the main looper until the game starts an SDK page; that page. */
    public static FoundationActivity page(GameRun run) {
        for (int i = 0; i < 200; i++) {
            // Gives null until the game has started a FoundationActivity; 200 steps of 20 ms allow
            // 4 s.
            FoundationActivity page = GameRun.startNext(run.game, FoundationActivity.class);
            if (page != null) return page;
            run.settle(20);
        }
        throw new AssertionError("no SDK page started");
    }

    /** Moves the main looper's clock on, running what falls due. */
    public static void advance(long millis) {
        // Runs the tasks that fall due within the given time on the paused main looper, without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The text of the page's message dialog. */
    public static String msg(BaseActivity activity) {
        // Reads the first message text view of the activity's message dialog; it throws if the
        // dialog has no such view.
        return ((TextView) activity.getMsgDialog().findViewById(R.id.tv_mts_msg_1)).getText().toString();
    }

    /**
     * Throws NullPointerException if the id is not on the current page, and ClassCastException if
     * it is not a TextView.
     */
    public static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The server's record at path for this openid, waited for. */
    public static JsonObject record(GameRun run, String path, String openId) {
        // Polls for up to 100 steps of 20 ms and returns the first record with this openid;
        // records that earlier tests left for other accounts are skipped.
        for (int i = 0; i < 100; i++) {
            for (JsonObject r : SERVER.records(path)) {
                if (openId.equals(r.get("openid").getAsString())) return r;
            }
            run.settle(20);
        }
        throw new AssertionError("no " + path + " record for " + openId);
    }

    /** A loopback server answering each request by its path: a JSON text, or status 500 for null. */
    public static HttpServer answering(Function<String, String> answer) throws Exception {
        // Port 0 lets the system choose a free port; url reads it back.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            // Reads the request body before answering, even though the answer depends only on the
            // path.
            ex.getRequestBody().readAllBytes();
            String json = answer.apply(ex.getRequestURI().getPath());
            byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
            // For null, status 500 with length −1 sends no body, and the empty array written next
            // adds none.
            ex.sendResponseHeaders(json == null ? 500 : 200, json == null ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        http.start();
        return http;
    }

    public static String url(HttpServer http) {
        // Builds the base URL from the chosen port, with a trailing slash so paths can be
        // appended.
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    // server order ids are "MT" + creation second + a running number
    private static Integer neighbourOrderStatus(String orderId, int delta) {
        // Characters 2 to 16 hold the 14-digit creation time, and the rest holds the sequence.
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        LocalDateTime at = LocalDateTime.parse(orderId.substring(2, 16), f);
        // The neighbour's sequence is this one plus delta, padded to four digits: "0042" with −1
        // gives "0041".
        String seq = String.format("%04d", Integer.parseInt(orderId.substring(16)) + delta);
        // Tries every second within 120 s either way, because the neighbour may have been created
        // in another second; it returns the first status found, or null.
        for (int s = -120; s <= 120; s++) {
            Integer status = SERVER.orderStatus("MT" + at.plusSeconds(s).format(f) + seq);
            if (status != null) return status;
        }
        return null;
    }
}
