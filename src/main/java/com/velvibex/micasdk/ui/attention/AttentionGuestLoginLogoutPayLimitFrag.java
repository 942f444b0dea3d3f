/*
 * Shows a notice page for guest accounts and payment limits and runs the action tied to each
 * button, chosen by an AttentionLoginLogoutPayLimitType. newInstance stores the type in the
 * arguments, initViews reads it back, and resetUIByType uses it to pick the visible buttons and
 * their texts. The click listeners read the attentionType field on every click, so resetting the
 * type also changes what the buttons do. Guest login results come in through the IGuestLoginView
 * callbacks, which report a login or account-switch event to the game through the SDK callback.
 */
package com.velvibex.micasdk.ui.attention;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvibex.baselib.sdk.constant.MTSCallBackEventType;
import com.velvibex.baselib.view.callback.OnceClickListener;
import com.velvibex.micasdk.R;
import com.velvibex.micasdk.base.BaseActivity;
import com.velvibex.micasdk.base.BaseMultiplePFragment;
import com.velvibex.micasdk.base.BasePresenter;
import com.velvibex.micasdk.config.SDKConfig;
import com.velvibex.micasdk.config.enums.AttentionLoginLogoutPayLimitType;
import com.velvibex.micasdk.repository.bean.User;
import com.velvibex.micasdk.sdk.InterfaceImpl;
import com.velvibex.micasdk.sdk.utils.CallbackDataCreateU;
import com.velvibex.micasdk.ui.guest.GuestLoginP;
import com.velvibex.micasdk.ui.guest.IGuestLoginView;
import com.velvibex.micasdk.ui.login.LoginFrag;
import com.velvibex.micasdk.ui.register.RegisterFrag;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 提示游客相关和充值权限(次数)限制相关
 */
public class AttentionGuestLoginLogoutPayLimitFrag
    extends BaseMultiplePFragment
    implements IGuestLoginView {

    /**
     * Bundle key under which newInstance stores the type and initViews reads it back.
     */
    private static final String ATTENTION_TYPE = "attention_type";

    /**
     * Row holding the two-button layout; it is hidden only for NONAGE_CANT_CHARGE, where the
     * single button takes its place.
     */
    private RelativeLayout rl_mts_attention_double;

    private TextView tv_mts_title_name;
    private TextView tv_mts_attention_detail;
    private Button   btn_mts_attention_single;
    private Button   btn_mts_attention_double_01;
    private Button   btn_mts_attention_double_02;

    /**
     * Current notice type. The listeners read it at click time instead of capturing it, so
     * resetUIByType changes the button actions without registering the listeners again. The
     * GUEST_CANT_CHARGE default matches the fallback in initViews.
     */
    private AttentionLoginLogoutPayLimitType attentionType = AttentionLoginLogoutPayLimitType.GUEST_CANT_CHARGE;
    /**
     * Created in initPresenter and used only by the left button for GUEST_LOGIN.
     */
    private GuestLoginP                     guestLoginP;

    public AttentionLoginLogoutPayLimitType getAttentionType() {
        return attentionType;
    }

    /**
     * 游客相关和充值权限(次数)限制相关起更新作用
     *
     * @param activity   BaseActivity实例
     * @param type       传入的类型
     *
     * @return 返回本Fragment的实例
     */
    @NonNull
    public static AttentionGuestLoginLogoutPayLimitFrag newInstance(
        @NonNull BaseActivity activity,
        @NonNull AttentionLoginLogoutPayLimitType type
    ) {
        // Looks up an existing instance by its canonical class name tag. A reused instance has its
        // views and type updated at once, and the new Bundle then replaces its arguments, so a
        // later initViews reads the same type.
        AttentionGuestLoginLogoutPayLimitFrag frag = (AttentionGuestLoginLogoutPayLimitFrag) activity.getSupportFragmentManager().findFragmentByTag(AttentionGuestLoginLogoutPayLimitFrag.class.getCanonicalName());
        if (null == frag) {
            frag = new AttentionGuestLoginLogoutPayLimitFrag();
        } else {
            frag.resetUIByType(type);
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable(ATTENTION_TYPE, type);
        frag.setArguments(bundle);

        return frag;
    }

    @Override
    protected int layoutRId() {
        return R.layout.mts_attention_login_logout_pay_limit_frag;
    }

    /**
     * The returned list is the set of presenters handed to the base class; it holds only
     * guestLoginP.
     */
    @Override
    public List<BasePresenter> initPresenter() {
        this.guestLoginP = new GuestLoginP();

        List<BasePresenter> presenters = new ArrayList<>();
        presenters.add(this.guestLoginP);
        return presenters;
    }

    @Override
    protected void initViews() {
        this.tv_mts_title_name = rootView.findViewById(R.id.tv_mts_title_name);
        this.tv_mts_attention_detail = rootView.findViewById(R.id.tv_mts_attention_detail);
        this.btn_mts_attention_single = rootView.findViewById(R.id.btn_mts_attention_single);
        this.rl_mts_attention_double = rootView.findViewById(R.id.rl_mts_attention_double);
        this.btn_mts_attention_double_01 = rootView.findViewById(R.id.btn_mts_attention_double_01);
        this.btn_mts_attention_double_02 = rootView.findViewById(R.id.btn_mts_attention_double_02);

        this.tv_mts_title_name.setText(R.string.mts_attention);

        // A missing type falls back to GUEST_CANT_CHARGE, the same value as the field default.
        Serializable serializable = getArguments().getSerializable(ATTENTION_TYPE);
        resetUIByType(null != serializable ? (AttentionLoginLogoutPayLimitType) serializable : AttentionLoginLogoutPayLimitType.GUEST_CANT_CHARGE);
    }

    /**
     * Because this sets texts and visibility on the view fields, it needs initViews to have found
     * them first.
     */
    public void resetUIByType(AttentionLoginLogoutPayLimitType type) {
        this.attentionType = type;

        // NONAGE_CANT_CHARGE shows only the single button; every other type shows only the
        // two-button row. For example, GUEST_LOGOUT gives a VISIBLE row and a GONE single button.
        this.rl_mts_attention_double.setVisibility(this.attentionType == AttentionLoginLogoutPayLimitType.NONAGE_CANT_CHARGE ? View.GONE : View.VISIBLE);
        this.btn_mts_attention_single.setVisibility(this.attentionType == AttentionLoginLogoutPayLimitType.NONAGE_CANT_CHARGE ? View.VISIBLE : View.GONE);

        switch (this.attentionType) {
            case GUEST_LOGIN:
                this.btn_mts_attention_double_01.setText(R.string.mts_access_in_game);
                this.btn_mts_attention_double_02.setText(R.string.mts_not_use_guest);
                // The guest login detail string is formatted with "1" filling its placeholder.
                this.tv_mts_attention_detail.setText(String.format(this.activity.getString(R.string.mts_guest_login_attention), "1"));
                break;
            case GUEST_CANT_CHARGE:
                this.btn_mts_attention_double_01.setText(R.string.mts_cancel);
                this.btn_mts_attention_double_02.setText(R.string.mts_register_pelnera_passport);
                this.tv_mts_attention_detail.setText(R.string.mts_guest_cant_charge_attention);
                break;
            case NONAGE_CANT_CHARGE:
                this.btn_mts_attention_single.setText(R.string.mts_make_sure);
                this.tv_mts_attention_detail.setText(R.string.mts_nonage_cant_charge_attention);
                break;
            // GUEST_LOGOUT and GUEST_MUST_REGISTER share the same texts and differ only in what
            // the left button does.
            case GUEST_LOGOUT:
            case GUEST_MUST_REGISTER:
                this.btn_mts_attention_double_01.setText(R.string.mts_logout);
                this.btn_mts_attention_double_02.setText(R.string.mts_register);
                this.tv_mts_attention_detail.setText(R.string.mts_guest_logout_attention);
                break;
        }
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected void setViewsEvent() {
        //单button
        btn_mts_attention_single.setOnClickListener(new OnceClickListener() {
            @Override
            public void onOnceClick(View view) {
                // The single button is visible only for NONAGE_CANT_CHARGE, so it reports PAY_FAIL
                // to the game and then closes the activity as ended by the user.
                InterfaceImpl.getInstance().getSdkCallback().onBack(MTSCallBackEventType.PAY_FAIL, CallbackDataCreateU.emptyData());
                activity.finishActByUser();
            }
        });

        //双button, 左
        this.btn_mts_attention_double_01.setOnClickListener(new OnceClickListener() {
            @Override
            public void onOnceClick(View v) {
                // There is no NONAGE_CANT_CHARGE case, since the two-button row is hidden for that
                // type.
                switch (attentionType) {
                    case GUEST_LOGIN:
                        // The guest login outcome is handled in onGuestLoginSuccess and
                        // guestLoginCallbackGame below, not here.
                        guestLoginP.guestRegister();
                        break;
                    case GUEST_CANT_CHARGE:
                        // Cancelling a blocked guest payment reports PAY_FAIL before closing, so
                        // the game learns the payment did not happen.
                        InterfaceImpl.getInstance().getSdkCallback().onBack(MTSCallBackEventType.PAY_FAIL, CallbackDataCreateU.emptyData());
                        activity.finishActByUser();
                        break;
                    case GUEST_LOGOUT:
                        // During an account switch, logging out leads back to the login page in
                        // the same container instead of ending the session.
                        if (InterfaceImpl.getInstance().isAccountSwitchOperation()) {
                            activity.fragBackTool.show(SDKConfig.CONTAINER_ID, LoginFrag.newInstance(activity), true);
                        } else {
                            InterfaceImpl.getInstance().normalLogout(activity);
                        }
                        break;
                    case GUEST_MUST_REGISTER:
                        // GUEST_MUST_REGISTER hands the exit to antiAddictionOut instead of the
                        // plain logout used for GUEST_LOGOUT.
                        InterfaceImpl.getInstance().antiAddictionOut(activity);
                        break;
                }
            }
        });

        //双button, 右
        this.btn_mts_attention_double_02.setOnClickListener(new OnceClickListener() {
            @Override
            public void onOnceClick(View v) {
                switch (attentionType) {
                    case GUEST_LOGIN:
                        // Refusing guest login simply goes back to the previous page.
                        activity.onBackPressed();
                        break;
                    case GUEST_CANT_CHARGE:
                        // Only the pay notice ends a payment; then, like the others, the register
                        // page opens.
                        InterfaceImpl.getInstance().getSdkCallback().onBack(MTSCallBackEventType.PAY_FAIL, CallbackDataCreateU.emptyData());
                    case GUEST_LOGOUT:
                    case GUEST_MUST_REGISTER:
                        // Opens the register page in the SDK container. GUEST_CANT_CHARGE also
                        // ends up here after its PAY_FAIL report.
                        activity.fragBackTool.show(SDKConfig.CONTAINER_ID, RegisterFrag.newInstance(activity), true);
                        break;
                }
            }
        });
    }

    /**
     * 游客登录成功回调
     */
    @Override
    public void onGuestLoginSuccess(@NonNull User user) {
        // A successful login delegates with a non-null user, so it always takes the success branch
        // below.
        guestLoginCallbackGame(user);
    }

    @Override
    public void guestLoginCallbackGame(@Nullable User user) {
        // A null user means failure. The event is chosen by whether an account switch is under
        // way: switching with a user gives ACCOUNT_SWITCH_SUCCESS, and not switching with null
        // gives LOGIN_FAIL.
        if (null != user) {           //登录成功
            if (InterfaceImpl.getInstance().isAccountSwitchOperation()) {
                InterfaceImpl.getInstance().getSdkCallback().onBack(MTSCallBackEventType.ACCOUNT_SWITCH_SUCCESS, CallbackDataCreateU.userData(user));
            } else {
                InterfaceImpl.getInstance().getSdkCallback().onBack(MTSCallBackEventType.LOGIN_SUCCESS, CallbackDataCreateU.userData(user));
            }

            // Only success closes the activity; on failure the notice page stays open.
            this.activity.finishActNormal();
        } else {
            if (InterfaceImpl.getInstance().isAccountSwitchOperation()) {
                // When a switch fails, the user from before the switch is saved to shared
                // preferences before ACCOUNT_SWITCH_FAIL is reported.
                InterfaceImpl.getInstance().saveBeforeAccountSwitchUserInSP(activity);
                InterfaceImpl.getInstance().getSdkCallback().onBack(MTSCallBackEventType.ACCOUNT_SWITCH_FAIL, CallbackDataCreateU.emptyData());
            } else {
                InterfaceImpl.getInstance().getSdkCallback().onBack(MTSCallBackEventType.LOGIN_FAIL, CallbackDataCreateU.emptyData());
            }
        }
    }
}
