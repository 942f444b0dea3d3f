/*
 * Hosts the SDK's full-screen pages in one activity: a FragPageEnum value picks which fragment
 * switchStartFrag shows in SDKConfig.CONTAINER_ID, and some pages read an anti-addiction or pay
 * parameter map. The static startShow methods either reuse a running instance by writing its
 * fields and re-running the switch, or launch a new instance with those values as intent extras,
 * which initViews reads back. A back press goes to fragBackTool first; only when that returns
 * false does onBackPressed decide, by fragment type, to ignore the press, take a special path or
 * close with an SDK_CLOSED callback. onDestroy resets InterfaceImpl state used by the account
 * switch and guest bind flows.
 */
package com.velvibex.micasdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.velvibex.baselib.base.app.SDKActivityCache;
import com.velvibex.baselib.sdk.constant.MTSCallBackEventType;
import com.velvibex.baselib.utils.ActivityU;
import com.velvibex.baselib.utils.LogU;
import com.velvibex.baselib.utils.SoftKeyboardU;
import com.velvibex.baselib.utils.StatusBarNavigationBarU;
import com.velvibex.baselib.utils.StringU;
import com.velvibex.micasdk.R;
import com.velvibex.micasdk.base.BaseActivity;
import com.velvibex.micasdk.config.SDKConfig;
import com.velvibex.micasdk.config.enums.AgreementType;
import com.velvibex.micasdk.config.enums.AttentionGameTimeLimitType;
import com.velvibex.micasdk.config.enums.AttentionLoginLogoutPayLimitType;
import com.velvibex.micasdk.config.enums.RealNameType;
import com.velvibex.micasdk.custom.notify.RealNameNoticeDialog;
import com.velvibex.micasdk.repository.bean.User;
import com.velvibex.micasdk.repository.sharedpf.ConfigsHelper;
import com.velvibex.micasdk.repository.sharedpf.UserHelper;
import com.velvibex.micasdk.sdk.InterfaceImpl;
import com.velvibex.micasdk.sdk.InterfaceImplHelper;
import com.velvibex.micasdk.sdk.utils.CallbackDataCreateU;
import com.velvibex.micasdk.ui.agreement.AgreementFrag;
import com.velvibex.micasdk.ui.announce.AnnounceFrag;
import com.velvibex.micasdk.ui.attention.AttentionGameTimeLimitFrag;
import com.velvibex.micasdk.ui.attention.AttentionGuestLoginLogoutPayLimitFrag;
import com.velvibex.micasdk.ui.attention.AttentionNonagePayNoticeFrag;
import com.velvibex.micasdk.ui.auto.AutoLoginFrag;
import com.velvibex.micasdk.ui.guest.GuestRegisterSuccessFrag;
import com.velvibex.micasdk.ui.login.LoginFrag;
import com.velvibex.micasdk.ui.pay.PayFrag;
import com.velvibex.micasdk.ui.realname.RealNameFrag;
import com.velvibex.micasdk.ui.realname.RealNameHadOKFrag;
import com.velvibex.micasdk.ui.usercenter.UserCenterFrag;

import java.io.Serializable;
import java.util.HashMap;

public class FoundationActivity extends BaseActivity {

    // keys
    private static final String FRAG_ENUM_KEY = "fragEnum";
    /**
     * Extra keys for the two parameter maps; each map travels as one Serializable HashMap extra.
     */
    private static final String ANTI_PARAMS_KEY = "anti_params";
    private static final String PAY_PARAMS_KEY = "pay_params";

    /**
     * Root layout whose background switchStartFrag sets to the foundation color, or to transparent
     * for auto login.
     */
    private LinearLayout ll_mts_sdk_act_page;

    /**
     * Hours played and hour limit for the time-limit pages; null unless set by startShowAnti or
     * its intent extra.
     */
    private HashMap<AntiParamsKey, String> antiParams;
    /**
     * Order and payment values for the PAY page; null unless set by startShowPay or its intent
     * extra.
     */
    private HashMap<PayParamsKey, String> payParams;

    /**
     * Page last requested; switchStartFrag reads it, and onBackPressed reads it to tell a guest
     * who must register apart from an ordinary user center visit.
     */
    private FragPageEnum fragPageEnum;

    /**
     * When context is already this activity, the page changes in place and payParams keeps
     * whatever it held before. Otherwise a new activity starts with a fade, and context is cast to
     * Activity for the transition, so it must be an Activity.
     */
    public static void startShowAnti(@NonNull Context context, @NonNull FragPageEnum fragPageEnum, HashMap<AntiParamsKey, String> antiParams) {
        if (context instanceof FoundationActivity) {
            FoundationActivity foundationActivity = (FoundationActivity) context;
            foundationActivity.fragPageEnum = fragPageEnum;
            foundationActivity.antiParams = antiParams;
            foundationActivity.switchStartFrag();

        } else {
            Intent intent = new Intent(context, FoundationActivity.class);
            intent.putExtra(FRAG_ENUM_KEY, fragPageEnum);
            intent.putExtra(ANTI_PARAMS_KEY, antiParams);
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Same in-place or new-activity split as startShowAnti, but it carries pay parameters; in the
     * in-place path antiParams is left unchanged.
     */
    public static void startShowPay(@NonNull Context context, @NonNull FragPageEnum fragPageEnum, HashMap<PayParamsKey, String> payParams) {
        if (context instanceof FoundationActivity) {
            FoundationActivity foundationActivity = (FoundationActivity) context;
            foundationActivity.fragPageEnum = fragPageEnum;
            foundationActivity.payParams = payParams;
            foundationActivity.switchStartFrag();

        } else {
            Intent intent = new Intent(context, FoundationActivity.class);
            intent.putExtra(FRAG_ENUM_KEY, fragPageEnum);
            intent.putExtra(PAY_PARAMS_KEY, payParams);
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Used for pages that need no parameter map; in the in-place path both existing maps are kept
     * as they are.
     */
    public static void startShow(@NonNull Context context, @NonNull FragPageEnum fragPageEnum) {
        if (context instanceof FoundationActivity) {
            FoundationActivity foundationActivity = (FoundationActivity) context;
            foundationActivity.fragPageEnum = fragPageEnum;
            foundationActivity.switchStartFrag();

        } else {
            Intent intent = new Intent(context, FoundationActivity.class);
            intent.putExtra(FRAG_ENUM_KEY, fragPageEnum);
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    public void initLayout() {
        setContentView(R.layout.mts_foundation_act);
        // Registers the activity in SDKActivityCache; onDestroy clears the cache's entries again.
        SDKActivityCache.getInstance().addActivity(this);
    }

    @Override
    public void initViews() {
        ll_mts_sdk_act_page = findViewById(R.id.ll_mts_sdk_act_page);

        // Defaults to ANNOUNCE when the extra is missing, so switchStartFrag never switches on a
        // null enum.
        fragPageEnum = (FragPageEnum) getIntent().getSerializableExtra(FRAG_ENUM_KEY);
        if (fragPageEnum == null) {
            fragPageEnum = FragPageEnum.ANNOUNCE;
        }

        // The maps were stored as Serializable extras, so they come back untyped and are cast; an
        // absent extra leaves the field null.
        Serializable antiParamsSerial = getIntent().getSerializableExtra(ANTI_PARAMS_KEY);
        if (antiParamsSerial != null) {
            antiParams = (HashMap<AntiParamsKey, String>) antiParamsSerial;
        }
        Serializable payParamsSerial = getIntent().getSerializableExtra(PAY_PARAMS_KEY);
        if (payParamsSerial != null) {
            payParams = (HashMap<PayParamsKey, String>) payParamsSerial;
        }

        switchStartFrag();
    }

    private void switchStartFrag() {

        // The background is reset on every call so that a transparent background from an earlier
        // AUTO_LOGIN does not carry over to the next page.
        setBackground();

        // The user may be null when no one is logged in; REAL_NAME and USER_CENTER then send the
        // user to agreement, announcement or login instead.
        User user = UserHelper.getInstance().getUser(this);

        switch (fragPageEnum) {
            case AUTO_LOGIN:
                clearBackground();
                fragBackTool.show(SDKConfig.CONTAINER_ID, AutoLoginFrag.newInstance(this), true);
                break;
            case LOGIN:
                fragBackTool.show(SDKConfig.CONTAINER_ID, LoginFrag.newInstance(this), true);
                break;
            case ANNOUNCE:
                fragBackTool.show(SDKConfig.CONTAINER_ID, AnnounceFrag.newInstance(this), true);
                break;
            case AGREEMENT:
                fragBackTool.show(SDKConfig.CONTAINER_ID, AgreementFrag.newInstance(this, AgreementType.LOGIN), true);
                break;
            case AGREEMENT_SINGLE:
                fragBackTool.show(SDKConfig.CONTAINER_ID, AgreementFrag.newInstance(this, AgreementType.SINGLE), true);
                break;
            case REAL_NAME:
                // A logged-in user who has verified sees the confirmation page, and one who has
                // not sees the form in SINGLE mode; onRealNameFragBackPress lets SINGLE close the
                // activity on back.
                if (user != null) {
                    if (user.isReal()) {
                        fragBackTool.show(SDKConfig.CONTAINER_ID, RealNameHadOKFrag.newInstance(this), true);
                    } else {
                        fragBackTool.show(SDKConfig.CONTAINER_ID, RealNameFrag.newInstance(this, RealNameType.SINGLE), true);
                    }
                } else {
                    toShowLoginOrAnnounceAgreement();
                }
                break;
            case USER_CENTER:
                if (user != null) {
                    fragBackTool.show(SDKConfig.CONTAINER_ID, UserCenterFrag.newInstance(this), true);
                } else {
                    toShowLoginOrAnnounceAgreement();
                }
                break;
            case GUEST_LOGOUT_ATTENTION:
                fragBackTool.show(SDKConfig.CONTAINER_ID, AttentionGuestLoginLogoutPayLimitFrag.newInstance(this, AttentionLoginLogoutPayLimitType.GUEST_LOGOUT), true);
                break;
            case USER_CENTER_GUEST_MUST_REGISTER:
                fragBackTool.show(SDKConfig.CONTAINER_ID, UserCenterFrag.newInstance(this), true);
                break;
            case PAY:
                // A missing or empty map means nothing is shown and the activity keeps its
                // background with no page on it.
                if (payParams == null || payParams.isEmpty()) {
                    return;
                }
                String payAmount = payParams.get(PayParamsKey.PAY_AMOUNT);
                String payProductId = payParams.get(PayParamsKey.PAY_PRODUCT_ID);
                String paySubject = payParams.get(PayParamsKey.PAY_SUBJECT);
                String wxAppId = payParams.get(PayParamsKey.WX_APP_ID);
                String wxPartnerId = payParams.get(PayParamsKey.WX_PARTNER_ID);

                // Each missing value is only logged and no page opens; for example, a map without
                // PAY_SUBJECT logs the first error even if the WeChat ids are present.
                if (StringU.isNullOrEmpty(payAmount) || StringU.isNullOrEmpty(payProductId) || StringU.isNullOrEmpty(paySubject)) {
                    LogU.e("some necessary pay order parameters are missing!!!");
                } else if (StringU.isNullOrEmpty(wxAppId) || StringU.isNullOrEmpty(wxPartnerId)) {
                    LogU.e("wx pay init parameters are missing!!!");
                } else {
                    // Users flagged as over 8 and under 18 see the pay notice first, but only
                    // while ConfigsHelper says the notice is still due today for that account;
                    // everyone else goes straight to PayFrag with the same five values.
                    if (user != null && user.isNonageOver8Below18() && ConfigsHelper.getInstance().isNonageOver8PayNoticeHadOverTodayNeedShow(this, user.getAccount())) {
                        fragBackTool.show(SDKConfig.CONTAINER_ID, AttentionNonagePayNoticeFrag.newInstance(this, payAmount, payProductId, paySubject, wxAppId, wxPartnerId), false);
                    } else {
                        fragBackTool.show(SDKConfig.CONTAINER_ID, PayFrag.newInstance(this, payAmount, payProductId, paySubject, wxAppId, wxPartnerId), true);
                    }
                }
                break;
            case NONAGE_TIME_OVER_NORMAL_DAY:
                // The hours played are required and the limit is optional; for example, a map with
                // only PLAYED_TIME_H "2" shows the normal-day page with "2" and an empty limit
                // string.
                if (antiParams == null || antiParams.isEmpty()) {
                    return;
                }
                String normalPlayedH = antiParams.get(AntiParamsKey.PLAYED_TIME_H);
                String normalUpperLimitH = antiParams.get(AntiParamsKey.PLAY_TIME_UPPER_LIMIT_H);
                if (StringU.isNotNullOrEmpty(normalPlayedH)) {
                    normalUpperLimitH = StringU.isNullOrEmpty(normalUpperLimitH) ? "" : normalUpperLimitH;
                    fragBackTool.show(SDKConfig.CONTAINER_ID, AttentionGameTimeLimitFrag.newInstance(this, AttentionGameTimeLimitType.NONAGE_GAME_TIME_NORMAL_DAY, normalPlayedH, normalUpperLimitH), true);
                }
                break;
            case NONAGE_TIME_OVER_HOLIDAY:
                // Same rule as the normal-day case, with the holiday limit type.
                if (antiParams == null || antiParams.isEmpty()) {
                    return;
                }
                String holidayPlayedH = antiParams.get(AntiParamsKey.PLAYED_TIME_H);
                String holidayUpperLimitH = antiParams.get(AntiParamsKey.PLAY_TIME_UPPER_LIMIT_H);
                if (StringU.isNotNullOrEmpty(holidayPlayedH)) {
                    holidayUpperLimitH = StringU.isNullOrEmpty(holidayUpperLimitH) ? "" : holidayUpperLimitH;
                    fragBackTool.show(SDKConfig.CONTAINER_ID, AttentionGameTimeLimitFrag.newInstance(this, AttentionGameTimeLimitType.NONAGE_GAME_TIME_HOLIDAY, holidayPlayedH, holidayUpperLimitH), true);
                }
                break;
            case GUEST_TIME_OVER:
                // Same rule as the nonage cases, with the guest limit type.
                if (antiParams == null || antiParams.isEmpty()) {
                    return;
                }
                String guestPlayedH = antiParams.get(AntiParamsKey.PLAYED_TIME_H);
                String guestUpperLimitH = antiParams.get(AntiParamsKey.PLAY_TIME_UPPER_LIMIT_H);
                if (StringU.isNotNullOrEmpty(guestPlayedH)) {
                    guestUpperLimitH = StringU.isNullOrEmpty(guestUpperLimitH) ? "" : guestUpperLimitH;
                    fragBackTool.show(SDKConfig.CONTAINER_ID, AttentionGameTimeLimitFrag.newInstance(this, AttentionGameTimeLimitType.GUEST_GAME_TIME, guestPlayedH, guestUpperLimitH), true);
                }
                break;
            case NONAGE_CANT_CHARGE:
                fragBackTool.show(SDKConfig.CONTAINER_ID, AttentionGuestLoginLogoutPayLimitFrag.newInstance(this, AttentionLoginLogoutPayLimitType.NONAGE_CANT_CHARGE), true);
                break;
            case GUEST_CANT_CHARGE:
                fragBackTool.show(SDKConfig.CONTAINER_ID, AttentionGuestLoginLogoutPayLimitFrag.newInstance(this, AttentionLoginLogoutPayLimitType.GUEST_CANT_CHARGE), true);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the status and navigation bars are hidden again after the user
        // returns to the activity.
        StatusBarNavigationBarU.hide(this);
    }

    /**
     * 1、如果需要显示协议则显示协议。
     * 2、如果不需要显示协议则显示公告或者登录【公告如果需要显示优先显示】。
     */
    private void toShowLoginOrAnnounceAgreement() {

        if (ConfigsHelper.getInstance().isNeedShowAgreement(this)) {
            fragBackTool.show(SDKConfig.CONTAINER_ID, AgreementFrag.newInstance(this, AgreementType.LOGIN), true);
        } else {
            // The announcement check reports back through a callback, and the activity may already
            // be gone by then, so the callback checks it is still valid before touching fragments.
            InterfaceImplHelper.getInstance().checkNewAnnounceIsNeedShow(this, new InterfaceImplHelper.OnCheckedNewAnnounce() {
                @Override
                public void onChecked(boolean needShowAnnounce) {
                    if (!ActivityU.isActivityValid(FoundationActivity.this)) {
                        return;
                    }
                    if (needShowAnnounce) {
                        fragBackTool.show(SDKConfig.CONTAINER_ID, AnnounceFrag.newInstance(FoundationActivity.this), true);
                    } else {
                        fragBackTool.show(SDKConfig.CONTAINER_ID, LoginFrag.newInstance(FoundationActivity.this), true);
                    }
                }
            });

        }
    }

    public void setBackground() {
        // Opaque foundation color used behind every page except auto login.
        ll_mts_sdk_act_page.setBackgroundColor(getResources().getColor(R.color.mts_bg_foundation));
    }

    public void clearBackground() {
        // Transparent so that the auto login page shows with nothing painted behind it.
        ll_mts_sdk_act_page.setBackgroundColor(getResources().getColor(android.R.color.transparent));
    }

    @Override
    public void onBackPressed() {
        // The keyboard is hidden before any branch runs, so it also closes on presses that are
        // otherwise ignored.
        SoftKeyboardU.hideSoftKeyboard(this);

        // The checks below run only when fragBackTool.back() returns false; each branch is picked
        // from the fragment shown at that point.
        if (!fragBackTool.back()) {

            if (fragBackTool.getCurrentShowFragment() instanceof RealNameFrag) {

                onRealNameFragBackPress(((RealNameFrag) fragBackTool.getCurrentShowFragment()));

            } else if (fragBackTool.getCurrentShowFragment() instanceof AgreementFrag) {

                // A LOGIN-type agreement ignores back; only the standalone agreement closes the
                // activity.
                if (((AgreementFrag) fragBackTool.getCurrentShowFragment()).getAgreementType() == AgreementType.SINGLE) {
                    onBackPressedNormal();
                }

            } else if (!(fragBackTool.getCurrentShowFragment() instanceof AnnounceFrag)) {

                // Announcement, time-limit, nonage pay notice and guest register success pages all
                // ignore back, since no branch handles them.
                if (!(fragBackTool.getCurrentShowFragment() instanceof AttentionGameTimeLimitFrag)
                        && !(fragBackTool.getCurrentShowFragment() instanceof AttentionNonagePayNoticeFrag)
                        && !(fragBackTool.getCurrentShowFragment() instanceof GuestRegisterSuccessFrag)) {

                    if (fragBackTool.getCurrentShowFragment() instanceof AttentionGuestLoginLogoutPayLimitFrag) {
                        // Of these attention pages only the guest logout one closes; the others
                        // stay open on back.
                        if (((AttentionGuestLoginLogoutPayLimitFrag) fragBackTool.getCurrentShowFragment()).getAttentionType() == AttentionLoginLogoutPayLimitType.GUEST_LOGOUT) {
                            onBackPressedNormal();
                        }
                        return;
                    }

                    if (fragBackTool.getCurrentShowFragment() instanceof UserCenterFrag) {
                        // A guest who must register cannot leave the user center: the stack is
                        // cleared and the must-register attention page replaces it. That page's
                        // type is not GUEST_LOGOUT, so a further back press there is ignored.
                        if (fragPageEnum == FragPageEnum.USER_CENTER_GUEST_MUST_REGISTER) {
                            fragBackTool.clear();
                            fragBackTool.show(SDKConfig.CONTAINER_ID, AttentionGuestLoginLogoutPayLimitFrag.newInstance(this, AttentionLoginLogoutPayLimitType.GUEST_MUST_REGISTER), true);
                        } else {
                            onBackPressedNormal();
                        }
                        return;
                    }

                    // Any other fragment type closes the activity.
                    onBackPressedNormal();
                }
            }
        }
    }

    /**
     * real name frag back press ...
     */
    private void onRealNameFragBackPress(@NonNull RealNameFrag realNameFrag) {
        RealNameType realNameType = realNameFrag.getRealNameType();

        // SINGLE came from the REAL_NAME page request and simply closes. LOGIN and REGISTER return
        // to login, and GUEST_BIND_PHONE asks for confirmation; any other type ignores back.
        if (realNameType == RealNameType.SINGLE) {
            onBackPressedNormal();
        } else {
            if (realNameType == RealNameType.LOGIN || realNameType == RealNameType.REGISTER) {
                // During an account switch the user from before the switch is saved so that it can
                // be restored; otherwise the stored user is cleared, because the user did not
                // finish verification.
                if (InterfaceImpl.getInstance().isAccountSwitchOperation()) {
                    InterfaceImpl.getInstance().saveBeforeAccountSwitchUserInSP(this);
                    LoginFrag.clearOtherFragThenShow(this);
                } else {
                    UserHelper.getInstance().clearUser(this);
                    LoginFrag.clearOtherFragThenShow(this);
                }

            } else if (realNameType == RealNameType.GUEST_BIND_PHONE) {
                // Reuses the fragment's own notice dialog when it has one, so two dialogs are not
                // created.
                RealNameNoticeDialog noticeDialog = realNameFrag.getRealNameNoticeDialog();
                if (noticeDialog == null) {
                    noticeDialog = new RealNameNoticeDialog(this);
                }
                noticeDialog.setContent(getString(R.string.mts_real_name_guest_bind_close_notice));
                noticeDialog.show(new RealNameNoticeDialog.OnDialogClick() {
                    @Override
                    public void onSure() {
                        // Logs out with the token of the user from before the guest bind when that
                        // user is known, and falls back to the stored token; cancelling leaves the
                        // verification page open.
                        final User beforeGuestBindUser = InterfaceImpl.getInstance().getBeforeGuestBindUser();
                        final String userToken;
                        if (beforeGuestBindUser != null) {
                            userToken = beforeGuestBindUser.getToken();
                        } else {
                            userToken = UserHelper.getInstance().getToken(FoundationActivity.this);
                        }
                        InterfaceImpl.getInstance().normalLogout(FoundationActivity.this, userToken);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        }
    }

    /**
     * The stack is cleared before the SDK_CLOSED callback, and the superclass back handling runs
     * last, so listeners are notified before the activity goes.
     */
    private void onBackPressedNormal() {
        fragBackTool.clear();
        InterfaceImpl.getInstance().getSdkCallback().onBack(MTSCallBackEventType.SDK_CLOSED, CallbackDataCreateU.emptyData());
        super.onBackPressed();
    }

    @Override
    public void finish() {
        // The fade is applied after finish so that closing uses the same animation as opening.
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * key type of anti-addiction params key values
     */
    public enum AntiParamsKey {

        /**
         * The enum constant itself is the map key; the string is returned by getKey.
         */
        PLAYED_TIME_H("played_time_h"),

        PLAY_TIME_UPPER_LIMIT_H("play_time_upper_limit");

        private String key;

        AntiParamsKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * key type of pay order params key values
     */
    public enum PayParamsKey {

        /**
         * Each constant is a map key for startShowPay; the string beside it is returned by getKey.
         */
        WX_APP_ID("wx_app_id"),

        WX_PARTNER_ID("wx_partner_id"),

        PAY_AMOUNT("pay_amount"),

        PAY_PRODUCT_ID("pay_product_id"),

        PAY_SUBJECT("pay_subject");

        private String key;

        PayParamsKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the cache that initLayout registered this activity in, before the superclass
        // tears the activity down.
        SDKActivityCache.getInstance().clearWrActivities();

        super.onDestroy();

        // Resets the account switch flag and both saved users so that a later launch does not
        // resume an old switch or guest bind flow.
        InterfaceImpl.getInstance().clearAccountSwitchOperation();
        InterfaceImpl.getInstance().clearBeforeGuestBindUser();
        InterfaceImpl.getInstance().clearBeforeAccountSwitchUser();

        InterfaceImplHelper.getInstance().onDestroy(this);

    }
}
