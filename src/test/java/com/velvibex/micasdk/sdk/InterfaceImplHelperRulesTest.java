/*
 * Checks the rules InterfaceImplHelper and MicaSDK apply to configs, version and collect answers,
 * game resource URLs, game service states and permission requests, along with the StringU checks
 * the requests use. Most cases use SdkJobsTest's scripted server. A test puts an answer into
 * ANSWERS under the end of a request path, makes the call, and waits with after or events for the
 * callback events its GameRun collects. resetSdk runs before and after each test, so no test
 * starts with users, answers or audit flags left by an earlier one.
 */
package com.velvibex.micasdk.sdk;

import static com.velvibex.baselib.sdk.constant.MTSCallBackEventType.*;
import static com.velvibex.micasdk.sdk.SdkJobsTest.ANSWERS;
import static com.velvibex.micasdk.sdk.SdkJobsTest.after;
import static com.velvibex.micasdk.sdk.SdkJobsTest.events;
import static com.velvibex.micasdk.sdk.SdkJobsTest.json;
import static com.velvibex.micasdk.sdk.SdkJobsTest.last;
import static com.velvibex.micasdk.sdk.SdkJobsTest.ok;
import static com.velvibex.micasdk.sdk.SdkJobsTest.scripted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.ArrayMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelnera.neuralcloud.cn.GameRun;
import com.velvibex.baselib.sdk.constant.MTSCallBackEventType;
import com.velvibex.baselib.sdk.constant.MTSCallbackField;
import com.velvibex.baselib.sdk.constant.MTSInitParamKey;
import com.velvibex.baselib.utils.StringU;
import com.velvibex.micasdk.R;
import com.velvibex.micasdk.base.BaseFragment;
import com.velvibex.micasdk.repository.bean.User;
import com.velvibex.micasdk.repository.sharedpf.ConfigsHelper;
import com.velvibex.micasdk.repository.sharedpf.UserHelper;
import com.velvibex.micasdk.ui.FoundationActivity;
import com.velvibex.micasdk.ui.FragPageEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InterfaceImplHelperRulesTest {

    /**
     * Runs both before and after each test, so a failed test does not leave state behind either.
     */
    @Before
    @After
    public void reset() throws ReflectiveOperationException {
        SdkJobsTest.resetSdk();
    }

    @Test
    public void configsKeepDefaultsAndRefuseAMissingUpdateTime() throws Exception {
        InterfaceImplHelper helper = InterfaceImplHelper.getInstance();
        ConfigsHelper configs = ConfigsHelper.getInstance();
        // Items that are not objects, objects without a known k, and a game_resource whose v is a
        // string all change nothing, so the defaults asserted below stay in place.
        helper.analysisAndSaveConfigsJson(array("[1, {\"x\":1}, {\"k\":\"other\",\"v\":2}, {\"k\":\"game_resource\",\"v\":\"cdn\"}]"));
        assertTrue(configs.isMustRealName());
        assertTrue(configs.isMustAntiAddiction());
        assertEquals("2257575059", configs.getServiceQQ());
        assertEquals("", configs.getAnnounce());
        assertEquals("", configs.getUserAgreementUrl());
        assertEquals(0, configs.getGameResJa().size());

        // The switches turn off at 0, the later of two pay_qq entries wins, and a notice that has
        // update_time is stored.
        helper.analysisAndSaveConfigsJson(array("[{\"k\":\"real_switch\",\"v\":0}, {\"k\":\"anti_addiction_switch\",\"v\":0},"
                + " {\"k\":\"pay_qq\",\"v\":\"1\"}, {\"k\":\"pay_qq\",\"v\":\"2\"}, {\"k\":\"notice\",\"v\":\"公告\",\"update_time\":5}]"));
        assertFalse(configs.isMustRealName());
        assertFalse(configs.isMustAntiAddiction());
        assertEquals("2", configs.getServiceQQ());
        assertEquals("公告", configs.getAnnounce());

        // an announce or agreement without update_time stores nothing at all
        for (String k : new String[]{"notice", "user_agreement"}) {
            // The call throws, and the pay_qq "3" in the same array is not stored either: the
            // whole array is refused, not only the bad item.
            try {
                helper.analysisAndSaveConfigsJson(array("[{\"k\":\"pay_qq\",\"v\":\"3\"}, {\"k\":\"" + k + "\",\"v\":\"新\"}]"));
                fail(k);
            } catch (Exception expected) {
                assertEquals("2", configs.getServiceQQ());
                assertEquals("公告", configs.getAnnounce());
            }
        }
    }

    @Test
    public void initConfigsAnswersAndAuditOverProduction() throws IOException {
        String stub = GameRun.server().baseUrl();
        ConfigsHelper configs = ConfigsHelper.getInstance();
        GameRun run = SdkJobsTest.started();
        // The stub server's configs set this service number during init.
        assertEquals("800012345", configs.getServiceQQ());

        // a missing update_time fails the init, with the configs unchanged
        ANSWERS.put("configs/1", ok("[{\"k\":\"pay_qq\",\"v\":\"777\"}, {\"k\":\"notice\",\"v\":\"x\"}]"));
        // Fails on the scripted configs, and the pay_qq given with them is not stored.
        assertEquals(INIT_FAIL, run.init(scripted()));
        assertEquals("800012345", configs.getServiceQQ());
        ArrayMap<MTSInitParamKey, String> params = GameRun.initParams(stub);
        params.put(MTSInitParamKey.GAME_CHANNEL_ID, "1a");
        // The channel id "1a" fails init even against the stub server.
        assertEquals(INIT_FAIL, init(run, params));
        ANSWERS.put("configs/1", ok("[]"));
        // An empty configs array fails init too.
        assertEquals(INIT_FAIL, run.init(scripted()));

        // the audit server's configs always land; production configs after them do not
        ANSWERS.put("configs/1", ok("[{\"k\":\"pay_qq\",\"v\":\"10001\"}]"));
        // Called directly with these flags, it stores the scripted configs and reports
        // INIT_SUCCESS.
        assertEquals(INIT_SUCCESS, after(run, () -> InterfaceImpl.getInstance().getConfigsDoSDKInit(false, true)));
        assertEquals("10001", configs.getServiceQQ());
        // A production init that succeeds afterwards still leaves the audit value in place.
        assertEquals(INIT_SUCCESS, run.init(stub));
        assertEquals("10001", configs.getServiceQQ());
    }

    @Test
    public void versionAndCollectAnswersSwitchOnlyWithAllUrls() throws IOException {
        String stub = GameRun.server().baseUrl();
        String urls = "{\"login\":\"" + stub + "account/\",\"register\":\"" + stub + "other/\",\"pay\":\"" + stub + "pay/\"}";
        GameRun run = new GameRun();
        MicaSDK sdk = MicaSDK.getInstance();
        assertEquals(INIT_FAIL, run.init(scripted()));
        // An answer without IsAudit and Url gives VERSION_INFO_FAIL.
        ANSWERS.put("zone/client_res", ok("{\"Version\":\"1\"}"));
        assertEquals(VERSION_INFO_FAIL, after(run, () -> sdk.versionInfo("1")));
        ANSWERS.put("zone/client_res", ok("{\"IsAudit\":true,\"Url\":{\"login\":\"http://audit/\",\"register\":\"\",\"pay\":\"http://audit/\"}}"));
        assertEquals(VERSION_INFO_SUCCESS, after(run, () -> sdk.versionInfo("1")));
        // The register URL is empty, so the account base URL stays the one init got from
        // scripted() and is not switched to the audit URL.
        assertEquals(scripted() + "account/", accountUrl());

        ANSWERS.put("zone/collect_res", ok("{\"is_audit\":1,\"version\":\"2\",\"urls\":" + urls + "}"));
        // All three URLs are set, so the call succeeds, the game's data omits urls, and the
        // account base URL moves to the stub server.
        assertEquals(GET_COLLECT_RES_SUCCESS, after(run, () -> sdk.getCollectRes("2")));
        assertFalse(json(last(run).get(MTSCallbackField.COLLECT_RES)).has("urls"));
        assertEquals(stub + "account/", accountUrl());
        // a production answer while init has failed inits again (on the switched account server)
        ANSWERS.put("zone/collect_res", ok("{\"is_audit\":0,\"version\":\"2\"}"));
        // The events come in this order: first the collect answer, then the second init.
        assertEquals(Arrays.asList(GET_COLLECT_RES_SUCCESS, INIT_SUCCESS), events(run, 2, () -> sdk.getCollectRes("2")));
    }

    @Test
    public void gameResUrlsCarryChannelTypeAndAccount() throws Exception {
        GameRun run = SdkJobsTest.started();
        InterfaceImplHelper helper = InterfaceImplHelper.getInstance();
        // Each object entry becomes a URL with game_channel_id and type_id appended; the bare 7 is
        // skipped.
        helper.analysisAndSaveConfigsJson(array("[{\"k\":\"game_resource\",\"v\":[{\"k\":\"cdn\",\"v\":\"http://h/res\"}, 7]}]"));
        assertEquals("{\"cdn\":\"http://h/res?game_channel_id=1&type_id=1\"}", resUrls(run, GET_GAME_RES_URLS_SUCCESS));
        User user = new User();
        user.setEmail("a+b@example.com");
        UserHelper.getInstance().saveUser(run.game, user);
        // A saved user adds its account as u, URL-encoded: "+" becomes %2B and "@" becomes %40.
        assertEquals("{\"cdn\":\"http://h/res?game_channel_id=1&type_id=1&u=a%2Bb%40example.com\"}",
                resUrls(run, GET_GAME_RES_URLS_SUCCESS));

        helper.analysisAndSaveConfigsJson(array("[{\"k\":\"game_resource\",\"v\":[7]}]"));
        // A list holding only non-objects still succeeds, with an empty map.
        assertEquals("{}", resUrls(run, GET_GAME_RES_URLS_SUCCESS));
        helper.analysisAndSaveConfigsJson(array("[{\"k\":\"game_resource\",\"v\":[]}]"));
        // An empty list fails, and the failure carries no GAME_RES_URLS.
        assertNull(resUrls(run, GET_GAME_RES_URLS_FAIL));
    }

    @Test
    public void gameServiceStatesBecomeTheirMessages() throws IOException {
        GameRun run = new GameRun();
        ArrayMap<MTSInitParamKey, String> params = GameRun.initParams(GameRun.server().baseUrl());
        // Init and the account requests go to the stub server, while the configs requests
        // (including zone/state) go to the scripted one.
        params.put(MTSInitParamKey.SDK_CONFIG_BASE_URL, scripted() + "config/");
        assertEquals(INIT_SUCCESS, init(run, params));
        FoundationActivity.startShow(run.game, FragPageEnum.LOGIN);
        FoundationActivity page = GameRun.startNext(run.game, FoundationActivity.class);
        run.settle(0);
        // The login fragment is passed as the context of the service state check.
        BaseFragment login = (BaseFragment) page.fragBackTool.getCurrentShowFragment();

        assertEquals("open", state(run, login, "{\"State\":1}"));
        // The message shows OpenTime cut to minutes: "2030-01-02 03:04:05" becomes "2030-01-02
        // 03:04".
        assertEquals(page.getString(R.string.mts_game_service_close_time, "2030-01-02 03:04"),
                state(run, login, "{\"State\":0,\"OpenTime\":\"2030-01-02 03:04:05\"}"));
        // State 0 with no OpenTime, or an empty one, gives the plain closed message.
        assertEquals(page.getString(R.string.mts_game_service_close), state(run, login, "{\"State\":0}"));
        assertEquals(page.getString(R.string.mts_game_service_close), state(run, login, "{\"State\":0,\"OpenTime\":\"\"}"));
        // State 2 shows PermanentCloseNotice as it is; state 3 reports closed with an empty
        // message.
        assertEquals("停服公告", state(run, login, "{\"State\":2,\"PermanentCloseNotice\":\"停服公告\"}"));
        assertEquals("", state(run, login, "{\"State\":3}"));
        String requestError = page.getString(R.string.mts_game_service_state_request_error);
        // State 2 without a notice, empty data, and an error answer all give the request error
        // text.
        assertEquals(requestError, state(run, login, "{\"State\":2}"));
        assertEquals(requestError, state(run, login, "{}"));
        assertEquals(requestError, state(run, login, null));
    }

    @Test
    public void necessaryPermissionsAskForTheSettings() {
        GameRun run = SdkJobsTest.started();
        String[] camera = {Manifest.permission.CAMERA};
        // With necessary set to true, a refusal shows the settings prompt before any event: the
        // only event so far is the init.
        MicaSDK.getInstance().requestPermissions(camera, true);
        refuse(run);
        assertEquals(1, run.events.size());
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("权限申请", shadowOf(settings).getTitle().toString());
        settings.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run.settle(0);
        // Refusing to go to the settings reports a partial failure that is still marked necessary.
        assertEquals(PERMISSION_PART_FAIL, run.events.get(1));
        assertEquals("1", last(run).get(MTSCallbackField.PERMISSION_IS_NECESSARY));

        // refused again, then allowed in the settings: the answer comes back with the game's activity result
        MicaSDK.getInstance().requestPermissions(camera, true);
        refuse(run);
        // The positive button opens this app's details page in the settings for a result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.settle(0);
        ShadowActivity.IntentForResult toSettings = shadowOf(run.game).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, toSettings.intent.getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(camera);
        // A result with another request code is ignored, and no event is added.
        shadowOf(run.game).callOnActivityResult(toSettings.requestCode + 1, Activity.RESULT_CANCELED, null);
        assertEquals(2, run.events.size());
        // The matching request code checks the permissions again, and the camera is now granted.
        shadowOf(run.game).callOnActivityResult(toSettings.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(PERMISSION_ALL_SUCCESS, run.events.get(2));
        assertEquals("1", last(run).get(MTSCallbackField.PERMISSION_IS_NECESSARY));
    }

    @Test
    public void stringChecksTheRequestsRelyOn() {
        assertTrue(StringU.checkStrIsNum("12"));
        // Only plain digits count as a number: null, empty, a sign, a decimal point, a leading
        // space and letters do not.
        for (String s : new String[]{null, "", "-1", "1.5", " 1", "1a"}) assertFalse(s, StringU.checkStrIsNum(s));
        assertTrue(StringU.isJson("{\"a\":1}"));
        assertTrue(StringU.isJson("[]"));
        // Object or array text is JSON; scalars, the text null and cut-off brackets are not.
        for (String s : new String[]{null, "", "1", "abc", "null", "{", "["}) assertFalse(s, StringU.isJson(s));
        assertTrue(StringU.isJsonArray("[1]"));
        assertFalse(StringU.isJsonArray("{}"));
        // Both null and JsonNull count as not JSON.
        assertFalse(StringU.isJson((JsonElement) null));
        assertFalse(StringU.isJson(JsonNull.INSTANCE));
        assertTrue(StringU.isJsonObject(new JsonObject()));
        assertFalse(StringU.isJsonObject(new JsonArray()));
        assertFalse(StringU.isJsonArray(new JsonObject()));
    }

    private static JsonArray array(String json) {
        return JsonParser.parseString(json).getAsJsonArray();
    }

    /**
     * Calls MicaSDK.init directly with custom params and records events into run, so the result is
     * the first event that init brings.
     */
    private static MTSCallBackEventType init(GameRun run, ArrayMap<MTSInitParamKey, String> params) {
        return after(run, () -> MicaSDK.getInstance().init(run.game, params, (type, data) -> {
            run.events.add(type);
            run.data.add(data);
        }));
    }

    private static String accountUrl() {
        return InterfaceImpl.getInstance().getInitParams().get(MTSInitParamKey.SDK_ACCOUNT_BASE_URL);
    }

    /**
     * Asserts the expected event first, then returns the URLs field, which is null when the call
     * fails.
     */
    private static String resUrls(GameRun run, MTSCallBackEventType expected) {
        assertEquals(expected, after(run, () -> MicaSDK.getInstance().getGameResUrls("")));
        return last(run).get(MTSCallbackField.GAME_RES_URLS);
    }

    /** The game-service check's answer ("open", or the closed message) to a zone/state data, or to an error. */
    private static String state(GameRun run, BaseFragment fragment, String data) {
        // With no answer stored, the scripted server replies with its code-500 error.
        if (data == null) ANSWERS.remove("zone/state");
        else ANSWERS.put("zone/state", ok(data));
        // A one-item array lets the callback lambda store the result.
        String[] answer = {null};
        InterfaceImplHelper.getInstance().getGameServiceState(fragment, (closed, msg) -> answer[0] = closed ? msg : "open");
        // Polls for up to 200 rounds of 50 ms until the callback has answered.
        for (int i = 0; i < 200 && answer[0] == null; i++) run.settle(50);
        return answer[0];
    }

    /** The player refuses the last permission request. */
    private static void refuse(GameRun run) {
        // Every permission in the request is denied and sent back with the request's own code.
        ShadowActivity.PermissionsRequest request = shadowOf(run.game).getLastRequestedPermission();
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        run.game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
    }
}
