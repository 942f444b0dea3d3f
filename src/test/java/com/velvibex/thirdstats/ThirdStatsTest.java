/*
 * Checks that the stats reports for install, register, login and pay each reach the shared server,
 * using PayTest's helpers and server. Login and pay must each arrive exactly once for the new
 * account. A second test points reports at a local server that always fails and counts the
 * attempts. Since the server keeps records from earlier tests, counts are taken against a baseline
 * or filtered by openid.
 */
package com.velvibex.thirdstats;

import static com.velvibex.baselib.sdk.constant.MTSCallBackEventType.PAY_FAIL;
import static com.velvibex.baselib.sdk.constant.MTSCallBackEventType.PAY_SUCCESS;
import static com.velvibex.baselib.sdk.constant.MTSCallBackEventType.REGISTER_SUCCESS;
import static com.velvibex.micasdk.ui.pay.PayTest.PW;
import static com.velvibex.micasdk.ui.pay.PayTest.SERVER;
import static com.velvibex.micasdk.ui.pay.PayTest.advance;
import static com.velvibex.micasdk.ui.pay.PayTest.answering;
import static com.velvibex.micasdk.ui.pay.PayTest.awaitEvent;
import static com.velvibex.micasdk.ui.pay.PayTest.idCard;
import static com.velvibex.micasdk.ui.pay.PayTest.login;
import static com.velvibex.micasdk.ui.pay.PayTest.loginPage;
import static com.velvibex.micasdk.ui.pay.PayTest.nextPhone;
import static com.velvibex.micasdk.ui.pay.PayTest.pay;
import static com.velvibex.micasdk.ui.pay.PayTest.record;
import static com.velvibex.micasdk.ui.pay.PayTest.until;
import static com.velvibex.micasdk.ui.pay.PayTest.url;
import static org.junit.Assert.assertEquals;

import android.util.ArrayMap;
import android.view.View;
import android.widget.EditText;

import com.alipay.sdk.app.PayTask;
import com.pelnera.neuralcloud.cn.GameRun;
import com.sun.net.httpserver.HttpServer;
import com.velvibex.baselib.sdk.constant.MTSInitParamKey;
import com.velvibex.micasdk.R;
import com.velvibex.micasdk.repository.sharedpf.UserHelper;
import com.velvibex.micasdk.sdk.MicaSDK;
import com.velvibex.micasdk.ui.FoundationActivity;
import com.velvibex.thirdstats.common.repository.http.ApiClient;
import com.velvibex.thirdstats.common.repository.modle.ParamsBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ThirdStatsTest {

    @Test
    public void installRegisterLoginAndPayEachReachServerOnce() throws Exception {
        // Baseline, since earlier tests may already have sent install reports to the shared
        // server.
        int installs = SERVER.records("stats/tracking/sdk_active").size();
        GameRun run = new GameRun();
        run.init(SERVER.baseUrl());
        // Runs the delayed work due within 6.5 s, after which the install report is expected.
        advance(6500);
        until(run, () -> SERVER.records("stats/tracking/sdk_active").size() > installs);

        // register on the register page, real name on the next
        FoundationActivity page = loginPage(run);
        // Register, real-name and login pages stay in the activity with clashing ids, so views are
        // found on the shown fragment only.
        shownView(page, R.id.tv_mts_to_register).performClick();
        run.settle(0);
        String phone = nextPhone();
        ((EditText) shownView(page, R.id.edt_mts_account)).setText(phone);
        shownView(page, R.id.btn_mts_get_verify_code).performClick();
        advance(100);
        // The verify code exists only after the server has handled the SMS request.
        until(run, () -> SERVER.lastSmsCode(phone) != null);
        ((EditText) shownView(page, R.id.edt_mts_verify_code)).setText(SERVER.lastSmsCode(phone));
        ((EditText) shownView(page, R.id.edt_mts_pw)).setText(PW);
        shownView(page, R.id.btn_mts_register_and_login).performClick();
        advance(100);
        until(run, () -> page.getMsgDialog().isShowing());
        // Runs the delayed work after the register message, which must bring up the real-name page
        // before its fields can be filled.
        advance(2100);
        until(run, () -> shownView(page, R.id.edt_mts_id_card) != null);
        ((EditText) shownView(page, R.id.edt_mts_real_name)).setText("测试");
        ((EditText) shownView(page, R.id.edt_mts_id_card)).setText(idCard(30));
        int from = run.events.size();
        shownView(page, R.id.btn_mts_make_sure).performClick();
        advance(100);
        // Confirms the dialog that appears after the real-name submit.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_mts_dialog_sure).performClick();
        awaitEvent(run, from, REGISTER_SUCCESS);
        // Read after REGISTER_SUCCESS, when the new user has been saved.
        String openId = UserHelper.getInstance().getUser(run.game).getOpenId();
        // A separate phone login, whose report is one of those counted below.
        login(run, phone);
        // an order paid within 12 s of the login
        PayTask.setAnswerPaid(true);
        try {
            pay(run, "600").findViewById(R.id.btn_mts_pay).performClick();
            assertEquals(PAY_SUCCESS, run.waitFor(PAY_SUCCESS, PAY_FAIL));
        } finally {
            PayTask.setAnswerPaid(false);
        }

        // Runs delayed work 13 s on, longer than the 12 s window noted above, so every pending
        // report has been sent.
        advance(13000);
        assertEquals(1, record(run, "stats/tracking/sdk_register", openId).get("game_channel_id").getAsInt());
        assertEquals("1-sample_channel", record(run, "stats/tracking/sdk_login", openId).get("ad_id").getAsString());
        record(run, "stats/tracking/sdk_pay", openId);
        // Leaves time for any duplicate report to arrive, so a count of 1 means exactly once.
        run.settle(500);
        for (String event : new String[]{"sdk_login", "sdk_pay"}) {
            assertEquals(event, 1, SERVER.records("stats/tracking/" + event).stream()
                    .filter(r -> openId.equals(r.get("openid").getAsString())).count());
        }
    }

    // the shown page's view (hidden pages keep views with the same ids)
    private static View shownView(FoundationActivity page, int id) {
        // requireView throws if the shown fragment has no view.
        return page.fragBackTool.getCurrentShowFragment().requireView().findViewById(id);
    }

    @Test
    public void failedReportIsRetriedThreeTimes() throws Exception {
        GameRun run = new GameRun();
        AtomicInteger tries = new AtomicInteger();
        // Answers every request with status 500 and counts it.
        HttpServer http = answering(path -> {
            tries.incrementAndGet();
            return null;
        });
        try {
            ArrayMap<MTSInitParamKey, String> params = GameRun.initParams(SERVER.baseUrl());
            // Only stats reports go to the failing server; the other base URLs still reach SERVER.
            params.put(MTSInitParamKey.SDK_STATS_BASE_URL, url(http));
            MicaSDK.getInstance().init(run.game, params, (type, data) -> { });
            advance(6500);
            // Four attempts is the first try plus three retries; the settle afterwards gives room
            // for a fifth, which the assert rules out.
            until(run, () -> tries.get() >= 4);
            run.settle(300);
            assertEquals(4, tries.get());
            // the count starts again for the next report
            ApiClient.getInstance().trackActive(run.game, new ParamsBean());
            until(run, () -> tries.get() >= 8);
            run.settle(300);
            assertEquals(8, tries.get());
        } finally {
            http.stop(0);
        }
    }
}
