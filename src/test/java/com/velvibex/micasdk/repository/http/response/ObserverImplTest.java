/*
 * Checks how ObserverImpl answers server responses on a login page started in a GameRun: which
 * dialog each error code shows, and when the subclass hooks fire. Each answer is parsed with Gson
 * into a Response<User> and passed to a fresh observer through onNext. The hooks append to
 * outcomes, which the test empties as it goes. Dialogs are read as Robolectric's latest dialog,
 * and the main looper's clock is moved on so that delayed failure callbacks run once their
 * dialog's time has passed.
 */
package com.velvibex.micasdk.repository.http.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelnera.neuralcloud.cn.GameRun;
import com.velvibex.baselib.sdk.constant.MTSCallBackEventType;
import com.velvibex.baselib.sdk.constant.MTSCallbackField;
import com.velvibex.micasdk.R;
import com.velvibex.micasdk.custom.notify.OneBtnNoticeSmallBtnDialog;
import com.velvibex.micasdk.repository.bean.User;
import com.velvibex.micasdk.repository.sharedpf.UserHelper;
import com.velvibex.micasdk.ui.FoundationActivity;
import com.velvibex.micasdk.ui.FragPageEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ObserverImplTest {

    /**
     * One entry per hook call: "success", "fail <code>" or "error <message>"; remove(0) takes each
     * one, so isEmpty shows that nothing else has fired.
     */
    private final List<String> outcomes = new ArrayList<>();
    /**
     * The activity every observer is given; the error dialogs show on it.
     */
    private FoundationActivity page;

    @Test
    public void errorCodesShowTheirDialogsBeforeTheFailure() {
        GameRun run = new GameRun();
        run.init(GameRun.server().baseUrl());
        FoundationActivity.startShow(run.game, FragPageEnum.LOGIN);
        page = GameRun.startNext(run.game, FoundationActivity.class);

        answer("{\"code\":0,\"msg\":\"ok\",\"data\":{}}");
        // Code 0 reaches onResSuccess at once, with no dialog to wait for.
        assertEquals("success", outcomes.remove(0));
        // a plain error: its message (with the server's \n made a line break), then the failure
        answer("{\"code\":20002,\"msg\":\"账号或密码错误\\\\n请重试\",\"data\":null}");
        // The Java literal becomes a backslash and an n in the JSON text, and the dialog shows a
        // real line break in their place.
        assertEquals("账号或密码错误\n请重试", shown(R.id.tv_mts_msg_1));
        assertTrue(outcomes.isEmpty());
        // The failure hook runs only once the 3000 ms message time has passed.
        advance(3000);
        assertEquals("fail 20002", outcomes.remove(0));

        // A time in seconds; it is multiplied by 1000 below to make the Date the notice formats.
        long until = 1893456000L;
        answer("{\"code\":31004,\"msg\":\"账号已被封禁\",\"data\":{\"unfreeze_time\":" + until + "}}");
        String date = new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.CHINA).format(new Date(until * 1000));
        // With unfreeze_time in data, the dialog shows the unfreeze notice with the formatted time
        // instead of the server's msg, and the failure waits 6000 ms.
        assertEquals(page.getString(R.string.mts_unfreeze_notice, date), shown(R.id.tv_mts_msg_1));
        advance(6000);
        assertEquals("fail 31004", outcomes.remove(0));
        // With no data, the same code falls back to the server's msg and the usual 3000 ms.
        answer("{\"code\":31004,\"msg\":\"账号已被封禁\",\"data\":null}");
        assertEquals("账号已被封禁", shown(R.id.tv_mts_msg_1));
        advance(3000);
        assertEquals("fail 31004", outcomes.remove(0));

        // These two codes show a one-button notice that does not time out: no failure after 10000
        // ms, and one only once the button is clicked.
        for (int code : new int[]{ResponseCode.USER_NO_TEST_QUALIFICATION, ResponseCode.LOGIN_GAME_SERVER_IS_CLOSE}) {
            answer("{\"code\":" + code + ",\"msg\":\"暂停服务\",\"data\":null}");
            assertEquals("暂停服务", shown(R.id.tv_mts_dialog_content));
            advance(10000);
            assertTrue(outcomes.isEmpty());
            ((OneBtnNoticeSmallBtnDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btn_mts_dialog_btn).performClick();
            assertEquals("fail " + code, outcomes.remove(0));
        }

        // A transport error shows the service error text and reaches onReqError with the
        // exception's message after 4000 ms.
        observer().onError(new IOException("refused"));
        assertEquals(page.getString(R.string.mts_service_error), shown(R.id.tv_mts_msg_1));
        advance(4000);
        assertEquals("error refused", outcomes.remove(0));

        // token invalid: the player is logged out, the request gets no failure of its own
        User user = new User();
        user.setToken("stale");
        // Saves a user holding the "stale" token, which the LOGOUT event carries below.
        UserHelper.getInstance().saveUser(page, user);
        answer("{\"code\":10004,\"msg\":\"登录信息已失效\",\"data\":null}");
        assertEquals(page.getString(R.string.mts_token_invalid), shown(R.id.tv_mts_msg_1));
        advance(4000);
        // The game gets LOGOUT with the old token, the saved user is removed and the page
        // finishes, while onResFail is not called.
        assertEquals(MTSCallBackEventType.LOGOUT, run.events.get(run.events.size() - 1));
        assertEquals("stale", run.data.get(run.data.size() - 1).get(MTSCallbackField.TOKEN));
        assertNull(UserHelper.getInstance().getUser(page));
        assertTrue(page.isFinishing());
        assertTrue(outcomes.isEmpty());
    }

    /**
     * Builds a new observer for every answer; the false argument is passed the same way each time.
     */
    private ObserverImpl<Response<User>> observer() {
        return new ObserverImpl<Response<User>>(page, false) {
            @Override
            protected void onReqError(Throwable e) {
                outcomes.add("error " + e.getMessage());
            }

            @Override
            protected void onResFail(Response<User> response) {
                outcomes.add("fail " + response.getCode());
            }

            @Override
            protected void onResSuccess(Response<User> response) {
                outcomes.add("success");
            }
        };
    }

    /**
     * The TypeToken keeps the generic type, so data is parsed as a User and not left as a map.
     */
    private void answer(String json) {
        observer().onNext(new Gson().fromJson(json, new TypeToken<Response<User>>() {
        }.getType()));
    }

    /**
     * Fails unless the latest dialog is still showing, then reads the text of the given view.
     */
    private static String shown(int textId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(textId)).getText().toString();
    }

    /**
     * idleFor runs every main looper task that falls due within the given time.
     */
    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
