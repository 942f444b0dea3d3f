/*
 * Drives the SDK's account pages end to end in Robolectric against the test server from
 * GameRun.server(). Each test calls a MicaSDK entry point. open() then builds the
 * FoundationActivity from the intent the game was asked to start, the helpers type into the shown
 * fragment and click, and closed() checks that the page finished itself and tears it down. The
 * page field holds the current activity controller, and seen marks how far run.events has been
 * consumed, so await must be called in the order the events occur. Accounts that a test needs in
 * advance are made directly on the server through post(), without going through the UI.
 */
package com.velvibex.micasdk.ui;

import static com.velvibex.baselib.sdk.constant.MTSCallBackEventType.ACCOUNT_INFO_REFRESH;
import static com.velvibex.baselib.sdk.constant.MTSCallBackEventType.ACCOUNT_SWITCH_SUCCESS;
import static com.velvibex.baselib.sdk.constant.MTSCallBackEventType.GUEST_BIND_PHONE_SUCCESS;
import static com.velvibex.baselib.sdk.constant.MTSCallBackEventType.LOGIN_SUCCESS;
import static com.velvibex.baselib.sdk.constant.MTSCallBackEventType.LOGOUT;
import static com.velvibex.baselib.sdk.constant.MTSCallBackEventType.REGISTER_SUCCESS;
import static com.velvibex.baselib.sdk.constant.MTSCallBackEventType.SDK_CLOSED;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.util.ArrayMap;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelnera.neuralcloud.cn.GameRun;
import com.velvibex.baselib.base.app.BaseConfig;
import com.velvibex.baselib.sdk.constant.MTSCallBackEventType;
import com.velvibex.baselib.sdk.constant.MTSCallbackField;
import com.velvibex.baselib.utils.MD5U;
import com.velvibex.micasdk.R;
import com.velvibex.micasdk.config.SDKConfig;
import com.velvibex.micasdk.custom.notify.RealNameNoticeDialog;
import com.velvibex.micasdk.repository.bean.User;
import com.velvibex.micasdk.repository.sharedpf.ConfigsHelper;
import com.velvibex.micasdk.repository.sharedpf.UserHelper;
import com.velvibex.micasdk.sdk.InterfaceImpl;
import com.velvibex.micasdk.sdk.InterfaceImplHelper;
import com.velvibex.micasdk.sdk.MicaSDK;
import com.velvibex.micasdk.sdk.antiAddiction.AntiAddictionHeartReportPoll;
import com.velvibex.micasdk.ui.agreement.AgreementFrag;
import com.velvibex.micasdk.ui.announce.AnnounceFrag;
import com.velvibex.micasdk.ui.attention.AttentionGuestLoginLogoutPayLimitFrag;
import com.velvibex.micasdk.ui.auto.AutoLoginFrag;
import com.velvibex.micasdk.ui.guest.GuestRegisterSuccessFrag;
import com.velvibex.micasdk.ui.login.LoginFrag;
import com.velvibex.micasdk.ui.realname.RealNameFrag;
import com.velvibex.micasdk.ui.realname.RealNameHadOKFrag;
import com.velvibex.micasdk.ui.register.RegisterFrag;
import com.velvibex.micasdk.ui.resetpw.ForgetPwFrag;
import com.velvibex.micasdk.ui.resetpw.ResetPwFrag;
import com.velvibex.micasdk.ui.usercenter.UserCenterFrag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private static final String PW = "abc12345";
    private static final String NEW_PW = "xyz67890";
    private static final String ID_CARD = "110101199003071233";
    /**
     * The start value is random so that new phone numbers are unlikely to collide with accounts
     * left on the server by earlier runs. Every newPhone call takes the next one.
     */
    private static int next = new Random().nextInt(9_000_000);

    private GameRun run;
    private ActivityController<FoundationActivity> page;
    /**
     * This is the index in run.events just past the last event returned by await.
     */
    private int seen;

    @Before
    public void start() {
        run = new GameRun();
        // The test server must be reachable, otherwise init does not report INIT_SUCCESS.
        assertEquals(MTSCallBackEventType.INIT_SUCCESS, run.init(GameRun.server().baseUrl()));
        // as in a new game process (the singletons outlive a test): no player in memory, no switch under way
        UserHelper.getInstance().clearUser(run.game);
        InterfaceImpl.getInstance().clearAccountSwitchOperation();
    }

    @Test
    public void userAgreementDownloadsCheckedFileShowsItAndAgreeCloses() throws IOException {
        MicaSDK.getInstance().userAgreement();
        open();
        waitUntil(this::agreementShown);
        // The content shown is compared with this file, read relative to the working directory.
        String text = new String(Files.readAllBytes(new File("stubs/data/user_agreement.txt").toPath()), UTF_8);
        assertEquals(text, text(R.id.tv_mts_agreement_content));
        assertEquals(View.VISIBLE, view(R.id.fl_mts_title_close).getVisibility());
        click(R.id.btn_mts_agree);
        // Agreeing closes the page, clears the need to show the agreement, and leaves a local copy
        // whose check passes.
        await(SDK_CLOSED);
        closed();
        assertFalse(ConfigsHelper.getInstance().isNeedShowAgreement(run.game));
        assertTrue(InterfaceImplHelper.getInstance().isLocalAgreementFileValid(run.game));

        // a local copy that no longer matches its MD5 is downloaded again
        Files.write(new File(BaseConfig.getSdkFiles(run.game), SDKConfig.AGREEMENT_FILE_NAME).toPath(), "x".getBytes(UTF_8));
        MicaSDK.getInstance().userAgreement();
        open();
        waitUntil(this::agreementShown);
        assertEquals(text, text(R.id.tv_mts_agreement_content));
    }

    @Test
    public void loginRegistersBySmsCodeResetsPasswordThenAutoLogsIn() {
        toLoginPage();
        click(R.id.tv_mts_to_register);
        waitFor(RegisterFrag.class);
        String phone = newPhone();
        register(phone);
        waitFor(RealNameFrag.class);
        realName();
        // Completing real-name after registration is what ends the register flow with
        // REGISTER_SUCCESS, carrying the phone as the account.
        assertEquals(phone, await(REGISTER_SUCCESS).get(MTSCallbackField.ACCOUNT));
        closed();
        assertTrue(UserHelper.getInstance().getIsOnLoginState());
        // A successful registration logs in and starts the heartbeat poll.
        assertTrue(AntiAddictionHeartReportPoll.getInstance().isStart());

        MicaSDK.getInstance().login();
        open();
        waitFor(AutoLoginFrag.class);
        // Leaving auto-login opens the login page already holding the last account.
        click(R.id.tv_mts_auto_login_switch);
        waitFor(LoginFrag.class);
        assertEquals(phone, text(R.id.edt_mts_account));
        click(R.id.tv_mts_to_forget_pw);
        waitFor(ForgetPwFrag.class);
        click(R.id.btn_mts_reset_pw_by_phone);
        waitFor(ResetPwFrag.class);
        type(R.id.edt_mts_account, phone);
        type(R.id.edt_mts_verify_code, smsCode(phone));
        type(R.id.edt_mts_pw, NEW_PW);
        click(R.id.btn_mts_submit);
        waitFor(LoginFrag.class);
        // Logging in with NEW_PW proves the reset reached the server.
        accountLogin(phone, NEW_PW);
        String openId = await(LOGIN_SUCCESS).get(MTSCallbackField.OPEN_ID);
        closed();

        MicaSDK.getInstance().login();
        open();
        waitFor(AutoLoginFrag.class);
        // The third login needs no clicks: the auto-login page logs in the same open id by itself.
        assertEquals(openId, await(LOGIN_SUCCESS).get(MTSCallbackField.OPEN_ID));
        closed();
    }

    @Test
    public void realNameAuthVerifiesIdThenShowsItIsDone() {
        // A stored account without real name makes realNameAuth open the form rather than the done
        // page.
        UserHelper.getInstance().saveUser(run.game, account(false));
        MicaSDK.getInstance().realNameAuth();
        open();
        waitFor(RealNameFrag.class);
        realName();
        ArrayMap<MTSCallbackField, String> data = await(ACCOUNT_INFO_REFRESH);
        assertEquals("1", data.get(MTSCallbackField.IS_REAL_NAME));
        assertEquals("1", data.get(MTSCallbackField.IS_ADULT));
        closed();
        assertTrue(UserHelper.getInstance().getUser(run.game).isReal());

        // Once real-named, the same call opens the page that reports the check as done.
        MicaSDK.getInstance().realNameAuth();
        open();
        waitFor(RealNameHadOKFrag.class);
        click(R.id.btn_mts_back_to_game);
        await(SDK_CLOSED);
        closed();
    }

    @Test
    public void logoutShowsGuestNoticeFirstAndStopsHeartbeat() {
        guestLogin();
        assertTrue(AntiAddictionHeartReportPoll.getInstance().isStart());
        MicaSDK.getInstance().logout();
        FoundationActivity act = open();
        // For a guest, logout first shows a notice, and only the first button confirms it.
        waitFor(AttentionGuestLoginLogoutPayLimitFrag.class);
        assertEquals(act.getString(R.string.mts_guest_logout_attention), text(R.id.tv_mts_attention_detail));
        click(R.id.btn_mts_attention_double_01);
        await(LOGOUT);
        closed();
        assertFalse(AntiAddictionHeartReportPoll.getInstance().isStart());
        assertNull(UserHelper.getInstance().getUser(run.game));

        User player = account(true);
        MicaSDK.getInstance().login();
        open();
        waitFor(LoginFrag.class);
        accountLogin(player.getPhoneNum(), PW);
        String token = await(LOGIN_SUCCESS).get(MTSCallbackField.TOKEN);
        closed();
        // For a real account, logout shows no page and reports the token from the login.
        MicaSDK.getInstance().logout();
        assertEquals(token, await(LOGOUT).get(MTSCallbackField.TOKEN));
        assertNull(shadowOf(run.game).peekNextStartedActivity());
        assertFalse(UserHelper.getInstance().getIsOnLoginState());
        assertFalse(AntiAddictionHeartReportPoll.getInstance().isStart());
    }

    @Test
    public void userCenterBindsGuestPhoneChangesPasswordSwitchesAndLogsOut() {
        guestLogin();
        MicaSDK.getInstance().userCenter();
        FoundationActivity act = open();
        waitFor(UserCenterFrag.class);
        // A guest is shown with the guest label in place of an account.
        assertEquals(act.getString(R.string.mts_user_center_account, act.getString(R.string.mts_guest_account)), text(R.id.tv_mts_user_account));
        click(R.id.btn_mts_bind_phone);
        waitFor(RegisterFrag.class);
        String phone = newPhone();
        register(phone);
        waitFor(RealNameFrag.class);
        realName();
        waitFor(GuestRegisterSuccessFrag.class);
        click(R.id.btn_mts_back_to_game);
        ArrayMap<MTSCallbackField, String> data = await(GUEST_BIND_PHONE_SUCCESS);
        assertEquals(phone, data.get(MTSCallbackField.ACCOUNT));
        // After binding, the account is no longer a guest and its phone becomes the account.
        assertEquals("0", data.get(MTSCallbackField.IS_GUEST));
        closed();

        MicaSDK.getInstance().userCenter();
        act = open();
        waitFor(UserCenterFrag.class);
        assertEquals(act.getString(R.string.mts_user_center_account, phone), text(R.id.tv_mts_user_account));
        click(R.id.btn_mts_change_pw);
        waitFor(ResetPwFrag.class);
        assertEquals(phone, text(R.id.edt_mts_account));
        type(R.id.edt_mts_verify_code, smsCode(phone));
        type(R.id.edt_mts_pw, NEW_PW);
        click(R.id.btn_mts_submit);
        waitFor(UserCenterFrag.class);
        // The stored MD5 password follows the change.
        assertEquals(MD5U.encrypt(NEW_PW), UserHelper.getInstance().getUser(act).getMd5Pw());
        // post asserts code 0, so this checks that the old token still auto-logs in after the
        // change.
        post("account/auto_login", UserHelper.getInstance().getToken(act)); // the player stays logged in
        click(R.id.btn_mts_switch_account);
        waitFor(LoginFrag.class);
        // Backing out of switch-account returns to the user center, so the logout button can be
        // reached.
        act.onBackPressed();
        waitFor(UserCenterFrag.class);
        click(R.id.btn_mts_logout);
        await(LOGOUT);
        closed();

        // an email account's change keeps its session: the page opens again with the account
        String email = "adult@example.com";
        MicaSDK.getInstance().login();
        open();
        waitFor(LoginFrag.class);
        accountLogin(email, "demo1234");
        await(LOGIN_SUCCESS);
        closed();
        MicaSDK.getInstance().userCenter();
        open();
        waitFor(UserCenterFrag.class);
        click(R.id.btn_mts_change_pw);
        waitFor(ResetPwFrag.class);
        // For this account only the new password is typed; no SMS code is asked for.
        type(R.id.edt_mts_pw, NEW_PW);
        click(R.id.btn_mts_submit);
        waitFor(UserCenterFrag.class);
        click(R.id.fl_mts_title_close);
        closed();
        MicaSDK.getInstance().userCenter();
        act = open();
        waitFor(UserCenterFrag.class);
        assertEquals(act.getString(R.string.mts_user_center_account, email), text(R.id.tv_mts_user_account));
        // Again checks that the session outlived the password change.
        post("account/auto_login", UserHelper.getInstance().getToken(act));
    }

    @Test
    public void accountSwitchPutsEarlierUserBackOnBackThenSwitches() {
        User before = account(true);
        User other = account(false);
        toLoginPage();
        accountLogin(before.getPhoneNum(), PW);
        await(LOGIN_SUCCESS);
        closed();

        MicaSDK.getInstance().accountSwitch();
        FoundationActivity act = open();
        waitFor(LoginFrag.class);
        accountLogin(other.getPhoneNum(), PW);
        // The other account is not real-named, so login stops at the real-name page before the
        // switch completes.
        waitFor(RealNameFrag.class);
        act.onBackPressed();
        waitFor(LoginFrag.class);
        // Going back from that page keeps the earlier player as the stored user.
        assertEquals(before.getPhoneNum(), UserHelper.getInstance().getUser(act).getPhoneNum());
        accountLogin(other.getPhoneNum(), PW);
        waitFor(RealNameFrag.class);
        realName();
        assertEquals(other.getPhoneNum(), await(ACCOUNT_SWITCH_SUCCESS).get(MTSCallbackField.ACCOUNT));
        closed();
        assertEquals(other.getPhoneNum(), UserHelper.getInstance().getUser(run.game).getPhoneNum());
        // The switch flag is cleared once the switch succeeds.
        assertFalse(InterfaceImpl.getInstance().isAccountSwitchOperation());
    }

    /***************************** the player's steps *****************************/

    private void toLoginPage() {
        MicaSDK.getInstance().login();
        open();
        waitUntil(this::agreementShown);
        // On first run the agreement cannot be dismissed without agreeing; opened from
        // userAgreement the close button is visible.
        assertEquals(View.GONE, view(R.id.fl_mts_title_close).getVisibility());
        click(R.id.btn_mts_agree);
        waitFor(AnnounceFrag.class);
        // The announcement shown is the one held in the saved configs.
        assertEquals(ConfigsHelper.getInstance().getAnnounce(), text(R.id.tv_mts_announce_content));
        click(R.id.btn_mts_announce_read);
        waitFor(LoginFrag.class);
    }

    private void guestLogin() {
        toLoginPage();
        click(R.id.tv_mts_to_guest_in);
        waitFor(AttentionGuestLoginLogoutPayLimitFrag.class);
        click(R.id.btn_mts_attention_double_01);
        // Guest login is confirmed on the notice page and reported with IS_GUEST "1".
        assertEquals("1", await(LOGIN_SUCCESS).get(MTSCallbackField.IS_GUEST));
        closed();
    }

    private void accountLogin(String account, String pw) {
        type(R.id.edt_mts_account, account);
        type(R.id.edt_mts_pw, pw);
        click(R.id.btn_mts_login);
    }

    private void register(String phone) {
        type(R.id.edt_mts_account, phone);
        type(R.id.edt_mts_verify_code, smsCode(phone));
        type(R.id.edt_mts_pw, PW);
        click(R.id.btn_mts_register_and_login);
    }

    /** Asks the page for an SMS code and reads the one the server sent. */
    private String smsCode(String phone) {
        // The previous code is kept so that a code sent earlier is not mistaken for the new one.
        // The wait ends only when the server holds a different, non-null code.
        String old = GameRun.server().lastSmsCode(phone);
        click(R.id.btn_mts_get_verify_code);
        waitUntil(() -> GameRun.server().lastSmsCode(phone) != null && !GameRun.server().lastSmsCode(phone).equals(old));
        return GameRun.server().lastSmsCode(phone);
    }

    private void realName() {
        type(R.id.edt_mts_real_name, "李四");
        type(R.id.edt_mts_id_card, ID_CARD);
        click(R.id.btn_mts_make_sure);
        // Submitting raises a RealNameNoticeDialog, and its confirm button finishes the flow.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof RealNameNoticeDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_mts_dialog_sure).performClick();
    }

    private boolean agreementShown() {
        // The fragment type alone is not enough: the wait also needs the agree button to carry the
        // agree string.
        return shown() instanceof AgreementFrag
                && text(R.id.btn_mts_agree).equals(page.get().getString(R.string.mts_agreement_agree));
    }

    /***************************** pages, clock and server *****************************/

    private static String newPhone() {
        // The number is 1392 followed by next zero-padded to seven digits, for example next = 42
        // gives 13920000042. Values below 9,000,000 stay within seven digits.
        return String.format("1392%07d", next++);
    }

    /** A phone account made on the server (real-named when asked), as the SDK keeps it. */
    private static User account(boolean real) {
        // Registration first asks for an SMS code, then registers using the code the server
        // recorded.
        String phone = newPhone();
        String md5Pw = MD5U.encrypt(PW);
        post("sms/phone_register", null, "phone_number", phone);
        JsonObject data = post("phone/register", null, "phone_number", phone, "passwd", md5Pw,
                "verify_code", GameRun.server().lastSmsCode(phone));
        // When real-name is asked for, the user is built from the realname answer rather than the
        // register answer.
        if (real) {
            data = post("account/realname", null, "account", phone, "passwd", md5Pw, "id_type", "1",
                    "name", "李四", "id_cards", ID_CARD);
        }
        User user = new Gson().fromJson(data, User.class);
        // Phone and MD5 password are set so the object matches what the SDK stores after login.
        user.setPhoneNum(phone);
        user.setMd5Pw(md5Pw);
        return user;
    }

    private static JsonObject post(String path, String token, String... keyValues) {
        JsonObject body = new JsonObject();
        // Arguments are taken as key and value pairs in order, so an odd count throws on the last
        // key.
        for (int i = 0; i < keyValues.length; i += 2) body.addProperty(keyValues[i], keyValues[i + 1]);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(GameRun.server().baseUrl() + "account/" + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            // The Authorization header is sent only when a token is given.
            if (token != null) c.setRequestProperty("Authorization", token);
            c.getOutputStream().write(body.toString().getBytes(UTF_8));
            JsonObject answer = JsonParser.parseString(new String(c.getInputStream().readAllBytes(), UTF_8)).getAsJsonObject();
            // Any answer code other than 0 fails the test, with the whole answer as the message.
            assertEquals(answer.toString(), 0, answer.get("code").getAsInt());
            return answer.getAsJsonObject("data");
        } catch (IOException e) {
            // I/O failures are rethrown as assertion failures so the test fails rather than
            // erroring.
            throw new AssertionError(e);
        }
    }

    /** Starts the SDK page the game was asked to open, as Android would. */
    private FoundationActivity open() {
        // The game only records the intent to start a page. This waits for it, then takes it, so
        // it is not seen again, and runs the activity through setup.
        waitUntil(() -> shadowOf(run.game).peekNextStartedActivity() != null);
        page = Robolectric.buildActivity(FoundationActivity.class, shadowOf(run.game).getNextStartedActivity()).setup();
        return page.get();
    }

    /** The page has finished itself; Android destroys it. */
    private void closed() {
        // The page must have finished by itself; only then is its lifecycle run down to destroy.
        assertTrue(page.get().isFinishing());
        page.pause().stop().destroy();
    }

    private Fragment shown() {
        // This is the fragment currently on top of the page's fragment stack.
        return page.get().fragBackTool.getCurrentShowFragment();
    }

    private void waitFor(Class<? extends Fragment> type) {
        // Waiting for the view as well ensures that view and text lookups have something to
        // search.
        waitUntil(() -> type.isInstance(shown()) && shown().getView() != null);
    }

    private <T extends View> T view(int id) {
        // requireView throws if the shown fragment has no view.
        return shown().requireView().findViewById(id);
    }

    private String text(int id) {
        return this.<TextView>view(id).getText().toString();
    }

    private void type(int id, String text) {
        this.<TextView>view(id).setText(text);
    }

    /** A tap, past OnceClickListener's 500 ms guard. */
    private void click(int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // performClick returns true only when the view has a click listener, so a missing handler
        // fails here.
        assertTrue(view(id).performClick());
    }

    private ArrayMap<MTSCallbackField, String> await(MTSCallBackEventType type) {
        // Only events after seen are searched, so the same event type can be awaited again later.
        waitUntil(() -> run.events.subList(seen, run.events.size()).contains(type));
        // The first match after seen is taken, and seen moves just past it. For example, with seen
        // = 2 and events [A, B, C, LOGIN, D], the sublist index is 1, so seen becomes 4.
        seen += run.events.subList(seen, run.events.size()).indexOf(type) + 1;
        // run.data is read at the event's own index, so it is expected to run parallel to
        // run.events.
        return run.data.get(seen - 1);
    }

    /** Runs the main looper, its clock ten times faster than real time, until done (the server answers in real time). */
    private void waitUntil(BooleanSupplier done) {
        // A real-time limit of 15 s bounds every wait.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round moves the looper clock 100 ms and then sleeps 10 ms of real time, which
            // gives the server time to answer between rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
