/*
 * Runs whole SDK jobs through MicaSDK against two local HTTP servers: the stub GameRun.server(),
 * which keeps accounts, tracks and game data, and a scripted server built here that answers each
 * request from ANSWERS. A GameRun plays the game's activity and records every callback event and
 * its data in order. after and events make a call and then settle the run in 50 ms rounds, at most
 * 200, until the events arrive. The static helpers are shared with InterfaceImplHelperRulesTest,
 * and resetSdk runs around every test because the SDK's helpers keep state between tests.
 */
package com.velvibex.micasdk.sdk;

import static com.velvibex.baselib.sdk.constant.MTSCallBackEventType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.ArrayMap;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelnera.neuralcloud.cn.GameRun;
import com.sun.net.httpserver.HttpServer;
import com.velvibex.baselib.sdk.constant.MTSCallBackEventType;
import com.velvibex.baselib.sdk.constant.MTSCallbackField;
import com.velvibex.baselib.utils.LogU;
import com.velvibex.baselib.utils.MD5U;
import com.velvibex.micasdk.R;
import com.velvibex.micasdk.custom.notify.LoadingDialog;
import com.velvibex.micasdk.custom.notify.MsgDialog;
import com.velvibex.micasdk.repository.bean.User;
import com.velvibex.micasdk.repository.sharedpf.ConfigsHelper;
import com.velvibex.micasdk.repository.sharedpf.UserHelper;
import com.velvibex.micasdk.sdk.antiAddiction.AntiAddictionHeartReportPoll;
import com.velvibex.micasdk.ui.FoundationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {

    /**
     * The plain password; accounts are registered with its MD5 from MD5U, and the login form is
     * typed with the plain value.
     */
    static final String PW = "abc12345";
    /** What the scripted server answers, by the end of the request path. */
    static final Map<String, String> ANSWERS = new ConcurrentHashMap<>();
    /**
     * Counts the accounts made in this run, so each newAdult gets its own phone number.
     */
    private static final AtomicInteger PHONES = new AtomicInteger();
    /**
     * Created on first use and kept for the whole test run.
     */
    private static HttpServer scripted;

    @Before
    @After
    public void reset() throws ReflectiveOperationException {
        resetSdk();
    }

    @Test
    public void initAnswersDeviceAndMacOrFails() throws IOException {
        GameRun run = new GameRun();
        // A stub init hands the game a non-empty device id and MAC.
        assertEquals(INIT_SUCCESS, run.init(GameRun.server().baseUrl()));
        assertFalse(last(run).get(MTSCallbackField.DEVICE_ID).isEmpty());
        assertFalse(last(run).get(MTSCallbackField.MAC).isEmpty());
        // The scripted server answers configs with its code-500 error, and port 1 refuses
        // connections, so both inits fail.
        assertEquals(INIT_FAIL, run.init(scripted()));
        assertEquals(INIT_FAIL, run.init("http://127.0.0.1:1/"));

        // a new init while the last one's delayed loading is due leaves no loading on screen
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertEquals(INIT_SUCCESS, run.init(GameRun.server().baseUrl()));
        advance(1000);
        // Checks every dialog shown so far, not only the latest, for a LoadingDialog still on
        // screen.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof LoadingDialog && d.isShowing()));
    }

    @Test
    public void trackReachesTheServerWithItsValues() throws IOException {
        GameRun run = started();
        User user = newAdult();
        UserHelper.getInstance().saveUser(run.game, user);
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("game_user_id", "role-7");
        params.put("level", "12");
        MicaSDK.getInstance().track("level_up", params);
        // Tracks arrive at the stub server asynchronously, so the loop settles the run until one
        // with this openid is recorded.
        List<JsonObject> sent = tracks(user.getOpenId());
        for (int i = 0; i < 200 && sent.isEmpty(); i++, run.settle(50)) sent = tracks(user.getOpenId());
        assertEquals(1, sent.size());
        JsonObject track = sent.get(0);
        assertEquals("level_up", track.get("track_type").getAsString());
        assertEquals("role-7", track.get("game_user_id").getAsString());
        assertEquals("12", track.get("level").getAsString());
        // game_name and game_channel_id are added from the init params, not taken from params.
        assertEquals("neuralcloud", track.get("game_name").getAsString());
        assertEquals("1", track.get("game_channel_id").getAsString());

        params.remove("game_user_id");
        MicaSDK.getInstance().track("level_up", params);
        run.settle(500);
        // Without game_user_id nothing more reaches the server, even after 500 ms.
        assertEquals(1, tracks(user.getOpenId()).size());
    }

    @Test
    public void lifecycleTokenAndLogcatServeTheGame() throws IOException {
        GameRun run = started();
        User user = newAdult();
        FoundationActivity page = loginPage(run);
        // The login result hands the game the same token that getUserToken returns later.
        assertEquals(LOGIN_SUCCESS, after(run, () -> submitLogin(page, user.getPhoneNum())));
        String token = last(run).get(MTSCallbackField.TOKEN);
        assertEquals(token, MicaSDK.getInstance().getUserToken(run.game));

        // the game's pause and resume stop and start the heartbeat
        AntiAddictionHeartReportPoll heartbeat = AntiAddictionHeartReportPoll.getInstance();
        // A successful login starts the heartbeat.
        assertTrue(heartbeat.isStart());
        Instrumentation lifecycle = new Instrumentation();
        lifecycle.callActivityOnPause(run.game);
        assertFalse(heartbeat.isStart());
        lifecycle.callActivityOnResume(run.game);
        assertTrue(heartbeat.isStart());
        // Paused again, so the heartbeat is stopped when the test ends.
        lifecycle.callActivityOnPause(run.game);

        MicaSDK.getInstance().openLogcat();
        // openLogcat writes the saved user, token included, under the MTS tag.
        assertTrue(ShadowLog.getLogsForTag("MTS").stream()
                .anyMatch(log -> log.msg.startsWith("[saved user info]") && log.msg.contains(token)));
    }

    @Test
    public void permissionRequestReportsAllOrPart() {
        GameRun run = started();
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        MicaSDK.getInstance().requestPermissions(perms, false);
        ShadowActivity.PermissionsRequest asked = shadowOf(run.game).getLastRequestedPermission();
        assertEquals(2, asked.requestedPermissions.length);
        // the player allows the camera only
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        run.game.onRequestPermissionsResult(asked.requestCode, perms,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(PERMISSION_PART_FAIL, run.events.get(run.events.size() - 1));
        // With necessary false, a partial answer is marked "0", and each list comes back as a JSON
        // array of permission names.
        assertEquals("0", last(run).get(MTSCallbackField.PERMISSION_IS_NECESSARY));
        assertEquals("[\"android.permission.CAMERA\"]", last(run).get(MTSCallbackField.PERMISSION_SUCCESS_ARR));
        assertEquals("[\"android.permission.RECORD_AUDIO\"]", last(run).get(MTSCallbackField.PERMISSION_FAILED_ARR));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With both permissions already granted, the request reports ALL_SUCCESS without a result
        // from the player.
        assertEquals(PERMISSION_ALL_SUCCESS, after(run, () -> MicaSDK.getInstance().requestPermissions(perms, true)));
        assertEquals("1", last(run).get(MTSCallbackField.PERMISSION_IS_NECESSARY));
    }

    @Test
    public void gameDataAnswersAndTheAuditServerSwitch() throws IOException {
        String stub = GameRun.server().baseUrl();
        // An audit answer that carries all three URLs, aimed at the stub server.
        ANSWERS.put("zone/client_res", ok("{\"IsAudit\":true,\"Version\":\"1.0.0\",\"Url\":{\"login\":\"" + stub
                + "account/\",\"register\":\"" + stub + "other/\",\"pay\":\"" + stub + "pay/\"}}"));
        GameRun run = new GameRun();
        MicaSDK sdk = MicaSDK.getInstance();
        // With init failed, gate, collect and resource calls fail, while the version call still
        // answers.
        assertEquals(INIT_FAIL, run.init(scripted()));
        assertEquals(GATE_INFO_FAIL, after(run, () -> sdk.gateInfo("1")));
        assertEquals(GET_COLLECT_RES_FAIL, after(run, () -> sdk.getCollectRes("1.0.0")));
        assertEquals(GET_GAME_RES_URLS_FAIL, after(run, () -> sdk.getGameResUrls("")));
        assertEquals(VERSION_INFO_SUCCESS, after(run, () -> sdk.versionInfo("1.0.0")));
        // The version data passed to the game has Url removed.
        assertFalse(json(last(run).get(MTSCallbackField.VERSION_INFO)).has("Url"));
        // login() inits again, now on the audit server's account URL
        assertEquals(INIT_SUCCESS, after(run, sdk::login));
        // The resource URL now comes from the stub server's configs.
        assertEquals(GET_GAME_RES_URLS_SUCCESS, after(run, () -> sdk.getGameResUrls("")));
        assertEquals(stub + "files/res?game_channel_id=1&type_id=1",
                json(last(run).get(MTSCallbackField.GAME_RES_URLS)).get("res_cdn").getAsString());

        assertEquals(INIT_SUCCESS, run.init(stub));
        assertEquals(VERSION_INFO_SUCCESS, after(run, () -> sdk.versionInfo("0.9.0")));
        JsonObject version = json(last(run).get(MTSCallbackField.VERSION_INFO));
        // The stub server reports an update needed for version 0.9.0.
        assertTrue(version.get("NeedUpdate").getAsBoolean());
        assertFalse(version.has("Url"));
        assertEquals(GATE_INFO_SUCCESS, after(run, () -> sdk.gateInfo("1")));
        assertEquals(2, JsonParser.parseString(last(run).get(MTSCallbackField.GATE_INFO)).getAsJsonArray().size());
        assertEquals(GET_COLLECT_RES_SUCCESS, after(run, () -> sdk.getCollectRes("1.0.0")));
        JsonObject collect = json(last(run).get(MTSCallbackField.COLLECT_RES));
        assertEquals(stub + "files/collect", collect.get("res_url").getAsString());
        assertFalse(collect.has("urls"));
    }

    @Test
    public void tokenEndedOnTheServerLogsOut() throws IOException {
        GameRun run = started();
        User user = newAdult();
        // Saved as the current user, so the login page tries to log in automatically with its
        // token.
        UserHelper.getInstance().saveUser(run.game, user);
        // a login elsewhere ends the saved token: the auto-login logs the player out
        post("other/phone/login", String.format("{\"phone_number\":\"%s\",\"passwd\":\"%s\"}", user.getPhoneNum(), user.getMd5Pw()));
        FoundationActivity page = loginPage(run);
        advance(2000);
        // The auto-login gets the token-invalid answer, and its message dialog appears.
        assertEquals(page.getString(R.string.mts_token_invalid), text(dialog(run, MsgDialog.class), R.id.tv_mts_msg_1));
        // The LOGOUT event comes once the 4000 ms message time has passed.
        assertEquals(LOGOUT, after(run, () -> advance(4000)));
        assertEquals(user.getToken(), last(run).get(MTSCallbackField.TOKEN));
        assertNull(UserHelper.getInstance().getUser(run.game));
        assertTrue(page.isFinishing());
    }

    /***************************** shared by the sdk tests *****************************/

    /** No user, no login state, no audit configs or answers left from an earlier test. */
    static void resetSdk() throws ReflectiveOperationException {
        ANSWERS.clear();
        UserHelper.getInstance().clearUser(RuntimeEnvironment.getApplication());
        UserHelper.getInstance().setIsOnLoginState(false);
        LogU.isOpenLog = false;
        // These private flags are reached by reflection; renaming either field makes
        // getDeclaredField throw NoSuchFieldException here.
        for (String flag : new String[]{"isAuditServerHadSavedConfigs", "isMSDKConfigsMustCanCover"}) {
            Field field = InterfaceImplHelper.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.setBoolean(InterfaceImplHelper.getInstance(), false);
        }
    }

    static GameRun started() {
        GameRun run = new GameRun();
        // Inits against the stub server and fails the test unless init succeeds.
        assertEquals(INIT_SUCCESS, run.init(GameRun.server().baseUrl()));
        return run;
    }

    /** A second server that answers with ANSWERS, and with an error where none fits. */
    static synchronized String scripted() throws IOException {
        if (scripted == null) {
            // Port 0 lets the system pick a free port on the loopback address; the port is read
            // back below.
            scripted = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            scripted.createContext("/", ex -> {
                // The request body is read in full before the answer is sent.
                ex.getRequestBody().readAllBytes();
                String answer = "{\"code\":500,\"msg\":\"服务异常\",\"data\":null}";
                // Every key that ends the path replaces the answer, and a map has no set order, so
                // keys should not both end the same path.
                for (Map.Entry<String, String> e : ANSWERS.entrySet()) {
                    if (ex.getRequestURI().getPath().endsWith(e.getKey())) answer = e.getValue();
                }
                byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                // Always HTTP 200; errors live in the JSON code, as with the stub server.
                ex.sendResponseHeaders(200, bytes.length);
                ex.getResponseBody().write(bytes);
                ex.close();
            });
            scripted.start();
        }
        return "http://127.0.0.1:" + scripted.getAddress().getPort() + "/";
    }

    /**
     * Wraps data in a code-0 answer; for example ok("[]") gives {"code":0,"msg":"ok","data":[]}.
     */
    static String ok(String data) {
        return "{\"code\":0,\"msg\":\"ok\",\"data\":" + data + "}";
    }

    /** Runs a call and waits for the first event it brings. */
    static MTSCallBackEventType after(GameRun run, Runnable call) {
        return events(run, 1, call).get(0);
    }

    /** Runs a call and waits for the first n events it brings. */
    static List<MTSCallBackEventType> events(GameRun run, int n, Runnable call) {
        // Events already recorded are skipped, so only the ones this call brings are counted.
        int from = run.events.size();
        call.run();
        // Waits at most 200 rounds of settle(50) before the assertion below fails with "no event".
        for (int i = 0; i < 200 && run.events.size() < from + n; i++) run.settle(50);
        assertTrue("no event", run.events.size() >= from + n);
        // Returns a view backed by run.events, not a copy.
        return run.events.subList(from, from + n);
    }

    static ArrayMap<MTSCallbackField, String> last(GameRun run) {
        // The data of the latest event; it throws if no event has been recorded.
        return run.data.get(run.data.size() - 1);
    }

    static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /** Runs the main looper's clock forward (delayed posts, dialogs closing themselves). */
    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static <T extends Dialog> T dialog(GameRun run, Class<T> type) {
        // Settles up to 200 times, 50 ms each, until the latest dialog is of the given type and
        // still showing.
        for (int i = 0; i < 200; i++, run.settle(50)) {
            Dialog latest = ShadowDialog.getLatestDialog();
            if (type.isInstance(latest) && latest.isShowing()) return type.cast(latest);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** A new real-named adult phone account, made on the server as the register and real-name pages make it. */
    static User newAdult() throws IOException {
        // The first call gives 13910000001: "1391" followed by the counter padded to seven digits.
        String phone = String.format("1391%07d", PHONES.incrementAndGet());
        String pw = MD5U.encrypt(PW);
        // Asks the stub server for an SMS code first, so lastSmsCode has one to give the register
        // call.
        post("other/sms/phone_register", "{\"phone_number\":\"" + phone + "\"}");
        post("other/phone/register", String.format("{\"phone_number\":\"%s\",\"passwd\":\"%s\",\"verify_code\":\"%s\"}",
                phone, pw, GameRun.server().lastSmsCode(phone)));
        JsonObject real = post("other/account/realname", String.format(
                "{\"account\":\"%s\",\"passwd\":\"%s\",\"id_type\":1,\"name\":\"李四\",\"id_cards\":\"110101199003071233\"}", phone, pw));
        // The real-name answer's data becomes the User; phone and MD5 password are set afterwards
        // for later logins.
        User user = new Gson().fromJson(real.get("data"), User.class);
        user.setPhoneNum(phone);
        user.setMd5Pw(pw);
        return user;
    }

    private static JsonObject post(String path, String body) throws IOException {
        // Posts JSON to the stub server and fails with the whole answer as the message unless code
        // is 0.
        HttpURLConnection connection = (HttpURLConnection) new URL(GameRun.server().baseUrl() + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        JsonObject answer = json(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(answer.toString(), 0, answer.get("code").getAsInt());
        return answer;
    }

    /** MicaSDK.login() with the agreement and the announce already read: the page it opens. */
    static FoundationActivity loginPage(GameRun run) {
        ConfigsHelper configs = ConfigsHelper.getInstance();
        // Marks both as read with their update times saved, so neither is due and login goes
        // straight to the login page.
        configs.setAgreementRead(run.game);
        configs.saveAgreementUpdateTime(run.game);
        configs.setAnnounceRead(run.game);
        configs.saveAnnounceUpdateTime(run.game);
        MicaSDK.getInstance().login();
        // Settles until the game has started an activity, then starts it as a FoundationActivity.
        for (int i = 0; i < 200 && shadowOf(run.game).peekNextStartedActivity() == null; i++) run.settle(50);
        FoundationActivity page = GameRun.startNext(run.game, FoundationActivity.class);
        run.settle(0);
        return page;
    }

    static void submitLogin(FoundationActivity page, String account) {
        ((EditText) page.findViewById(R.id.edt_mts_account)).setText(account);
        ((EditText) page.findViewById(R.id.edt_mts_pw)).setText(PW);
        page.findViewById(R.id.btn_mts_login).performClick();
        // 600 ms on the main looper lets the click's posted work run.
        advance(600);
    }

    private static List<JsonObject> tracks(String openid) {
        // Records the stub server kept for tracks, keeping only those with this openid.
        return GameRun.server().records("other/t.gif").stream()
                .filter(r -> openid.equals(r.get("openid").getAsString())).collect(Collectors.toList());
    }
}
