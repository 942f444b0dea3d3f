/*
 * Password reset page with two modes chosen by ResetPwType; ResetPwFrom decides the title, whether
 * the account is fixed to the saved user, and where success leads. resetType stores the mode and
 * redraws the form, and it runs from both newInstance and initViews, so a reused page can switch
 * modes. Button actions hide the keyboard and run 50 ms later on the main thread; each checks the
 * input in a fixed order, shows the first problem in tv_mts_warning and only then calls ResetPwP,
 * whose answers come back through IResetPwView. A 60 s CountDownTimer locks the get-code button
 * between requests.
 */
package com.velvibex.micasdk.ui.resetpw;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.velvibex.baselib.utils.NetU;
import com.velvibex.baselib.utils.SoftKeyboardU;
import com.velvibex.baselib.utils.StringU;
import com.velvibex.baselib.view.callback.OnceClickListener;
import com.velvibex.micasdk.R;
import com.velvibex.micasdk.base.BaseActivity;
import com.velvibex.micasdk.base.BaseBindPFragment;
import com.velvibex.micasdk.base.BasePresenter;
import com.velvibex.micasdk.config.SDKConfig;
import com.velvibex.micasdk.config.enums.ResetPwFrom;
import com.velvibex.micasdk.config.enums.ResetPwType;
import com.velvibex.micasdk.repository.bean.User;
import com.velvibex.micasdk.repository.sharedpf.UserHelper;
import com.velvibex.micasdk.ui.login.LoginFrag;

/**
 * 重置/修改密码。PHONE: phone, SMS code, new password. EMAIL: email, new password. Afterwards back
 * to login (OTHERS) or to the user center (USER_CENTER).
 */
public class ResetPwFrag extends BaseBindPFragment implements IResetPwView {

    private static final String RESET_PW_TYPE = "reset_pw_type";
    private static final String RESET_PW_FROM = "reset_pw_from";
    // 验证码倒计时：60s，每秒刷新
    private static final long TIMER_MILLIS_TOTAL = 60000;
    private static final long TIMER_MILLIS_INTERVAL = 1000;
    /**
     * Static and bound to the main looper, so the delayed actions always run on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ResetPwP resetPwP;
    /**
     * Defaults until resetType sets the values from the arguments.
     */
    private ResetPwType resetPwType = ResetPwType.PHONE;
    private ResetPwFrom resetPwFrom = ResetPwFrom.OTHERS;
    /**
     * Password visibility survives a mode switch, because resetType does not touch it.
     */
    private boolean isShowPw = false;
    /**
     * Null when no countdown is running; cancelGetVerifyTimer clears it.
     */
    private CodeCountDownTimer timer;

    private FrameLayout fl_mts_title_back;
    private TextView tv_mts_title_name;
    private TextView tv_mts_warning;
    private EditText edt_mts_account;
    private LinearLayout ll_mts_verify_code_row;
    private EditText edt_mts_verify_code;
    private Button btn_mts_get_verify_code;
    private EditText edt_mts_pw;
    private FrameLayout fl_mts_to_see_pw;
    private ImageView iv_mts_yes_or_no_see_pw;
    private Button btn_mts_submit;

    @NonNull
    public static ResetPwFrag newInstance(@NonNull BaseActivity activity, ResetPwType resetPwType, ResetPwFrom resetPwFrom) {
        // A fragment already registered under this class's canonical name is reused with new
        // arguments.
        ResetPwFrag frag = (ResetPwFrag) activity.getSupportFragmentManager().findFragmentByTag(ResetPwFrag.class.getCanonicalName());
        if (frag == null) {
            frag = new ResetPwFrag();
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable(RESET_PW_TYPE, resetPwType);
        bundle.putSerializable(RESET_PW_FROM, resetPwFrom);
        frag.setArguments(bundle);
        // A reused instance may already have its views: redraw them for the new type.
        frag.resetType(resetPwType, resetPwFrom);
        return frag;
    }

    @Override
    public BasePresenter initPresenter() {
        return resetPwP = new ResetPwP();
    }

    @Override
    protected int layoutRId() {
        return R.layout.mts_reset_pw_frag;
    }

    @Override
    protected void initViews() {
        fl_mts_title_back = rootView.findViewById(R.id.fl_mts_title_back);
        tv_mts_title_name = rootView.findViewById(R.id.tv_mts_title_name);
        tv_mts_warning = rootView.findViewById(R.id.tv_mts_warning);
        edt_mts_account = rootView.findViewById(R.id.edt_mts_account);
        ll_mts_verify_code_row = rootView.findViewById(R.id.ll_mts_verify_code_row);
        edt_mts_verify_code = rootView.findViewById(R.id.edt_mts_verify_code);
        btn_mts_get_verify_code = rootView.findViewById(R.id.btn_mts_get_verify_code);
        edt_mts_pw = rootView.findViewById(R.id.edt_mts_pw);
        fl_mts_to_see_pw = rootView.findViewById(R.id.fl_mts_to_see_pw);
        iv_mts_yes_or_no_see_pw = rootView.findViewById(R.id.iv_mts_yes_or_no_see_pw);
        btn_mts_submit = rootView.findViewById(R.id.btn_mts_submit);

        fl_mts_title_back.setVisibility(View.VISIBLE);
        // newInstance always sets the arguments; reading them here restores the mode when the view
        // is rebuilt.
        resetType((ResetPwType) getArguments().getSerializable(RESET_PW_TYPE), (ResetPwFrom) getArguments().getSerializable(RESET_PW_FROM));
    }

    /**
     * Keeps the type and, once the views exist, redraws the page for it.
     */
    private void resetType(ResetPwType type, ResetPwFrom from) {
        resetPwType = type;
        resetPwFrom = from;
        // Before initViews the views are null, so only the mode is stored; initViews calls this
        // method again to draw it.
        if (tv_mts_title_name == null) {
            return;
        }
        boolean byPhone = resetPwType == ResetPwType.PHONE;
        // USER_CENTER takes precedence over the type: a user-center request always shows the
        // change-password title, whatever the channel.
        tv_mts_title_name.setText(resetPwFrom == ResetPwFrom.USER_CENTER ? R.string.mts_change_pw_title
                : byPhone ? R.string.mts_reset_pw_by_phone_title : R.string.mts_reset_pw_by_email_title);
        edt_mts_account.setHint(byPhone ? R.string.mts_please_input_phone : R.string.mts_reset_pw_input_email);
        // The email mode needs both flags ORed, so the keyboard is text with the email variation.
        edt_mts_account.setInputType(byPhone ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Only the phone mode needs an SMS code, so for email the row is hidden, not just emptied.
        ll_mts_verify_code_row.setVisibility(byPhone ? View.VISIBLE : View.GONE);

        // 用户中心：只能修改当前帐号的密码
        String account = "";
        if (resetPwFrom == ResetPwFrom.USER_CENTER) {
            // If no user is saved, the account field stays empty; the field is disabled whenever
            // the source is USER_CENTER.
            User user = UserHelper.getInstance().getUser(activity);
            if (user != null) {
                account = byPhone ? user.getPhoneNum() : user.getEmail();
            }
        }
        edt_mts_account.setText(account);
        edt_mts_account.setEnabled(resetPwFrom != ResetPwFrom.USER_CENTER);
        // Code, password and warning are cleared on every redraw, so nothing typed in one mode
        // carries over to the other.
        edt_mts_verify_code.setText("");
        edt_mts_pw.setText("");
        clearTextViewWarning();
    }

    @Override
    protected void setViewsEvent() {
        fl_mts_title_back.setOnClickListener(new OnceClickListener() {
            @Override
            public void onOnceClick(View v) {
                activity.onBackPressed();
            }
        });

        btn_mts_get_verify_code.setOnClickListener(new OnceClickListener() {
            @Override
            public void onOnceClick(View v) {
                SoftKeyboardU.hideSoftKeyboard(activity);
                // Validation and the request run 50 ms after the hide-keyboard call instead of
                // inside the click.
                mainHandler.postDelayed(ResetPwFrag.this::getVerifyCode, 50);
            }
        });

        fl_mts_to_see_pw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setTransformationMethod can reset the cursor, so its position is saved first and
                // restored after the switch.
                int index = edt_mts_pw.getSelectionStart();
                isShowPw = !isShowPw;
                iv_mts_yes_or_no_see_pw.setImageResource(isShowPw ? R.drawable.mts_ic_see_pw_yes : R.drawable.mts_ic_see_pw_no);
                edt_mts_pw.setTransformationMethod(isShowPw ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
                edt_mts_pw.setSelection(index);
            }
        });

        btn_mts_submit.setOnClickListener(new OnceClickListener() {
            @Override
            public void onOnceClick(View v) {
                SoftKeyboardU.hideSoftKeyboard(activity);
                mainHandler.postDelayed(ResetPwFrag.this::submit, 50);
            }
        });
    }

    @Override
    protected void loadData() {
    }

    private void getVerifyCode() {
        // No request is made without network; the message goes to the dialog rather than to the
        // warning line.
        if (!NetU.isNetOK(activity)) {
            activity.getMsgDialog().show(getString(R.string.mts_need_check_net_setting));
            return;
        }
        // In email mode this button's row is hidden, so the field here holds a phone number.
        String phone = edt_mts_account.getText().toString();
        if (StringU.isNullOrEmpty(phone)) {
            setTextViewWarning(R.string.mts_please_input_phone);
            return;
        }
        if (!StringU.isPhone(phone)) {
            setTextViewWarning(R.string.mts_phone_error);
            return;
        }
        clearTextViewWarning();

        // 倒计时结束前不能再次获取
        timer = new CodeCountDownTimer(TIMER_MILLIS_TOTAL, TIMER_MILLIS_INTERVAL);
        // The countdown starts and the button is locked before the request is sent, so a quick
        // second tap cannot send another; resetGetVerify can unlock it early.
        timer.start();
        btn_mts_get_verify_code.setClickable(false);
        resetPwP.getVerifyCode(phone, SDKConfig.PHONE_AREA);
    }

    private void submit() {
        if (!NetU.isNetOK(activity)) {
            activity.getMsgDialog().show(getString(R.string.mts_need_check_net_setting));
            return;
        }
        String account = edt_mts_account.getText().toString();
        String pw = edt_mts_pw.getText().toString();
        String verifyCode = edt_mts_verify_code.getText().toString();

        // Checks run in a fixed order and stop at the first failure; for example, a valid phone
        // with an empty code reports the missing code even if the password is also empty.
        if (resetPwType == ResetPwType.PHONE) {
            if (StringU.isNullOrEmpty(account)) {
                setTextViewWarning(R.string.mts_please_input_phone);
            } else if (!StringU.isPhone(account)) {
                setTextViewWarning(R.string.mts_phone_error);
            } else if (StringU.isNullOrEmpty(verifyCode)) {
                setTextViewWarning(R.string.mts_please_input_verify_code);
            } else if (StringU.isNullOrEmpty(pw)) {
                setTextViewWarning(R.string.mts_please_input_pw);
            } else if (!StringU.isPassword(pw)) {
                setTextViewWarning(R.string.mts_pw_format_error);
            } else {
                clearTextViewWarning();
                // SDKConfig.PHONE_AREA is sent with the phone in both the code request and the
                // change request.
                resetPwP.phoneChangePassword(account, SDKConfig.PHONE_AREA, pw, verifyCode);
            }
        } else {
            // The email branch ignores the code field.
            if (StringU.isNullOrEmpty(account)) {
                setTextViewWarning(R.string.mts_reset_pw_input_email);
            } else if (!StringU.isEmail(account)) {
                setTextViewWarning(R.string.mts_reset_pw_email_error);
            } else if (StringU.isNullOrEmpty(pw)) {
                setTextViewWarning(R.string.mts_please_input_pw);
            } else if (!StringU.isPassword(pw)) {
                setTextViewWarning(R.string.mts_pw_format_error);
            } else {
                clearTextViewWarning();
                resetPwP.emailChangePassword(account, pw);
            }
        }
    }

    @Override
    public void onChangePwSuccess() {
        // The page changes once the message has closed (MsgDialog ends with cancel()).
        activity.getMsgDialog()
                .setDurationMillis(2000L)
                .show(getString(R.string.mts_reset_pw_success))
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Runs when the 2 s message closes: from the user center, the back stack
                        // steps back once; otherwise every other page is cleared and login is
                        // shown.
                        if (resetPwFrom == ResetPwFrom.USER_CENTER) {
                            activity.fragBackTool.back();
                        } else {
                            LoginFrag.clearOtherFragThenShow(activity);
                        }
                    }
                });
    }

    @Override
    public void onChangePwFail() {
        // ObserverImpl has already shown the server's message; the inputs stay for a retry.
    }

    @Override
    public void resetGetVerify() {
        // Cancels a running countdown first, so onTick cannot overwrite the restored label.
        cancelGetVerifyTimer();
        // The null check allows this call before initViews, when the button does not exist yet.
        if (btn_mts_get_verify_code != null) {
            btn_mts_get_verify_code.setText(R.string.mts_get_verify_code);
            btn_mts_get_verify_code.setClickable(true);
        }
    }

    private class CodeCountDownTimer extends CountDownTimer {

        CodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds left, rounded down, e.g. 42500 ms → 42s.
            btn_mts_get_verify_code.setText(getString(R.string.mts_retry_get_verify) + "(" + (millisUntilFinished / 1000) + "s)");
        }

        @Override
        public void onFinish() {
            // At the end of the 60 s, the button is restored through the same path the view
            // interface uses.
            resetGetVerify();
        }
    }

    private void cancelGetVerifyTimer() {
        if (timer != null) {
            // Nulling the field means a later call finds no timer to cancel.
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the countdown so that no tick touches the button after the page is destroyed.
        cancelGetVerifyTimer();
    }
}
