/*
 * Screen where a user enters a real name and an ID card number for verification, next to a notice
 * text whose scroll position and a vertical seek bar follow each other in both directions.
 * Pressing confirm hides the keyboard, waits briefly, validates the input, asks for confirmation
 * in a dialog and then hands the data to RealNameP. Results arrive through the IRealNameView
 * methods, where realNameType, taken from the fragment arguments, decides which event goes to the
 * SDK callback, or whether the guest flow moves on to its success page.
 */
package com.velvibex.micasdk.ui.realname;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvibex.baselib.sdk.constant.MTSCallBackEventType;
import com.velvibex.baselib.utils.NetU;
import com.velvibex.baselib.utils.SoftKeyboardU;
import com.velvibex.baselib.utils.StringU;
import com.velvibex.baselib.view.callback.OnceClickListener;
import com.velvibex.micasdk.R;
import com.velvibex.micasdk.base.BaseActivity;
import com.velvibex.micasdk.base.BaseBindPFragment;
import com.velvibex.micasdk.base.BasePresenter;
import com.velvibex.micasdk.config.SDKConfig;
import com.velvibex.micasdk.config.enums.RealNameType;
import com.velvibex.micasdk.custom.notify.RealNameNoticeDialog;
import com.velvibex.micasdk.custom.views.AgreementScrollView;
import com.velvibex.micasdk.custom.views.seek.OnRangeChangedListener;
import com.velvibex.micasdk.custom.views.seek.RangeSeekBar;
import com.velvibex.micasdk.custom.views.seek.VerticalRangeSeekBar;
import com.velvibex.micasdk.repository.bean.User;
import com.velvibex.micasdk.sdk.InterfaceImpl;
import com.velvibex.micasdk.sdk.utils.CallbackDataCreateU;
import com.velvibex.micasdk.ui.FoundationActivity;
import com.velvibex.micasdk.ui.guest.GuestRegisterSuccessFrag;

import java.io.Serializable;

/**
 * 实名
 */
public class RealNameFrag extends BaseBindPFragment implements IRealNameView {
    /**
     * Shared main-looper handler for the delayed submit, so submitRealName runs on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Argument key under which newInstance stores the RealNameType and initViews reads it back.
     */
    private static final String REAL_NAME_TYPE = "real_name_type";
    private Button btn_mts_make_sure;

    private VerticalRangeSeekBar seek_mts_real_name_notice_nonage;
    private AgreementScrollView sv_mts_real_name_notice_nonage;
    private TextView tv_mts_real_name_notice_nonage_detail, tv_mts_title_name;
    private EditText edt_mts_real_name, edt_mts_id_card;
    private boolean isRealSuccess = false;

    private RealNameNoticeDialog realNameNoticeDialog;
    private RealNameP realNameP;

    // 实名来源：登录后实名，注册后实名，单实名，游客绑定手机实名
    private RealNameType realNameType = RealNameType.LOGIN;

    public RealNameType getRealNameType() {
        return realNameType;
    }

    public RealNameNoticeDialog getRealNameNoticeDialog() {
        return realNameNoticeDialog;
    }

    @NonNull
    public static RealNameFrag newInstance(@NonNull BaseActivity activity, RealNameType realNameType) {
        // Reuses a fragment already registered under the class's canonical name as its tag and
        // updates its type at once; in both cases fresh arguments replace the old ones, so
        // initViews later reads the new type.
        RealNameFrag frag = (RealNameFrag) activity.getSupportFragmentManager().findFragmentByTag(RealNameFrag.class.getCanonicalName());

        if (frag == null) {
            frag = new RealNameFrag();
        } else {
            frag.resetType(realNameType);
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable(REAL_NAME_TYPE, realNameType);
        frag.setArguments(bundle);
        return frag;
    }

    /**
     * Gives a FoundationActivity its background first, then clears the other fragments through
     * fragBackTool and shows this one in the SDK container.
     */
    public static void clearOtherFragThenShow(BaseActivity activity, RealNameType realNameType) {
        if (activity != null) {
            if (activity instanceof FoundationActivity) {
                ((FoundationActivity) activity).setBackground();
            }
        }
        RealNameFrag realNameFrag = RealNameFrag.newInstance(activity, realNameType);
        activity.fragBackTool.clear(realNameFrag);
        activity.fragBackTool.show(SDKConfig.CONTAINER_ID, realNameFrag, true);
    }

    public RealNameFrag() {
    }

    @Override
    public BasePresenter initPresenter() {
        realNameP = new RealNameP();
        return realNameP;
    }

    @Override
    protected int layoutRId() {
        return R.layout.mts_real_name_frag;
    }

    @Override
    protected void initViews() {
        tv_mts_title_name = rootView.findViewById(R.id.tv_mts_title_name);
        tv_mts_real_name_notice_nonage_detail = rootView.findViewById(R.id.tv_mts_real_name_notice_nonage_detail);
        sv_mts_real_name_notice_nonage = rootView.findViewById(R.id.sv_mts_real_name_notice_nonage);
        seek_mts_real_name_notice_nonage = rootView.findViewById(R.id.seek_mts_real_name_notice_nonage);
        edt_mts_real_name = rootView.findViewById(R.id.edt_mts_real_name);
        edt_mts_id_card = rootView.findViewById(R.id.edt_mts_id_card);
        btn_mts_make_sure = rootView.findViewById(R.id.btn_mts_make_sure);

        tv_mts_title_name.setText(R.string.mts_real_name_title);

        // A type missing from the arguments falls back to LOGIN, the same default as the field.
        Serializable type = getArguments().getSerializable(REAL_NAME_TYPE);
        resetType(type != null ? (RealNameType) type : RealNameType.LOGIN);
    }

    public void resetType(RealNameType realNameType) {
        this.realNameType = realNameType;
    }

    @Override
    protected void setViewsEvent() {
        // 控制滚动条
        sv_mts_real_name_notice_nonage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Turns the scroll offset into a fraction of the scrollable range. Example:
                    // scrollY 250 with content 1500 and viewport 500 gives 250 / 1000 = 0.25,
                    // which with a max progress of 100 sets progress 25; the bar is updated in a
                    // post, after the current touch event.
                    final float per = (float) v.getScrollY() / (sv_mts_real_name_notice_nonage.getChildAt(0).getMeasuredHeight() - v.getHeight());
                    seek_mts_real_name_notice_nonage.post(new Runnable() {
                        @Override
                        public void run() {
                            seek_mts_real_name_notice_nonage.setProgress((int) (seek_mts_real_name_notice_nonage.getMaxProgress() * per));
                        }
                    });
                }
                // Returning false leaves the touch to the scroll view itself, so normal scrolling
                // still happens.
                return false;
            }
        });
        seek_mts_real_name_notice_nonage.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                // The reverse mapping multiplies by the scrollable range, content height minus
                // viewport. Example: 0.25 of 1500 - 500 scrolls to 250.
                final float per = leftValue / view.getMaxProgress();
                // Only changes the seek bar marks as user-made move the text, which keeps progress
                // set from the scroll listener from scrolling the view again.
                if (isFromUser) {
                    sv_mts_real_name_notice_nonage.post(new Runnable() {
                        @Override
                        public void run() {
                            sv_mts_real_name_notice_nonage.scrollTo(0, (int) (per * (sv_mts_real_name_notice_nonage.getChildAt(0).getMeasuredHeight() - sv_mts_real_name_notice_nonage.getHeight())));
                        }
                    });
                }
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }
        });

        // 点击确认
        btn_mts_make_sure.setOnClickListener(new OnceClickListener() {
            @Override
            public void onOnceClick(View v) {
                // 隐藏键盘
                SoftKeyboardU.hideSoftKeyboard(activity);
                // 延迟提交，等待软键盘隐藏
                mainHandler.postDelayed(() -> submitRealName(), 50);
            }
        });
    }

    /**
     * Runs the checks in order (network, then empty fields, then name length and the brief ID
     * check) and stops at the first failure with a message; both input checks show the same
     * 3-second text.
     */
    private void submitRealName() {
        if (!NetU.isNetOK(activity)) {
            activity.getMsgDialog().show(getString(R.string.mts_need_check_net_setting));
            return;
        }

        final String realName = edt_mts_real_name.getText().toString();
        final String idCard = edt_mts_id_card.getText().toString();

        if (StringU.isNullOrEmpty(realName) || StringU.isNullOrEmpty(idCard)) {
            activity.getMsgDialog().setDurationMillis(3000).show(getString(R.string.mts_please_input_right_name_and_id_card));
            return;
        }

        // A one-character name fails here even when the ID passes.
        if (realName.length() < 2 || !StringU.checkIdCardBrief(idCard)) {
            activity.getMsgDialog().setDurationMillis(3000).show(getString(R.string.mts_please_input_right_name_and_id_card));
            return;
        }

        // The dialog is created once and reused on later submits; onDestroy dismisses it.
        if (realNameNoticeDialog == null) {
            realNameNoticeDialog = new RealNameNoticeDialog(activity);
        }

        realNameNoticeDialog.setContent(getString(R.string.mts_real_name_submit_notice));

        realNameNoticeDialog.show(new RealNameNoticeDialog.OnDialogClick() {
            @Override
            public void onSure() {
                // Sends the first ID card type from the presenter's list, so that list must hold
                // at least one entry by the time the user confirms.
                realNameP.realName(realName, idCard, realNameP.getIdCardTypeList().get(0).getId());
            }

            @Override
            public void onCancel() {
            }
        });
    }

    @Override
    protected void loadData() {
        realNameP.load();
    }

    @Override
    public void onRealNameSuccess(@NonNull User user) {
        // Guest phone binding skips the game callback and the finish; it replaces the fragments
        // with the guest registration success page instead.
        if (getRealNameType() == RealNameType.GUEST_BIND_PHONE) {
            // 这里不回调。游客绑定手机成功，添加游客注册成功页面
            GuestRegisterSuccessFrag.clearOtherFragThenShow(activity);
            return;
        }

        // 实名成功后，通知游戏方
        callBackToGame(user);
        // The game is notified before the activity closes.
        activity.finishActNormal();
    }

    @Override
    public void onRealNameFailNotifyToReLogin() {
        activity.getMsgDialog().setDurationMillis(3000).show(getString(R.string.mts_real_name_fail_try_restart));
    }

    @Override
    public void callBackToGame(@Nullable User user) {
        // An account switch overrides realNameType and reports switch success or failure.
        // Otherwise the event follows the type: on success SINGLE refreshes account info while
        // REGISTER and LOGIN report success, and on failure REGISTER, LOGIN and GUEST_BIND_PHONE
        // report failure with empty data; any other pair of type and outcome sends nothing.
        if (user != null) {
            isRealSuccess = true;
            // 实名成功，通知游戏方
            if (InterfaceImpl.getInstance().isAccountSwitchOperation()) {
                InterfaceImpl.getInstance().getSdkCallback().onBack(MTSCallBackEventType.ACCOUNT_SWITCH_SUCCESS, CallbackDataCreateU.userData(user));
            } else {
                switch (getRealNameType()) {
                    case SINGLE:
                        InterfaceImpl.getInstance().getSdkCallback().onBack(MTSCallBackEventType.ACCOUNT_INFO_REFRESH, CallbackDataCreateU.userData(user));
                        break;
                    case REGISTER:
                        InterfaceImpl.getInstance().getSdkCallback().onBack(MTSCallBackEventType.REGISTER_SUCCESS, CallbackDataCreateU.userData(user));
                        break;
                    case LOGIN:
                        InterfaceImpl.getInstance().getSdkCallback().onBack(MTSCallBackEventType.LOGIN_SUCCESS, CallbackDataCreateU.userData(user));
                        break;
                }
            }
        } else {
            isRealSuccess = false;
            // 实名失败，通知游戏方
            if (InterfaceImpl.getInstance().isAccountSwitchOperation()) {
                InterfaceImpl.getInstance().getSdkCallback().onBack(MTSCallBackEventType.ACCOUNT_SWITCH_FAIL, CallbackDataCreateU.emptyData());
            } else {
                switch (getRealNameType()) {
                    case REGISTER:
                        InterfaceImpl.getInstance().getSdkCallback().onBack(MTSCallBackEventType.REGISTER_FAIL, CallbackDataCreateU.emptyData());
                        break;
                    case LOGIN:
                        InterfaceImpl.getInstance().getSdkCallback().onBack(MTSCallBackEventType.LOGIN_FAIL, CallbackDataCreateU.emptyData());
                        break;
                    case GUEST_BIND_PHONE:
                        InterfaceImpl.getInstance().getSdkCallback().onBack(MTSCallBackEventType.GUEST_BIND_PHONE_FAIL, CallbackDataCreateU.emptyData());
                        break;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing an open dialog here keeps its window from outliving the fragment.
        if (realNameNoticeDialog != null && realNameNoticeDialog.isShowing()) {
            realNameNoticeDialog.dismiss();
        }
    }
}
