/*
 * Holds the SDK's shared state: the game activity that most calls act on, a copy of the init
 * params read by ThirdStatsU, the game's callback, and flags for init, account switch and guest
 * bind. Each public call either opens a FoundationActivity page or forwards to InterfaceImplHelper
 * with the game activity. Events reach the game through sdkCallback, which first updates the login
 * state and the anti-addiction heartbeat, so SDK code reports through getSdkCallback. init must
 * run first, because the other calls depend on the activity and the params it stores.
 */
package com.velvibex.micasdk.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.ArrayMap;

import com.velvibex.baselib.sdk.MTSCallback;
import com.velvibex.baselib.sdk.constant.MTSCallBackEventType;
import com.velvibex.baselib.sdk.constant.MTSCallbackField;
import com.velvibex.baselib.sdk.constant.MTSInitParamKey;
import com.velvibex.baselib.sdk.constant.MTSPayParamKey;
import com.velvibex.baselib.utils.LogU;
import com.velvibex.baselib.utils.StatusBarNavigationBarU;
import com.velvibex.baselib.utils.StringU;
import com.velvibex.micasdk.R;
import com.velvibex.micasdk.repository.bean.User;
import com.velvibex.micasdk.repository.http.ApiClientAccount;
import com.velvibex.micasdk.repository.http.ApiClientConfig;
import com.velvibex.micasdk.repository.http.ApiClientOther;
import com.velvibex.micasdk.repository.http.ApiClientPay;
import com.velvibex.micasdk.repository.http.ApiClientVersion;
import com.velvibex.micasdk.repository.sharedpf.ConfigsHelper;
import com.velvibex.micasdk.repository.sharedpf.UserHelper;
import com.velvibex.micasdk.sdk.antiAddiction.AntiAddictionHeartReportPoll;
import com.velvibex.micasdk.sdk.antiAddiction.OnAntiAddictionHeartCallback;
import com.velvibex.micasdk.sdk.thirdstats.ThirdStatsU;
import com.velvibex.micasdk.sdk.utils.CallbackDataCreateU;
import com.velvibex.micasdk.ui.FoundationActivity;
import com.velvibex.micasdk.ui.FragPageEnum;

import java.util.HashMap;
import java.util.Map;

/**
 * What MicaSDK does: keeps the game activity, the init params and the game's callback, and runs
 * every API call through InterfaceImplHelper and the FoundationActivity pages.
 */
public class InterfaceImpl {

    /**
     * Set by init and by onCreate; the calls that take no context act on this activity.
     */
    private Activity gameActivity;
    /**
     * init replaces this with a copy, and resetBaseUrls edits it in place; getInitParams hands out
     * this live map.
     */
    private ArrayMap<MTSInitParamKey, String> initParams = new ArrayMap<>();
    private MTSCallback gameCallback;
    /**
     * Set through setInitSuccess and reset by every init; login checks it before opening any page.
     */
    private boolean isInitSuccess = false;

    // account switch: the user from before the switch, put back when the switch fails
    private boolean isAccountSwitchOperation = false;
    private User beforeAccountSwitchUser;
    /**
     * This is the guest-bind counterpart; it is only set, read and cleared through its three
     * accessors.
     */
    private User beforeGuestBindUser;

    /**
     * Every event passes here on its way to the game: the login state, the heartbeat and the stats
     * reports follow the login and logout events.
     */
    private final MTSCallback sdkCallback = new MTSCallback() {
        @Override
        public void onBack(MTSCallBackEventType eventType, ArrayMap<MTSCallbackField, String> data) {
            // The SDK's own bookkeeping runs before the game is told, so the login state is
            // already updated when the game's callback runs.
            switch (eventType) {
                case LOGIN_SUCCESS:
                case ACCOUNT_SWITCH_SUCCESS:
                    // onLoggedIn sets the login flag and starts the heartbeat; a successful
                    // account switch counts as a new login.
                    onLoggedIn();
                    ThirdStatsU.login(gameActivity, data.get(MTSCallbackField.OPEN_ID));
                    break;
                case REGISTER_SUCCESS:
                    onLoggedIn();
                    ThirdStatsU.register(gameActivity, data.get(MTSCallbackField.OPEN_ID));
                    break;
                case LOGOUT:
                case ANTI_ADDICTION_OUT:
                    // Both ways out clear the login flag and stop the heartbeat; all other events
                    // just pass through to the game.
                    UserHelper.getInstance().setIsOnLoginState(false);
                    AntiAddictionHeartReportPoll.getInstance().stop(gameActivity);
                    break;
            }
            // gameCallback is null before init, so events are then dropped after the bookkeeping.
            if (gameCallback != null) gameCallback.onBack(eventType, data);
        }
    };

    // a kick-out shows the server's message, then puts the player out
    private final OnAntiAddictionHeartCallback heartCallback = new OnAntiAddictionHeartCallback() {
        @Override
        public void onKickOut(int code, String msg) {
            // Shows the server's message; once that dialog is cancelled, antiAddictionOut clears
            // the user and sends ANTI_ADDICTION_OUT.
            InterfaceImplHelper.getInstance().newMsgDialog(gameActivity).setDurationMillis(4000)
                    .show(msg)
                    .setOnCancelListener(dialog -> antiAddictionOut(gameActivity));
        }

        @Override
        public void onPass() {
        }
    };

    private InterfaceImpl() {
    }

    /**
     * This is the holder idiom: the JVM builds the instance when it first loads the holder class,
     * which happens on the first getInstance call.
     */
    private static class SingleHolder {
        private static final InterfaceImpl INSTANCE = new InterfaceImpl();
    }

    public static InterfaceImpl getInstance() {
        return SingleHolder.INSTANCE;
    }

    /***************************** init *****************************/

    public void appAttachBaseContext(Context context) {
    }

    public void appOnCreate(Context context) {
    }

    public void init(Activity activity, ArrayMap<MTSInitParamKey, String> params, MTSCallback callback) {
        gameActivity = activity;
        // Copies the params, so later changes the game makes to its own map do not reach the SDK.
        initParams = new ArrayMap<>(params);
        gameCallback = callback;
        isInitSuccess = false; // a new init answers the game again

        // the clients may exist already, built on the earlier params
        ApiClientAccount.getInstance().reInit();
        ApiClientOther.getInstance().reInit();
        ApiClientPay.getInstance().reInit();
        ApiClientConfig.getInstance().reInit();
        ApiClientVersion.getInstance().reInit();

        // Stats init reads the stats URL from the params stored just above, so it must come after
        // the copy.
        ThirdStatsU.init(activity);
        // The rest of init is handed to InterfaceImplHelper with both flags false; login uses the
        // same entry point with isRetry set to true.
        InterfaceImplHelper.getInstance().getConfigsDoSDKInit(activity, false, false);
    }

    public void getConfigsDoSDKInit(boolean isRetry, boolean isSDKConfigsMustCanCover) {
        InterfaceImplHelper.getInstance().getConfigsDoSDKInit(gameActivity, isRetry, isSDKConfigsMustCanCover);
    }

    public boolean isInitSuccess() {
        return isInitSuccess;
    }

    public void setInitSuccess(boolean initSuccess) {
        isInitSuccess = initSuccess;
    }

    /**
     * Returns the live map and not a copy, so ThirdStatsU sees current values, including those
     * written by resetBaseUrls.
     */
    public Map<MTSInitParamKey, String> getInitParams() {
        return initParams;
    }

    public MTSCallback getSdkCallback() {
        return sdkCallback;
    }

    /**
     * The audit server's URLs: login for the account server, register for the other server, pay
     * for the pay server.
     */
    public void resetBaseUrls(String loginUrl, String registerUrl, String payUrl) {
        initParams.put(MTSInitParamKey.SDK_ACCOUNT_BASE_URL, loginUrl);
        initParams.put(MTSInitParamKey.SDK_OTHER_BASE_URL, registerUrl);
        initParams.put(MTSInitParamKey.SDK_PAY_BASE_URL, payUrl);
        // Only the three clients whose URLs changed are rebuilt; the config and version clients
        // keep their own URLs.
        ApiClientAccount.getInstance().reInit();
        ApiClientOther.getInstance().reInit();
        ApiClientPay.getInstance().reInit();
    }

    /***************************** account *****************************/

    public void userAgreement() {
        FoundationActivity.startShow(gameActivity, FragPageEnum.AGREEMENT_SINGLE);
    }

    public void login() {
        // before init has succeeded, init again instead
        if (!isInitSuccess) {
            // This is a retry, and InterfaceImplHelper decides whether the fetched configs may
            // overwrite the saved ones.
            getConfigsDoSDKInit(true, InterfaceImplHelper.getInstance().isMSDKConfigsMustCanCover());
            return;
        }
        toLoginPage(gameActivity);
    }

    /**
     * The agreement when due, else the announce when due, else auto-login for a saved user with a
     * token, else the login page.
     */
    public void toLoginPage(Context context) {
        if (ConfigsHelper.getInstance().isNeedShowAgreement(context)) {
            FoundationActivity.startShow(context, FragPageEnum.AGREEMENT);
            return;
        }
        // The cast requires the context to be an Activity. The decision arrives through a
        // callback, so the page may open later.
        InterfaceImplHelper.getInstance().checkNewAnnounceIsNeedShow((Activity) context, isNeedShowAnnounce -> {
            if (isNeedShowAnnounce) {
                FoundationActivity.startShow(context, FragPageEnum.ANNOUNCE);
                return;
            }
            User user = UserHelper.getInstance().getUser(context);
            // A saved user with an empty token goes to the login page, not to auto-login.
            boolean hasToken = user != null && StringU.isNotNullOrEmpty(user.getToken());
            FoundationActivity.startShow(context, hasToken ? FragPageEnum.AUTO_LOGIN : FragPageEnum.LOGIN);
        });
    }

    public void realNameAuth() {
        FoundationActivity.startShow(gameActivity, FragPageEnum.REAL_NAME);
    }

    public void userCenter() {
        FoundationActivity.startShow(gameActivity, FragPageEnum.USER_CENTER);
    }

    public void logout() {
        logout(gameActivity);
    }

    public void logout(Context context) {
        User user = UserHelper.getInstance().getUser(context);
        // Guests see a warning page instead of being logged out at once; any other user, or no
        // saved user, is logged out directly.
        if (user != null && user.isGuest()) {
            FoundationActivity.startShow(context, FragPageEnum.GUEST_LOGOUT_ATTENTION);
        } else {
            normalLogout((Activity) context);
        }
    }

    public void normalLogout(Activity activity) {
        // The token is read before the user is cleared, so the LOGOUT event carries the token that
        // is being logged out.
        normalLogout(activity, UserHelper.getInstance().getToken(activity));
    }

    /**
     * The stored user cleared, LOGOUT (with the token that logged out) to the game, the SDK page
     * closed.
     */
    public void normalLogout(Activity activity, String token) {
        UserHelper.getInstance().clearUser(activity);
        ArrayMap<MTSCallbackField, String> data = CallbackDataCreateU.emptyData();
        data.put(MTSCallbackField.TOKEN, token);
        // Reporting through sdkCallback clears the login flag and stops the heartbeat before the
        // game hears LOGOUT.
        sdkCallback.onBack(MTSCallBackEventType.LOGOUT, data);
        // The activity is closed only when the logout started from an SDK page.
        if (activity instanceof FoundationActivity) ((FoundationActivity) activity).finishActNormal();
    }

    /**
     * Anti-addiction puts the player out: as a logout, with its own event.
     */
    public void antiAddictionOut(Activity activity) {
        // Unlike normalLogout, this sends no token with the event.
        UserHelper.getInstance().clearUser(activity);
        sdkCallback.onBack(MTSCallBackEventType.ANTI_ADDICTION_OUT, CallbackDataCreateU.emptyData());
        if (activity instanceof FoundationActivity) ((FoundationActivity) activity).finishActNormal();
    }

    public void accountSwitch() {
        accountSwitch(gameActivity);
    }

    public void accountSwitch(Context context) {
        // The flag and the current user are stored before the login page opens. The login flow
        // reads them back through isAccountSwitchOperation and saveBeforeAccountSwitchUserInSP.
        isAccountSwitchOperation = true;
        beforeAccountSwitchUser = UserHelper.getInstance().getUser(context);
        FoundationActivity.startShow(context, FragPageEnum.LOGIN);
    }

    public boolean isAccountSwitchOperation() {
        return isAccountSwitchOperation;
    }

    public void clearAccountSwitchOperation() {
        isAccountSwitchOperation = false;
    }

    /**
     * A failed or cancelled switch: the user from before the switch is stored again.
     */
    public void saveBeforeAccountSwitchUserInSP(Context context) {
        // With no user from before the switch, the stored user is cleared instead, so a failed
        // switch that started logged out stays logged out.
        if (beforeAccountSwitchUser != null) {
            UserHelper.getInstance().saveUser(context, beforeAccountSwitchUser);
        } else {
            UserHelper.getInstance().clearUser(context);
        }
    }

    public void clearBeforeAccountSwitchUser() {
        beforeAccountSwitchUser = null;
    }

    public void setBeforeGuestBindUser(User user) {
        beforeGuestBindUser = user;
    }

    public User getBeforeGuestBindUser() {
        return beforeGuestBindUser;
    }

    public void clearBeforeGuestBindUser() {
        beforeGuestBindUser = null;
    }

    public void exitGame() {
        // Only the positive button reports EXIT_GAME and finishes the game activity; the cancel
        // button just closes the dialog.
        new AlertDialog.Builder(gameActivity)
                .setTitle(R.string.mts_attention)
                .setMessage(R.string.mts_exit_game_confirm)
                .setPositiveButton(R.string.mts_make_sure, (dialog, which) -> {
                    // Stats are closed first, then the game hears EXIT_GAME, and only then does
                    // the activity finish.
                    ThirdStatsU.exitApp();
                    sdkCallback.onBack(MTSCallBackEventType.EXIT_GAME, CallbackDataCreateU.emptyData());
                    gameActivity.finish();
                })
                .setNegativeButton(R.string.mts_cancel, null)
                .show();
    }

    /***************************** pay and track *****************************/

    public void pay(ArrayMap<MTSPayParamKey, String> params) {
        User user = UserHelper.getInstance().getUser(gameActivity);
        // Without a stored user, or with one that is not logged in, pay opens the login flow
        // instead, and the pay call ends there.
        if (user == null || !UserHelper.getInstance().getIsOnLoginState()) {
            toLoginPage(gameActivity);
        } else if (user.isGuest()) {
            FoundationActivity.startShow(gameActivity, FragPageEnum.GUEST_CANT_CHARGE);
        } else if (user.isNonageBelow8()) {
            FoundationActivity.startShow(gameActivity, FragPageEnum.NONAGE_CANT_CHARGE);
        } else {
            // Copies the five pay fields into the page's own keys; any field the game left out is
            // put in as null.
            HashMap<FoundationActivity.PayParamsKey, String> payParams = new HashMap<>();
            payParams.put(FoundationActivity.PayParamsKey.WX_APP_ID, params.get(MTSPayParamKey.WX_APP_ID));
            payParams.put(FoundationActivity.PayParamsKey.WX_PARTNER_ID, params.get(MTSPayParamKey.WX_PARTNER_ID));
            payParams.put(FoundationActivity.PayParamsKey.PAY_AMOUNT, params.get(MTSPayParamKey.PAY_AMOUNT));
            payParams.put(FoundationActivity.PayParamsKey.PAY_PRODUCT_ID, params.get(MTSPayParamKey.PAY_PRODUCT_ID));
            payParams.put(FoundationActivity.PayParamsKey.PAY_SUBJECT, params.get(MTSPayParamKey.PAY_SUBJECT));
            FoundationActivity.startShowPay(gameActivity, FragPageEnum.PAY, payParams);
        }
    }

    public void track(String eventId, ArrayMap<String, String> params) {
        InterfaceImplHelper.getInstance().trackRequest(gameActivity, eventId, params);
    }

    /***************************** lifecycle *****************************/

    public void onCreate(Activity activity) {
        gameActivity = activity;
    }

    public void onStart() {
    }

    public void onResume() {
        // Restarts the heartbeat when the game returns, unless it is already running.
        if (UserHelper.getInstance().getIsOnLoginState() && !AntiAddictionHeartReportPoll.getInstance().isStart()) {
            AntiAddictionHeartReportPoll.getInstance().start(gameActivity, heartCallback);
        }
    }

    public void onRestart() {
    }

    public void onPause() {
        // Stops the heartbeat while the game is paused; onResume starts it again.
        if (UserHelper.getInstance().getIsOnLoginState()) {
            AntiAddictionHeartReportPoll.getInstance().stop(gameActivity);
        }
    }

    public void onStop() {
    }

    public void onDestroy() {
        InterfaceImplHelper.getInstance().onDestroy(gameActivity);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        InterfaceImplHelper.getInstance().onActivityResult(gameActivity, requestCode, resultCode, data);
    }

    public void onNewIntent(Intent intent) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        InterfaceImplHelper.getInstance().onRequestPermissionsResult(gameActivity, requestCode, permissions, grantResults);
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onWindowFocusChanged(boolean hasFocus, boolean isFullScreen) {
        // Hides the system bars again whenever a full-screen game regains focus.
        if (hasFocus && isFullScreen) StatusBarNavigationBarU.hide(gameActivity);
    }

    public void openLogcat() {
        // Turns logging on for the rest of the process, then logs the user info.
        LogU.isOpenLog = true;
        InterfaceImplHelper.getInstance().testUserInfoLog(gameActivity);
    }

    /***************************** anti-addiction *****************************/

    public void attentionCurTimePlayed(long curTimePlayed, long leftTimePlay, int isHoliday) {
        // The helper receives the total allowed time, not the time left: for example, 30 played
        // and 60 left pass 90.
        InterfaceImplHelper.getInstance().attentionCurTimePlayed(gameActivity, curTimePlayed, curTimePlayed + leftTimePlay, isHoliday);
    }

    public void attentionTimeOver() {
        InterfaceImplHelper.getInstance().attentionTimeOver(gameActivity);
    }

    /**
     * allowedSpan is "start-end", e.g. "20:00-21:00".
     */
    public void attentionNonageCantPlay(String openId, String allowedSpan) {
        // Splits at the first dash only. For example, "20:00-21:00" gives "20:00" and "21:00", and
        // text without a dash gives itself and an empty end.
        String[] span = allowedSpan.split("-", 2);
        InterfaceImplHelper.getInstance().attentionNonageCantPlay(gameActivity, span[0], span.length > 1 ? span[1] : "");
    }

    public void requestPermissions(String[] deniedPermissions, boolean isNecessary) {
        InterfaceImplHelper.getInstance().requestPermissions(gameActivity, deniedPermissions, isNecessary);
    }

    /***************************** game data *****************************/

    public void versionInfo(String data) {
        InterfaceImplHelper.getInstance().getVersionInfo(gameActivity, data);
    }

    public void gateInfo(String data) {
        InterfaceImplHelper.getInstance().getGateInfo(gameActivity, data);
    }

    public void getGameResUrls(String data) {
        InterfaceImplHelper.getInstance().getGameResUrls(gameActivity, data);
    }

    public void getCollectRes(String data) {
        InterfaceImplHelper.getInstance().getCollectRes(gameActivity, data);
    }

    private void onLoggedIn() {
        // The flag is set first, then the heartbeat starts; onResume and onPause both check this
        // flag.
        UserHelper.getInstance().setIsOnLoginState(true);
        AntiAddictionHeartReportPoll.getInstance().start(gameActivity, heartCallback);
    }
}
