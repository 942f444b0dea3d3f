/*
 * Phone registration screen that validates account, password and SMS code, drives a 60-second
 * resend countdown and chains a follow-up step after a successful sign-up. It holds two
 * presenters: RegisterP sends verification-code, registration and guest-bind requests, and LoginP
 * logs in; both report back through the IRegisterView and ILoginView methods here. Whether a
 * stored guest with a token existed when Register was pressed decides what happens once the
 * success dialog is cancelled: either that guest is bound or the new account logs in. Login and
 * bind results then open the real-name screen when required, or report to the SDK callback and
 * close or advance the flow.
 */
package com.velvibex.micasdk.ui.register;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.velvibex.baselib.sdk.constant.MTSCallBackEventType;
import com.velvibex.baselib.utils.NetU;
import com.velvibex.baselib.utils.SoftKeyboardU;
import com.velvibex.baselib.utils.StringU;
import com.velvibex.baselib.view.callback.OnceClickListener;
import com.velvibex.micasdk.R;
import com.velvibex.micasdk.base.BaseActivity;
import com.velvibex.micasdk.base.BaseMultiplePFragment;
import com.velvibex.micasdk.base.BasePresenter;
import com.velvibex.micasdk.config.SDKConfig;
import com.velvibex.micasdk.config.enums.RealNameType;
import com.velvibex.micasdk.repository.bean.User;
import com.velvibex.micasdk.repository.sharedpf.ConfigsHelper;
import com.velvibex.micasdk.repository.sharedpf.UserHelper;
import com.velvibex.micasdk.sdk.InterfaceImpl;
import com.velvibex.micasdk.sdk.utils.CallbackDataCreateU;
import com.velvibex.micasdk.ui.guest.GuestRegisterSuccessFrag;
import com.velvibex.micasdk.ui.login.ILoginView;
import com.velvibex.micasdk.ui.login.LoginFrag;
import com.velvibex.micasdk.ui.login.LoginP;
import com.velvibex.micasdk.ui.realname.RealNameFrag;

import java.util.ArrayList;
import java.util.List;

public class RegisterFrag extends BaseMultiplePFragment implements IRegisterView, ILoginView {

    /**
     * With a 1000 ms interval the 60000 ms countdown relabels the button about once a second, from
     * roughly 60s down, before onFinish resets it.
     */
    private static final long TIMER_MILLIS_TOTAL = 60000;
    private static final long TIMER_MILLIS_INTERVAL = 1000;

    private LoginP loginP;
    private RegisterP registerP;

    private boolean isShowPw = false;
    /**
     * Captured in registerOrGuestBind and read later when the success dialog is cancelled, so it
     * reflects the stored user at the moment of the request.
     */
    private boolean isGuestBind = false;

    /**
     * Null when no countdown runs; cancelGetVerifyTimer clears it.
     */
    private CodeCountDownTimer timer;
    private FrameLayout fl_mts_title_back;
    private TextView tv_mts_title_name;
    private TextView tv_mts_warning;
    private EditText edt_mts_account;
    private EditText edt_mts_verify_code;
    private Button btn_mts_get_verify_code;
    private EditText edt_mts_pw;
    private FrameLayout fl_mts_to_see_pw;
    private ImageView iv_mts_yes_or_no_see_pw;
    private Button btn_mts_register_and_login;

    @NonNull
    public static RegisterFrag newInstance(@NonNull BaseActivity activity) {
        // Reuses a fragment already in the activity's manager under this class's canonical name,
        // so repeated calls don't create a second instance.
        Fragment mainFragment = activity.getSupportFragmentManager().findFragmentByTag(RegisterFrag.class.getCanonicalName());
        if (mainFragment == null) {
            mainFragment = new RegisterFrag();
        }
        return (RegisterFrag) mainFragment;
    }

    @Override
    protected void loadData() {
    }

    @Override
    public List<BasePresenter> initPresenter() {
        // The presenter fields are assigned only here, so every handler that uses registerP or
        // loginP needs this to have run first.
        registerP = new RegisterP();
        loginP = new LoginP();
        List<BasePresenter> presenterList = new ArrayList<>();
        presenterList.add(registerP);
        presenterList.add(loginP);
        return presenterList;
    }

    @Override
    protected int layoutRId() {
        return R.layout.mts_register_frag;
    }

    @Override
    protected void initViews() {
        fl_mts_title_back = rootView.findViewById(R.id.fl_mts_title_back);
        tv_mts_title_name = rootView.findViewById(R.id.tv_mts_title_name);
        tv_mts_warning = rootView.findViewById(R.id.tv_mts_warning);
        edt_mts_account = rootView.findViewById(R.id.edt_mts_account);
        edt_mts_verify_code = rootView.findViewById(R.id.edt_mts_verify_code);
        btn_mts_get_verify_code = rootView.findViewById(R.id.btn_mts_get_verify_code);
        edt_mts_pw = rootView.findViewById(R.id.edt_mts_pw);
        fl_mts_to_see_pw = rootView.findViewById(R.id.fl_mts_to_see_pw);
        iv_mts_yes_or_no_see_pw = rootView.findViewById(R.id.iv_mts_yes_or_no_see_pw);
        btn_mts_register_and_login = rootView.findViewById(R.id.btn_mts_register_and_login);


        fl_mts_title_back.setVisibility(View.VISIBLE);
        tv_mts_title_name.setText(R.string.mts_register_pelnera_passport);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Clearing the fields fires their TextWatchers, which disable the submit button and,
        // unless a countdown is showing, the code button too; the warning is cleared whether
        // hidden or shown.
        if (!hidden) {
            edt_mts_pw.setText("");
            edt_mts_account.setText("");
            edt_mts_verify_code.setText("");
        }
        clearTextViewWarning();
    }

    @Override
    protected void setViewsEvent() {
        fl_mts_title_back.setOnClickListener(new OnceClickListener() {
            @Override
            public void onOnceClick(View view) {
                activity.onBackPressed();
            }
        });

        btn_mts_get_verify_code.setOnClickListener(
                new OnceClickListener() {
                    @Override
                    public void onOnceClick(View view) {
                        // Hides the keyboard first and runs the request 50 ms later on the main
                        // looper.
                        SoftKeyboardU.hideSoftKeyboard(activity);
                        mainHandler.postDelayed(RegisterFrag.this::getVerifyCode, 50);
                    }
                }
        );
        fl_mts_to_see_pw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swapping the transformation method moves the caret, so its position is saved
                // first and restored afterwards.
                int index = edt_mts_pw.getSelectionStart();
                isShowPw = !isShowPw;
                iv_mts_yes_or_no_see_pw.setImageResource(isShowPw ? R.drawable.mts_ic_see_pw_yes : R.drawable.mts_ic_see_pw_no);
                if (isShowPw) {
                    edt_mts_pw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    edt_mts_pw.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                edt_mts_pw.setSelection(index);
            }
        });
        btn_mts_register_and_login.setOnClickListener(
                new OnceClickListener() {
                    @Override
                    public void onOnceClick(View view) {
                        SoftKeyboardU.hideSoftKeyboard(activity);
                        mainHandler.postDelayed(RegisterFrag.this::register, 50);
                    }
                }
        );
        edt_mts_account.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the account decides the code button, while the submit button needs all
                // three fields; the other two watchers update just the submit button.
                judgeGetCodeIsCanClick();
                judgeSubmitIsCanClick();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        edt_mts_pw.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                judgeSubmitIsCanClick();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        edt_mts_verify_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                judgeSubmitIsCanClick();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    private void judgeGetCodeIsCanClick() {
        String codeStr = btn_mts_get_verify_code.getText().toString();
        // While the label shows the countdown text, typing must not re-enable the button, so the
        // check stops here; once resetGetVerify restores the plain label, the account test applies
        // again.
        if (codeStr.contains(getString(R.string.mts_retry_get_verify))) {
            // 正在等待倒计时
            return;
        }
        String accountStr = edt_mts_account.getText().toString();
        if (StringU.isNotNullOrEmpty(accountStr)) {
            btn_mts_get_verify_code.setBackgroundResource(R.drawable.mts_bg_red_btn_radius_10);
            btn_mts_get_verify_code.setClickable(true);
        } else {
            btn_mts_get_verify_code.setBackgroundResource(R.drawable.mts_bg_red_btn_radius_10_frame);
            btn_mts_get_verify_code.setClickable(false);
        }
    }

    private void judgeSubmitIsCanClick(){
        String accountStr = edt_mts_account.getText().toString();
        String pwStr = edt_mts_pw.getText().toString();
        String codeStr = edt_mts_verify_code.getText().toString();

        // Any one empty field, e.g. a filled account and password with no code, greys out and
        // disables the submit button.
        if (!StringU.isNotNullOrEmpty(accountStr) || !StringU.isNotNullOrEmpty(pwStr) || !StringU.isNotNullOrEmpty(codeStr)) {
            btn_mts_register_and_login.setBackgroundResource(R.drawable.mts_bg_gray_btn_radius_10);
            btn_mts_register_and_login.setClickable(false);
        } else {
            btn_mts_register_and_login.setBackgroundResource(R.drawable.mts_bg_red_btn_radius_10);
            btn_mts_register_and_login.setClickable(true);
        }
    }

    private void getVerifyCode() {
        // 网络状态
        if (!NetU.isNetOK(activity)) {
            activity.getMsgDialog().show(getString(R.string.mts_need_check_net_setting));
            return;
        }

        String account = edt_mts_account.getText().toString();
        // Only the first failing check is shown: empty account first, then phone format.
        if (StringU.isNullOrEmpty(account)) {
            setTextViewWarning(R.string.mts_please_input_phone);
            return;
        }
        if (!StringU.isPhone(account)) {
            setTextViewWarning(R.string.mts_phone_error);
            return;
        }
        clearTextViewWarning();

        // 开始获取验证码
        // 过期时间只是用于定时更新按钮 状态、提示字样
        // 60s 后可重新获取验证码
        timer = new CodeCountDownTimer(TIMER_MILLIS_TOTAL, TIMER_MILLIS_INTERVAL);
        // The countdown starts before the request is sent, and the unclickable button blocks a
        // second request while it runs.
        timer.start();
        btn_mts_get_verify_code.setClickable(false);

        // SDKConfig.PHONE_AREA is passed as the area for every phone number on this screen.
        registerP.getVerifyCode(account, SDKConfig.PHONE_AREA);
    }

    private class CodeCountDownTimer extends CountDownTimer {

        public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onTick(long millisUntilFinished) {
            // Seconds are truncated, e.g. 45300 ms left shows "(45s)".
            btn_mts_get_verify_code.setText(getString(R.string.mts_retry_get_verify) + "(" + (millisUntilFinished / 1000) + "s)");
        }

        @Override
        public void onFinish() {
            // Reusing resetGetVerify both drops the timer reference and restores the label, which
            // lets judgeGetCodeIsCanClick act on the button again.
            resetGetVerify();
        }
    }

    private void register() {
        // 网络状态
        if (!NetU.isNetOK(activity)) {
            activity.getMsgDialog().show(getString(R.string.mts_need_check_net_setting));
            return;
        }

        String account = edt_mts_account.getText().toString();
        String pw = edt_mts_pw.getText().toString();
        String verifyCode = edt_mts_verify_code.getText().toString();
        // Checks run in this order and only the first failure is shown; e.g. a valid phone with an
        // empty password and an empty code shows only the password prompt.
        if (StringU.isNullOrEmpty(account)) {
            setTextViewWarning(R.string.mts_please_input_phone);
        } else if (!StringU.isPhone(account)) {
            setTextViewWarning(R.string.mts_phone_error);
        } else if (StringU.isNullOrEmpty(pw)) {
            setTextViewWarning(R.string.mts_please_input_pw);
        } else if (!StringU.isPassword(pw)) {
            setTextViewWarning(R.string.mts_pw_format_error);
        } else if (StringU.isNullOrEmpty(verifyCode)) {
            setTextViewWarning(R.string.mts_please_input_verify_code);
        } else {
            clearTextViewWarning();
            // The entered values go on only when all five checks pass.
            registerOrGuestBind(account, pw, verifyCode);
        }
    }

    // 手机号注册
    private void registerOrGuestBind(String account, String pw, String verifyCode) {
        // 是否是 游客绑定
        User beforeRegisterU = UserHelper.getInstance().getUser(activity);
        // A guest counts for binding only when it also holds a non-empty token; otherwise the flow
        // is a plain registration followed by login.
        isGuestBind = beforeRegisterU != null && beforeRegisterU.isGuest()&&StringU.isNotNullOrEmpty(beforeRegisterU.getToken());
        if (isGuestBind) {
            InterfaceImpl.getInstance().setBeforeGuestBindUser(beforeRegisterU);
        }

        registerP.phoneRegister(
                account,
                SDKConfig.PHONE_AREA,
                pw,
                verifyCode
        );
    }

    @Override
    public void onRegisterSuccess() {
        // The next step runs in the dialog's cancel listener rather than right away, and it uses
        // isGuestBind as it stands at that moment.
        activity.getMsgDialog()
                .setDurationMillis(2000L)
                .show(getString(R.string.mts_register_success))
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (isGuestBind) {
                            guestBind();
                        } else {
                            login();
                        }
                    }
                });
    }

    @Override
    public void onRegisterFail() {
        // A failed registration is reported with empty data and the screen stays open.
        InterfaceImpl.getInstance().getSdkCallback().onBack(MTSCallBackEventType.REGISTER_FAIL, CallbackDataCreateU.emptyData());
    }

    private void login() {
        // Re-reads and re-validates the fields as they are when the dialog is cancelled; login
        // does not use the verification code.
        String account = edt_mts_account.getText().toString();
        String pw = edt_mts_pw.getText().toString();
        if (StringU.isNullOrEmpty(account)) {
            setTextViewWarning(R.string.mts_please_input_phone);
        } else if (!StringU.isPhone(account)) {
            setTextViewWarning(R.string.mts_phone_error);
        } else if (StringU.isNullOrEmpty(pw)) {
            setTextViewWarning(R.string.mts_please_input_pw);
        } else if (!StringU.isPassword(pw)) {
            setTextViewWarning(R.string.mts_pw_format_error);
        } else {
            clearTextViewWarning();
            loginP.phoneLogin(account, SDKConfig.PHONE_AREA, pw);
        }
    }

    private void guestBind() {
        // Same checks as login, but it binds the guest to the entered phone and password instead
        // of logging in.
        String account = edt_mts_account.getText().toString();
        String pw = edt_mts_pw.getText().toString();
        if (StringU.isNullOrEmpty(account)) {
            setTextViewWarning(R.string.mts_please_input_phone);
        } else if (!StringU.isPhone(account)) {
            setTextViewWarning(R.string.mts_phone_error);
        } else if (StringU.isNullOrEmpty(pw)) {
            setTextViewWarning(R.string.mts_please_input_pw);
        } else if (!StringU.isPassword(pw)) {
            setTextViewWarning(R.string.mts_pw_format_error);
        } else {
            clearTextViewWarning();
            registerP.guestBindPhone(account, SDKConfig.PHONE_AREA, pw);
        }
    }

    @Override
    public void onLoginSuccess(@NonNull User user) {
        // An unverified user goes to the real-name screen only when the config demands it;
        // otherwise the result is reported and the activity finishes.
        if (!user.isReal() && ConfigsHelper.getInstance().isMustRealName()) {
            RealNameFrag.clearOtherFragThenShow(activity, RealNameType.REGISTER);
        } else {
            callBackToGame(user);
            activity.finishActNormal();
        }
    }

    @Override
    public void onGuestBindSuccess(@NonNull User user) {
        // The real-name screen is told it came from guest binding; a verified user, or any user
        // when real name isn't required, goes to the guest success screen.
        if (!user.isReal() && ConfigsHelper.getInstance().isMustRealName()) {
            RealNameFrag.clearOtherFragThenShow(activity, RealNameType.GUEST_BIND_PHONE);
        } else {
            GuestRegisterSuccessFrag.clearOtherFragThenShow(activity);
        }
    }

    @Override
    public void onGuestBindFail() {
        InterfaceImpl.getInstance().getSdkCallback().onBack(MTSCallBackEventType.GUEST_BIND_PHONE_FAIL, CallbackDataCreateU.emptyData());
    }

    @Override
    public void callBackToGame(@Nullable User user) {
        // Four outcomes: a user during an account switch reports switch success, otherwise
        // register success. A null user during a switch first saves the pre-switch user and
        // reports switch failure; otherwise it reports register failure and returns to the login
        // screen.
        if (user != null) {
            if (InterfaceImpl.getInstance().isAccountSwitchOperation()) {
                // 切换账号 成功
                InterfaceImpl.getInstance().getSdkCallback().onBack(MTSCallBackEventType.ACCOUNT_SWITCH_SUCCESS, CallbackDataCreateU.userData(user));
            } else {
                // 自然登录
                InterfaceImpl.getInstance().getSdkCallback().onBack(MTSCallBackEventType.REGISTER_SUCCESS, CallbackDataCreateU.userData(user));
            }
        } else {
            if (InterfaceImpl.getInstance().isAccountSwitchOperation()) {
                // 切换账号，保存登录前用户信息 到 SP
                InterfaceImpl.getInstance().saveBeforeAccountSwitchUserInSP(activity);
                // 切换账号 失败
                InterfaceImpl.getInstance().getSdkCallback().onBack(MTSCallBackEventType.ACCOUNT_SWITCH_FAIL, CallbackDataCreateU.emptyData());
            } else {
                // 注册失败
                InterfaceImpl.getInstance().getSdkCallback().onBack(MTSCallBackEventType.REGISTER_FAIL, CallbackDataCreateU.emptyData());
                // 返回登录
                LoginFrag.clearOtherFragThenShow(activity);
            }
        }
    }

    @Override
    public void resetGetVerify() {
        cancelGetVerifyTimer();
        // Guarded because the button is null until initViews has run; the button becomes clickable
        // even with an empty account, and getVerifyCode then shows the warning.
        if (btn_mts_get_verify_code != null) {
            btn_mts_get_verify_code.setText(getString(R.string.mts_get_verify_code));
            btn_mts_get_verify_code.setClickable(true);
        }
    }

    private void cancelGetVerifyTimer() {
        // Nulling the field makes repeated calls, such as from onFinish and then onDestroy, do
        // nothing.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void clearTextViewWarning() {
        tv_mts_warning.setText("");
    }

    private void setTextViewWarning(@StringRes int stringResId) {
        tv_mts_warning.setText(stringResId);
    }

    private void setTextViewWarning(String warningStr) {
        tv_mts_warning.setText(warningStr);
    }

    /**
     * Static and bound to the main looper, so the delayed click actions run on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here stops ticks from updating the button after the fragment is destroyed.
        cancelGetVerifyTimer();
    }
}
