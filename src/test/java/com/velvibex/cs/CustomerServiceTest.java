/*
 * Drives the customer-service robot page end to end with helpers from PayTest. The first test
 * reaches it from the user center against the shared stub SERVER and follows the question list,
 * one answer and the my-problem view. The second starts CSLib directly against a one-off
 * HttpServer whose answers are chosen by request path. It checks the prologue's order and
 * numbering and how failures are shown. Each test waits with until for a condition before
 * asserting on page state.
 */
package com.velvibex.cs;

import static com.velvibex.micasdk.ui.pay.PayTest.SERVER;
import static com.velvibex.micasdk.ui.pay.PayTest.advance;
import static com.velvibex.micasdk.ui.pay.PayTest.answering;
import static com.velvibex.micasdk.ui.pay.PayTest.login;
import static com.velvibex.micasdk.ui.pay.PayTest.newAccount;
import static com.velvibex.micasdk.ui.pay.PayTest.page;
import static com.velvibex.micasdk.ui.pay.PayTest.text;
import static com.velvibex.micasdk.ui.pay.PayTest.until;
import static com.velvibex.micasdk.ui.pay.PayTest.url;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnera.neuralcloud.cn.GameRun;
import com.sun.net.httpserver.HttpServer;
import com.velvibex.cs.sdk.CSLib;
import com.velvibex.cs.ui.robot.RobotActivity;
import com.velvibex.micasdk.repository.sharedpf.UserHelper;
import com.velvibex.micasdk.sdk.MicaSDK;
import com.velvibex.micasdk.ui.FoundationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomerServiceTest {

    @Test
    public void robotPageFromUserCenter() throws Exception {
        GameRun run = new GameRun();
        run.init(SERVER.baseUrl());
        login(run, newAccount(30));
        MicaSDK.getInstance().userCenter();
        FoundationActivity center = page(run);
        center.findViewById(com.velvibex.micasdk.R.id.btn_mts_customer_service).performClick();
        // The customer-service button launches RobotActivity through CSLib, and startNext builds
        // it as Android would.
        RobotActivity robot = GameRun.startNext(center, RobotActivity.class);
        ViewGroup issues = robot.findViewById(R.id.ll_mts_cs_issues);
        until(run, () -> issues.getChildCount() > 0);
        // Headings carry no number, and the questions in each section are numbered from 1.
        assertEquals(List.of("账号问题", "1. 忘记密码怎么办？", "2. 如何绑定手机号？", "3. 为什么需要实名认证？",
                "充值问题", "1. 充值后没有到账怎么办？", "2. 未成年人充值有什么限制？"), texts(issues));

        // Index 2 is the second account question, so its FAQ opens.
        issues.getChildAt(2).performClick();
        until(run, () -> robot.findViewById(R.id.ll_mts_cs_faq).isShown());
        assertEquals("问：如何绑定手机号？", text(robot, R.id.tv_mts_cs_faq_title));
        assertEquals("游客登录后，在用户中心点击“绑定手机”，设置密码后即可完成绑定，游戏进度不会丢失。", text(robot, R.id.tv_mts_cs_faq_answer));

        robot.findViewById(R.id.btn_mts_cs_my_problem).performClick();
        until(run, () -> robot.findViewById(R.id.tv_mts_cs_problem).isShown());
        assertEquals("您暂时没有提交过问题", text(robot, R.id.tv_mts_cs_problem));
        // The problem is filed on the server for the logged-in user's openId only after the page
        // first showed none, so the page must query again to show it.
        long id = SERVER.addProblem(UserHelper.getInstance().getUser(run.game).getOpenId(), "充值后没有到账");
        SERVER.updateProblem(id, 1, "已为您补发");
        advance(600);
        robot.findViewById(R.id.btn_mts_cs_my_problem).performClick();
        until(run, () -> text(robot, R.id.tv_mts_cs_problem).startsWith("我的问题"));
        assertEquals("我的问题：充值后没有到账\n状态：客服已回复\n客服回复：已为您补发", text(robot, R.id.tv_mts_cs_problem));
    }

    @Test
    public void prologueSortedAndNumberedAndFailuresShown() throws Exception {
        GameRun run = new GameRun();
        // Answers by the end of the path: a prologue list out of order, code 10004 with its
        // message for problem/query, an empty configs body, and null for every other path.
        HttpServer http = answering(path -> path.endsWith("robot/prologue") ? "{\"code\":0,\"msg\":\"ok\",\"data\":{\"content\":["
                + "{\"id\":6,\"title\":\"C\",\"type_id\":\"2\",\"sort\":30},{\"id\":2,\"title\":\"账号\",\"type_id\":\"0\",\"sort\":10},"
                + "{\"id\":4,\"title\":\"B\",\"type_id\":\"1\",\"sort\":22},{\"id\":1,\"title\":\"开场\",\"type_id\":\"1\",\"sort\":1},"
                + "{\"id\":5,\"title\":\"充值\",\"type_id\":\"0\",\"sort\":25},{\"id\":3,\"title\":\"A\",\"type_id\":\"1\",\"sort\":20}]}}"
                : path.endsWith("problem/query") ? "{\"code\":10004,\"msg\":\"登录信息已失效，请重新登录\"}"
                : path.endsWith("configs") ? "{\"code\":0,\"msg\":\"ok\",\"data\":{}}" : null);
        try {
            CSLib.start(run.game, url(http), "token");
            RobotActivity robot = GameRun.startNext(run.game, RobotActivity.class);
            ViewGroup issues = robot.findViewById(R.id.ll_mts_cs_issues);
            // Sorted by sort (1, 10, 20, 22, 25, 30). 开场 gets 1 before any heading, A and B get 1
            // and 2 under 账号, and C gets 1 under 充值.
            until(run, () -> issues.getChildCount() > 0);
            // by sort; a heading (type_id "0") restarts the numbering
            assertEquals(List.of("1. 开场", "账号", "1. A", "2. B", "充值", "1. C"), texts(issues));

            // Child 2 is "1. A". The stub gives null for its path, and the page ends in its own
            // generic error text.
            issues.getChildAt(2).performClick();
            until(run, () -> latestMsg() != null);
            assertEquals("客服服务异常，请稍后再试", latestMsg());
            robot.findViewById(R.id.btn_mts_cs_my_problem).performClick();
            // The server's error message is shown as sent, not replaced by the generic text.
            until(run, () -> "登录信息已失效，请重新登录".equals(latestMsg()));
        } finally {
            // Stops the one-off server even when an assert fails.
            http.stop(0);
        }
    }

    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        // Every child must be a TextView; anything else makes the cast fail.
        for (int i = 0; i < group.getChildCount(); i++) texts.add(((TextView) group.getChildAt(i)).getText().toString());
        return texts;
    }

    // the cs message dialog holds a lone TextView
    private static String latestMsg() {
        // Returns null when no dialog was shown or its content does not start with a TextView, so
        // until keeps waiting.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup content = dialog == null ? null : dialog.findViewById(android.R.id.content);
        return content != null && content.getChildAt(0) instanceof TextView
                ? ((TextView) content.getChildAt(0)).getText().toString() : null;
    }
}
