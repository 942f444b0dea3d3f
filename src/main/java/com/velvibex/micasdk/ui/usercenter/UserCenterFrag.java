/*
 * Builds the user-center page from the account stored by UserHelper. showUser fills in the account
 * line, the real-name state and the buttons that suit a guest or a full account. It runs again
 * whenever the page comes back into view, and again after loadData's account/info answer refreshes
 * storage. Each button either opens another SDK page in SDKConfig.CONTAINER_ID as a kept page
 * through the activity's fragBackTool, or hands off to InterfaceImpl or CSLib. showUser and the
 * listeners rely on the view fields bound in initViews.
 */
package com.velvibex.micasdk.ui.usercenter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvibex.baselib.sdk.constant.MTSInitParamKey;
import com.velvibex.baselib.utils.StringU;
import com.velvibex.baselib.view.callback.OnceClickListener;
import com.velvibex.cs.sdk.CSLib;
import com.velvibex.micasdk.R;
import com.velvibex.micasdk.base.BaseActivity;
import com.velvibex.micasdk.base.BaseFragment;
import com.velvibex.micasdk.config.SDKConfig;
import com.velvibex.micasdk.config.enums.RealNameType;
import com.velvibex.micasdk.config.enums.ResetPwFrom;
import com.velvibex.micasdk.config.enums.ResetPwType;
import com.velvibex.micasdk.repository.bean.User;
import com.velvibex.micasdk.repository.http.ApiClientAccount;
import com.velvibex.micasdk.repository.http.response.ObserverImpl;
import com.velvibex.micasdk.repository.http.response.Response;
import com.velvibex.micasdk.repository.sharedpf.ConfigsHelper;
import com.velvibex.micasdk.repository.sharedpf.UserHelper;
import com.velvibex.micasdk.sdk.InterfaceImpl;
import com.velvibex.micasdk.ui.realname.RealNameFrag;
import com.velvibex.micasdk.ui.realname.RealNameHadOKFrag;
import com.velvibex.micasdk.ui.register.RegisterFrag;
import com.velvibex.micasdk.ui.resetpw.ResetPwFrag;

/**
 * 用户中心。A guest is led to bind a phone (the register page binds the saved guest); the others
 * get change password and real-name. Closing goes through Back, so FoundationActivity decides
 * (a guest who must register gets the must-register notice instead).
 */
public class UserCenterFrag extends BaseFragment {

    private FrameLayout fl_mts_title_close;
    private TextView tv_mts_title_name;
    private TextView tv_mts_user_account;
    private TextView tv_mts_user_real_state;
    private TextView tv_mts_guest_notice;
    private Button btn_mts_bind_phone;
    private Button btn_mts_change_pw;
    private Button btn_mts_real_name;
    private Button btn_mts_switch_account;
    private Button btn_mts_logout;
    private Button btn_mts_customer_service;
    private TextView tv_mts_service_qq;

    @NonNull
    public static UserCenterFrag newInstance(@NonNull BaseActivity activity) {
        // Reuses the instance already in the fragment manager under the class's canonical name,
        // which is the tag FragBackTool gives shown pages. Opening the center twice therefore
        // keeps one page and its state.
        UserCenterFrag frag = (UserCenterFrag) activity.getSupportFragmentManager().findFragmentByTag(UserCenterFrag.class.getCanonicalName());
        return frag == null ? new UserCenterFrag() : frag;
    }

    @Override
    protected int layoutRId() {
        return R.layout.mts_user_center_frag;
    }

    @Override
    protected void onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState, View rootView) {
    }

    @Override
    protected void initViews() {
        fl_mts_title_close = rootView.findViewById(R.id.fl_mts_title_close);
        tv_mts_title_name = rootView.findViewById(R.id.tv_mts_title_name);
        tv_mts_user_account = rootView.findViewById(R.id.tv_mts_user_account);
        tv_mts_user_real_state = rootView.findViewById(R.id.tv_mts_user_real_state);
        tv_mts_guest_notice = rootView.findViewById(R.id.tv_mts_guest_notice);
        btn_mts_bind_phone = rootView.findViewById(R.id.btn_mts_bind_phone);
        btn_mts_change_pw = rootView.findViewById(R.id.btn_mts_change_pw);
        btn_mts_real_name = rootView.findViewById(R.id.btn_mts_real_name);
        btn_mts_switch_account = rootView.findViewById(R.id.btn_mts_switch_account);
        btn_mts_logout = rootView.findViewById(R.id.btn_mts_logout);
        btn_mts_customer_service = rootView.findViewById(R.id.btn_mts_customer_service);
        tv_mts_service_qq = rootView.findViewById(R.id.tv_mts_service_qq);

        tv_mts_title_name.setText(R.string.mts_user_center_title);
        fl_mts_title_close.setVisibility(View.VISIBLE);
        showUser();
    }

    /**
     * Shows the saved account: phone or email (or 游客), its real-name state, and the buttons that
     * fit it.
     */
    private void showUser() {
        User user = UserHelper.getInstance().getUser(activity);
        // With no saved user, the layout's default texts and button states stay as inflated.
        if (user == null) {
            return;
        }
        boolean isGuest = user.isGuest();
        // A guest's stored account is not shown; the guest label takes its place in the account
        // format string.
        tv_mts_user_account.setText(String.format(getString(R.string.mts_user_center_account),
                isGuest ? getString(R.string.mts_guest_account) : user.getAccount()));
        tv_mts_user_real_state.setText(user.isReal() ? R.string.mts_user_center_real_yes : R.string.mts_user_center_real_no);

        // The guest and non-guest groups are always set opposite to each other, so exactly one
        // group is visible.
        tv_mts_guest_notice.setVisibility(isGuest ? View.VISIBLE : View.GONE);
        btn_mts_bind_phone.setVisibility(isGuest ? View.VISIBLE : View.GONE);
        btn_mts_change_pw.setVisibility(isGuest ? View.GONE : View.VISIBLE);
        btn_mts_real_name.setVisibility(isGuest ? View.GONE : View.VISIBLE);

        String serviceQQ = ConfigsHelper.getInstance().getServiceQQ();
        // The contact line is hidden when getServiceQQ gives null or an empty string, but its text
        // is formatted either way.
        tv_mts_service_qq.setVisibility(StringU.isNotNullOrEmpty(serviceQQ) ? View.VISIBLE : View.GONE);
        tv_mts_service_qq.setText(String.format(getString(R.string.mts_user_center_service_qq), serviceQQ));
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Back from change password, real-name or bind: the saved user may have changed.
        if (!hidden) {
            showUser();
        }
    }

    @Override
    protected void setViewsEvent() {
        fl_mts_title_close.setOnClickListener(new OnceClickListener() {
            @Override
            public void onOnceClick(View v) {
                activity.onBackPressed();
            }
        });

        btn_mts_bind_phone.setOnClickListener(new OnceClickListener() {
            @Override
            public void onOnceClick(View v) {
                // The register page is pushed as a kept page so back returns here, where
                // onHiddenChanged redraws the account once it is bound.
                activity.fragBackTool.show(SDKConfig.CONTAINER_ID, RegisterFrag.newInstance(activity), true);
            }
        });

        btn_mts_change_pw.setOnClickListener(new OnceClickListener() {
            @Override
            public void onOnceClick(View v) {
                User user = UserHelper.getInstance().getUser(activity);
                // 手机帐号优先，与 User.getAccount 一致
                ResetPwType type = user != null && !user.isPhoneUser() ? ResetPwType.EMAIL : ResetPwType.PHONE;
                // A null saved user yields PHONE, because EMAIL is picked only for a stored user
                // that is not a phone user.
                activity.fragBackTool.show(SDKConfig.CONTAINER_ID, ResetPwFrag.newInstance(activity, type, ResetPwFrom.USER_CENTER), true);
            }
        });

        btn_mts_real_name.setOnClickListener(new OnceClickListener() {
            @Override
            public void onOnceClick(View v) {
                User user = UserHelper.getInstance().getUser(activity);
                // A verified account gets the already-done page; an unverified or missing user
                // gets the form in SINGLE mode.
                if (user != null && user.isReal()) {
                    activity.fragBackTool.show(SDKConfig.CONTAINER_ID, RealNameHadOKFrag.newInstance(activity), true);
                } else {
                    activity.fragBackTool.show(SDKConfig.CONTAINER_ID, RealNameFrag.newInstance(activity, RealNameType.SINGLE), true);
                }
            }
        });

        btn_mts_switch_account.setOnClickListener(new OnceClickListener() {
            @Override
            public void onOnceClick(View v) {
                InterfaceImpl.getInstance().accountSwitch(activity);
            }
        });

        btn_mts_logout.setOnClickListener(new OnceClickListener() {
            @Override
            public void onOnceClick(View v) {
                InterfaceImpl.getInstance().logout(activity);
            }
        });

        btn_mts_customer_service.setOnClickListener(new OnceClickListener() {
            @Override
            public void onOnceClick(View v) {
                // The customer-service base comes from the init parameters the game passed;
                // GameRun sets it to the base plus cs/. The current token identifies the user to
                // it. CSLib.start opens RobotActivity, as CustomerServiceTest checks.
                String csBaseUrl = InterfaceImpl.getInstance().getInitParams().get(MTSInitParamKey.SDK_CS_BASE_URL);
                CSLib.start(activity, csBaseUrl, UserHelper.getInstance().getToken(activity));
            }
        });
    }

    /**
     * account/info refreshes the saved user, then the page shows it again.
     */
    @Override
    protected void loadData() {
        // Runs quietly: failures and request errors do nothing, so the page keeps showing the
        // stored data.
        ApiClientAccount.getInstance()
                .accountInfo(this)
                .subscribe(new ObserverImpl<Response<User>>(activity, false) {
                    @Override
                    protected void onResSuccess(Response<User> response) {
                        // The answer goes through refreshLocalUser on the stored user instead of
                        // replacing it, and is then saved and redrawn. With no stored user, the
                        // answer is dropped.
                        User user = UserHelper.getInstance().getUser(activity);
                        if (user == null) {
                            return;
                        }
                        user.refreshLocalUser(response.getData());
                        UserHelper.getInstance().saveUser(activity, user);
                        showUser();
                    }

                    @Override
                    protected void onResFail(Response<User> response) {
                    }

                    @Override
                    protected void onReqError(Throwable e) {
                    }
                });
    }
}
