/*
 * Checks the SDK's anti-addiction handling for a minor, a guest and an adult against the test
 * server behind SERVER, using the game harness GameRun. The first test goes through each kind of
 * notice and both ways a player is put out: the local exit after the time-over notice, and a
 * heartbeat that finds the server's played time over the limit. The second test drives
 * attentionCurTimePlayed directly with stored user shapes to pin down the default limits and the
 * notice window. The third sends one heartbeat report by hand for a real-named and a
 * non-real-named account and expects kick code 1 for both.
 */
package com.velvibex.micasdk.sdk.antiAddiction;

import static com.velvibex.baselib.sdk.constant.MTSCallBackEventType.ANTI_ADDICTION_OUT;
import static com.velvibex.baselib.sdk.constant.MTSCallBackEventType.ANTI_ADDICTION_PASS;
import static com.velvibex.micasdk.ui.pay.PayTest.PW;
import static com.velvibex.micasdk.ui.pay.PayTest.SERVER;
import static com.velvibex.micasdk.ui.pay.PayTest.advance;
import static com.velvibex.micasdk.ui.pay.PayTest.awaitEvent;
import static com.velvibex.micasdk.ui.pay.PayTest.login;
import static com.velvibex.micasdk.ui.pay.PayTest.newAccount;
import static com.velvibex.micasdk.ui.pay.PayTest.page;
import static com.velvibex.micasdk.ui.pay.PayTest.post;
import static com.velvibex.micasdk.ui.pay.PayTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.google.gson.Gson;
import com.pelnera.neuralcloud.cn.GameRun;
import com.velvibex.baselib.utils.MD5U;
import com.velvibex.micasdk.R;
import com.velvibex.micasdk.repository.bean.User;
import com.velvibex.micasdk.repository.sharedpf.UserHelper;
import com.velvibex.micasdk.sdk.MicaSDK;
import com.velvibex.micasdk.ui.FoundationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AntiAddictionTest {

    @Test
    public void minorTimeNoticesAndHeartbeatKickOut() throws Exception {
        GameRun run = new GameRun();
        run.init(SERVER.baseUrl());
        String phone = newAccount(12);
        login(run, phone);
        User minor = UserHelper.getInstance().getUser(run.game);

        // played = cur, limit = cur + left, on a holiday
        MicaSDK.getInstance().attentionCurTimePlayed(3600, 1800, 1);
        assertEquals("您今日已累计游戏1.0小时。根据防沉迷规定，未成年人节假日每日游戏时长不得超过1.5小时。今日游戏时间已用完，请合理安排时间，注意休息。",
                text(page(run), R.id.tv_mts_attention_detail));
        MicaSDK.getInstance().attentionNonageCantPlay(minor.getOpenId(), "20:00-21:00");
        assertEquals("根据国家防沉迷规定，未成年用户仅可在20:00至21:00时段内进行游戏，当前时段无法进入游戏。", latestMsg());
        MicaSDK.getInstance().attentionTimeOver();
        assertEquals("根据国家防沉迷规定，您今日的游戏时间已用完，即将退出游戏。", latestMsg());
        // Only events from this index on count, so an earlier ANTI_ADDICTION_OUT cannot satisfy
        // the wait.
        int from = run.events.size();
        // The kick-out event is awaited only after the clock has moved on, so the exit follows the
        // notice after a delay and not at once.
        advance(6100);
        awaitEvent(run, from, ANTI_ADDICTION_OUT);
        // Being put out also removes the stored user for this game.
        assertNull(UserHelper.getInstance().getUser(run.game));

        // the server counts today's time past the limit: the next heartbeat puts the player out
        SERVER.addPlayedSeconds(minor.getPi(), 4 * 3600);
        login(run, phone);
        from = run.events.size();
        // Each round lets pending work run and moves the clock on, so the heartbeat gets a chance
        // to report. The loop stops as soon as ANTI_ADDICTION_OUT shows up after from, or after
        // 200 rounds.
        for (int i = 0; i < 200 && !run.events.subList(from, run.events.size()).contains(ANTI_ADDICTION_OUT); i++) {
            run.settle(20);
            advance(100);
        }
        // If the loop ran out without a kick-out, the last event is something else and this fails.
        assertEquals(ANTI_ADDICTION_OUT, run.events.get(run.events.size() - 1));
        // Either limit is accepted because the test does not fix whether the server treats today
        // as a holiday.
        assertTrue(latestMsg(), latestMsg().matches("您今日累计游戏时间已达(1\\.5|3)小时上限，请注意休息"));
        assertNull(UserHelper.getInstance().getUser(run.game));
    }

    @Test
    public void curTimePlayedWindows() {
        GameRun run = new GameRun();
        run.init(SERVER.baseUrl());
        store(run, "{\"is_real\":1,\"is_adult\":1,\"age\":30}");
        MicaSDK.getInstance().attentionCurTimePlayed(9000, 0, 0);
        // An adult passes even with 0 s left, and no page is started.
        assertEquals(ANTI_ADDICTION_PASS, run.events.get(run.events.size() - 1));
        assertNull(shadowOf(run.game).getNextStartedActivity());

        // no limit given: guests 1 h, minors 1.5 h on normal days, 3 h on holidays
        store(run, "{\"is_guest\":1}");
        MicaSDK.getInstance().attentionCurTimePlayed(0, 0, 0);
        FoundationActivity page = page(run);
        assertEquals("您今日已累计游戏0.0小时。游客体验时长上限为1.0小时。注册帐号并完成实名认证后即可继续游戏。",
                text(page, R.id.tv_mts_attention_detail));
        // The guest page shows the two-button row.
        assertTrue(page.findViewById(R.id.ll_mts_attention_double).isShown());
        store(run, "{\"is_real\":1,\"age\":12}");
        MicaSDK.getInstance().attentionCurTimePlayed(0, 0, 1);
        // With no limit given, a holiday gives 3.0 h, whereas the first test shows 1.5 h because
        // its limit came from played plus left.
        assertEquals("您今日已累计游戏0.0小时。根据防沉迷规定，未成年人节假日每日游戏时长不得超过3.0小时。今日游戏时间已用完，请合理安排时间，注意休息。",
                text(page(run), R.id.tv_mts_attention_detail));
        MicaSDK.getInstance().attentionCurTimePlayed(0, 0, 0);
        assertEquals("您今日已累计游戏0.0小时。根据防沉迷规定，未成年人平日每日游戏时长不得超过1.5小时。今日游戏时间已用完，请合理安排时间，注意休息。",
                text(page(run), R.id.tv_mts_attention_detail));

        // (300, 600] seconds left: only a notice, the game goes on; otherwise the page
        for (long left : new long[]{301, 600}) {
            MicaSDK.getInstance().attentionCurTimePlayed(4000, left, 0);
            assertEquals("您今日剩余游戏时间不足10分钟，请合理安排游戏时间。", latestMsg());
            assertEquals(ANTI_ADDICTION_PASS, run.events.get(run.events.size() - 1));
            assertNull(shadowOf(run.game).getNextStartedActivity());
        }
        // These are the edge values just outside the window, 300 and 601, and each starts the
        // page.
        for (long left : new long[]{300, 601}) {
            MicaSDK.getInstance().attentionCurTimePlayed(4000, left, 0);
            assertNotNull(shadowOf(run.game).getNextStartedActivity());
        }
    }

    @Test
    public void heartbeatSignIsTheOneTheServerChecks() throws Exception {
        GameRun run = new GameRun();
        run.init(SERVER.baseUrl());
        // The poll is stopped so that only the report sent below reaches the server.
        AntiAddictionHeartReportPoll.getInstance().stop(run.game);
        // a real-named minor (signed with pi) and an account without real name (no pi), both past the limit
        for (int age : new int[]{12, -1}) {
            String phone = newAccount(age);
            User user = new Gson().fromJson(post("account/phone/login", "phone_number", phone, "passwd", MD5U.encrypt(PW))
                    .get("data"), User.class);
            UserHelper.getInstance().saveUser(run.game, user);
            // Played time is credited under pi when the account has one, otherwise under its open
            // id. Each key gets 4 h, which is past every limit the tests use.
            SERVER.addPlayedSeconds(user.getPi().isEmpty() ? user.getOpenId() : user.getPi(), 4 * 3600);
            // A one-element array lets the callback write a result. 0 means no answer yet, -1
            // means a pass, and any other value is the kick code.
            int[] answer = {0};
            AntiAddictionHeartReportClient.report(run.game, 60, new OnAntiAddictionHeartCallback() {
                @Override
                public void onKickOut(int code, String msg) {
                    answer[0] = code;
                }

                @Override
                public void onPass() {
                    answer[0] = -1;
                }
            });
            // The report is answered asynchronously; at most 200 settle rounds are run while no
            // answer has come.
            for (int i = 0; i < 200 && answer[0] == 0; i++) run.settle(20);
            // a sign the server refuses would come back as a pass
            assertEquals(1, answer[0]);
        }
        // The singleton outlives the test, so the saved user is cleared.
        UserHelper.getInstance().clearUser(run.game);
    }

    /**
     * Fields missing from the JSON keep Gson's defaults for User, so a partial object describes
     * only the flags under test.
     */
    private static void store(GameRun run, String userJson) {
        UserHelper.getInstance().saveUser(run.game, new Gson().fromJson(userJson, User.class));
    }

    private static String latestMsg() {
        // This reads the first message line of the most recent dialog; it fails if no dialog has
        // been shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_mts_msg_1)).getText().toString();
    }
}
