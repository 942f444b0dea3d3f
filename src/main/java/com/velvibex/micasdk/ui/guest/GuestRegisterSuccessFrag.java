/*
 * Confirms that a guest account was bound and shows the saved user's account. Its button sends
 * GUEST_BIND_PHONE_SUCCESS with that user's data to the game and finishes the activity normally.
 * clearOtherFragThenShow is the entry point: it sets the FoundationActivity background, clears the
 * fragment stack with this page passed to clear, and shows the page in the SDK container.
 */
package com.velvibex.micasdk.ui.guest;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvibex.baselib.sdk.constant.MTSCallBackEventType;
import com.velvibex.baselib.view.callback.OnceClickListener;
import com.velvibex.micasdk.R;
import com.velvibex.micasdk.base.BaseActivity;
import com.velvibex.micasdk.base.BaseFragment;
import com.velvibex.micasdk.config.SDKConfig;
import com.velvibex.micasdk.repository.bean.User;
import com.velvibex.micasdk.repository.sharedpf.UserHelper;
import com.velvibex.micasdk.sdk.InterfaceImpl;
import com.velvibex.micasdk.sdk.utils.CallbackDataCreateU;
import com.velvibex.micasdk.ui.FoundationActivity;

/**
 * 游客绑定手机成功。Back is ignored here (FoundationActivity); the button returns to the game.
 */
public class GuestRegisterSuccessFrag extends BaseFragment {

    private TextView tv_mts_title_name;
    private TextView tv_mts_guest_bind_account;
    private Button btn_mts_back_to_game;

    @NonNull
    public static GuestRegisterSuccessFrag newInstance(@NonNull BaseActivity activity) {
        // Reuses a fragment registered under the class's canonical name, otherwise creates one.
        GuestRegisterSuccessFrag frag = (GuestRegisterSuccessFrag) activity.getSupportFragmentManager().findFragmentByTag(GuestRegisterSuccessFrag.class.getCanonicalName());
        return frag == null ? new GuestRegisterSuccessFrag() : frag;
    }

    public static void clearOtherFragThenShow(BaseActivity activity) {
        // Only a FoundationActivity gets the background change; other activities skip it.
        if (activity instanceof FoundationActivity) {
            ((FoundationActivity) activity).setBackground();
        }
        // Fetched before the clear because clear takes the page as its argument.
        GuestRegisterSuccessFrag frag = newInstance(activity);
        activity.fragBackTool.clear(frag);
        activity.fragBackTool.show(SDKConfig.CONTAINER_ID, frag, true);
    }

    @Override
    protected int layoutRId() {
        return R.layout.mts_guest_register_success_frag;
    }

    @Override
    protected void onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState, View rootView) {
    }

    @Override
    protected void initViews() {
        tv_mts_title_name = rootView.findViewById(R.id.tv_mts_title_name);
        tv_mts_guest_bind_account = rootView.findViewById(R.id.tv_mts_guest_bind_account);
        btn_mts_back_to_game = rootView.findViewById(R.id.btn_mts_back_to_game);

        tv_mts_title_name.setText(R.string.mts_guest_bind_success_title);
        User user = UserHelper.getInstance().getUser(activity);
        // With no saved user, the account line keeps its layout text.
        if (user != null) {
            tv_mts_guest_bind_account.setText(String.format(getString(R.string.mts_guest_bind_success_account), user.getAccount()));
        }
    }

    @Override
    protected void setViewsEvent() {
        btn_mts_back_to_game.setOnClickListener(new OnceClickListener() {
            @Override
            public void onOnceClick(View v) {
                // The user is read again at click time, so the callback carries whatever
                // UserHelper holds at that moment, with its flags as "1" or "0".
                User user = UserHelper.getInstance().getUser(activity);
                InterfaceImpl.getInstance().getSdkCallback().onBack(MTSCallBackEventType.GUEST_BIND_PHONE_SUCCESS, CallbackDataCreateU.userData(user));
                // Finished as a normal end after the callback, not as a user action.
                activity.finishActNormal();
            }
        });
    }

    /**
     * Nothing to load; the account line is already set in initViews.
     */
    @Override
    protected void loadData() {
    }
}
