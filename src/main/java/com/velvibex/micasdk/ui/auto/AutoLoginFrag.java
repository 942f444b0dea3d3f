/*
 * Logs in with the saved account after a short pause. loadData reads the saved user, shows its
 * account and posts autoLogin on the main thread after SWITCH_CHOICE_MILLIS; during that pause the
 * switch link cancels the post and opens the login page. autoLogin sends the request, refreshes
 * and saves the local user, and runs the game-service check, after which it either reports
 * LOGIN_SUCCESS and finishes or opens real-name verification. Every failure, including a closed
 * game service, falls back to the login page.
 */
package com.velvibex.micasdk.ui.auto;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvibex.baselib.sdk.constant.MTSCallBackEventType;
import com.velvibex.baselib.view.callback.OnceClickListener;
import com.velvibex.micasdk.R;
import com.velvibex.micasdk.base.BaseActivity;
import com.velvibex.micasdk.base.BaseFragment;
import com.velvibex.micasdk.config.enums.RealNameType;
import com.velvibex.micasdk.custom.notify.OneBtnNoticeSmallBtnDialog;
import com.velvibex.micasdk.repository.bean.User;
import com.velvibex.micasdk.repository.http.ApiClientAccount;
import com.velvibex.micasdk.repository.http.response.ObserverImpl;
import com.velvibex.micasdk.repository.http.response.Response;
import com.velvibex.micasdk.repository.sharedpf.ConfigsHelper;
import com.velvibex.micasdk.repository.sharedpf.UserHelper;
import com.velvibex.micasdk.sdk.InterfaceImpl;
import com.velvibex.micasdk.sdk.InterfaceImplHelper;
import com.velvibex.micasdk.sdk.utils.CallbackDataCreateU;
import com.velvibex.micasdk.ui.login.LoginFrag;
import com.velvibex.micasdk.ui.realname.RealNameFrag;

/**
 * 自动登录：shows the saved account with a switch choice for a moment, then logs in with the saved
 * token and ends like a login (game-service check, real-name when required, LOGIN_SUCCESS).
 */
public class AutoLoginFrag extends BaseFragment {

    /**
     * How long the switch-account choice stays before the request goes out.
     */
    private static final long SWITCH_CHOICE_MILLIS = 2000L;
    /**
     * Static, so every instance shares it; each removal passes this instance's runnable, so only
     * this instance's own post is cancelled.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private TextView tv_mts_auto_login_account;
    private TextView tv_mts_auto_login_switch;

    /**
     * Kept in a field so the same object that is posted can later be removed.
     */
    private final Runnable autoLoginRunnable = this::autoLogin;

    @NonNull
    public static AutoLoginFrag newInstance(@NonNull BaseActivity activity) {
        // Reuses a fragment registered under the class's canonical name, otherwise creates one.
        AutoLoginFrag frag = (AutoLoginFrag) activity.getSupportFragmentManager().findFragmentByTag(AutoLoginFrag.class.getCanonicalName());
        return frag == null ? new AutoLoginFrag() : frag;
    }

    @Override
    protected int layoutRId() {
        return R.layout.mts_auto_login_frag;
    }

    @Override
    protected void onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState, View rootView) {
    }

    @Override
    protected void initViews() {
        tv_mts_auto_login_account = rootView.findViewById(R.id.tv_mts_auto_login_account);
        tv_mts_auto_login_switch = rootView.findViewById(R.id.tv_mts_auto_login_switch);
    }

    @Override
    protected void setViewsEvent() {
        tv_mts_auto_login_switch.setOnClickListener(new OnceClickListener() {
            @Override
            public void onOnceClick(View v) {
                toLoginPage();
            }
        });
    }

    @Override
    protected void loadData() {
        User user = UserHelper.getInstance().getUser(activity);
        // With no saved user there is nothing to log in with, so the login page opens at once.
        if (user == null) {
            toLoginPage();
            return;
        }
        // A guest is shown as a fixed label instead of an account name.
        String account = user.isGuest() ? getString(R.string.mts_guest_account) : user.getAccount();
        tv_mts_auto_login_account.setText(String.format(getString(R.string.mts_auto_login_account), account));
        // With 2000 ms, the request goes out two seconds after loading unless the switch link or
        // destruction of the view cancels it first.
        mainHandler.postDelayed(autoLoginRunnable, SWITCH_CHOICE_MILLIS);
    }

    private void toLoginPage() {
        // Cancelling first keeps a pending auto login from firing after the user has chosen to
        // switch.
        mainHandler.removeCallbacks(autoLoginRunnable);
        LoginFrag.clearOtherFragThenShow(activity);
    }

    /**
     * account/auto_login sends the saved token (ApiCommon reads it from UserHelper).
     */
    private void autoLogin() {
        // Once the request is out, switching is disabled so the login page and the login result
        // cannot both act.
        tv_mts_auto_login_switch.setEnabled(false);
        ApiClientAccount.getInstance()
                .autoLogin(this)
                .subscribe(new ObserverImpl<Response<User>>(activity, false) {
                    @Override
                    protected void onResSuccess(Response<User> response) {
                        // The saved user is refreshed from the response and written back, so the
                        // steps below and later reads through UserHelper use the updated data.
                        User nowUser = UserHelper.getInstance().getUser(activity);
                        nowUser.refreshLocalUser(response.getData());
                        UserHelper.getInstance().saveUser(activity, nowUser);
                        checkGameService(nowUser);
                    }

                    @Override
                    protected void onResFail(Response<User> response) {
                        // A refused response and a request error both fall back to the login page
                        // without a callback to the game.
                        toLoginPage();
                    }

                    @Override
                    protected void onReqError(Throwable e) {
                        toLoginPage();
                    }
                });
    }

    /**
     * 请求Game-Service，判断游戏是否已经暂停提供服务 (as LoginP).
     */
    private void checkGameService(User nowUser) {
        InterfaceImplHelper.getInstance().getGameServiceState(this, new InterfaceImplHelper.OnGameServiceStateChecked() {
            @Override
            public void onChecked(boolean gameServiceClosed, String closeNotice) {
                if (gameServiceClosed) {
                    InterfaceImplHelper.getInstance().showGameServiceClosedDialog(activity, closeNotice, new OneBtnNoticeSmallBtnDialog.OnDialogClick() {
                        @Override
                        public void onBtnClick() {
                            // A closed service reports LOGIN_FAIL with an empty map before
                            // returning to the login page.
                            InterfaceImpl.getInstance().getSdkCallback().onBack(MTSCallBackEventType.LOGIN_FAIL, CallbackDataCreateU.emptyData());
                            toLoginPage();
                        }
                    });
                } else {
                    onLoginSuccess(nowUser);
                }
            }
        });
    }

    /**
     * Same rule as LoginFrag (real-name first when the config requires it); guests skip it, as in
     * the guest login.
     */
    private void onLoginSuccess(@NonNull User nowUser) {
        // Example: a guest goes straight to LOGIN_SUCCESS, and a non-guest without real-name is
        // sent to RealNameFrag only when isMustRealName is true, otherwise they succeed as well.
        if (nowUser.isGuest() || nowUser.isReal() || !ConfigsHelper.getInstance().isMustRealName()) {
            InterfaceImpl.getInstance().getSdkCallback().onBack(MTSCallBackEventType.LOGIN_SUCCESS, CallbackDataCreateU.userData(nowUser));
            activity.finishActNormal();
        } else {
            RealNameFrag.clearOtherFragThenShow(activity, RealNameType.LOGIN);
        }
    }

    @Override
    public void onDestroyView() {
        // Stops a pending autoLogin from running after the views it disables are gone.
        mainHandler.removeCallbacks(autoLoginRunnable);
        super.onDestroyView();
    }
}
