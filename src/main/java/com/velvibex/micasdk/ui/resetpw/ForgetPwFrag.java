/*
 * Screen that asks how the user wants to reset a forgotten password. The back control calls the
 * activity's onBackPressed. Each reset button shows a ResetPwFrag through the activity's
 * fragBackTool in SDKConfig.CONTAINER_ID, passing ResetPwType.PHONE or ResetPwType.EMAIL and
 * always ResetPwFrom.OTHERS. setViewsEvent uses the fields found in initViews, so it must run
 * after initViews.
 */
package com.velvibex.micasdk.ui.resetpw;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvibex.baselib.view.callback.OnceClickListener;
import com.velvibex.micasdk.R;
import com.velvibex.micasdk.base.BaseActivity;
import com.velvibex.micasdk.base.BaseFragment;
import com.velvibex.micasdk.config.SDKConfig;
import com.velvibex.micasdk.config.enums.ResetPwFrom;
import com.velvibex.micasdk.config.enums.ResetPwType;

public class ForgetPwFrag extends BaseFragment {
    @NonNull
    public static ForgetPwFrag newInstance(@NonNull BaseActivity activity) {
        ForgetPwFrag frag = (ForgetPwFrag) activity.getSupportFragmentManager()
                .findFragmentByTag(ForgetPwFrag.class.getCanonicalName());
        if (frag == null) {
            return new ForgetPwFrag();
        } else {
            return frag;
        }
    }

    @Override
    protected int layoutRId() {
        return R.layout.mts_forget_pw_frag;
    }

    private FrameLayout fl_mts_title_back;
    private TextView tv_mts_title_name;

    private Button btn_mts_reset_pw_by_phone;
    private Button btn_mts_reset_pw_by_email;

    @Override
    protected void initViews() {
        fl_mts_title_back = rootView.findViewById(R.id.fl_mts_title_back);
        tv_mts_title_name = rootView.findViewById(R.id.tv_mts_title_name);
        btn_mts_reset_pw_by_phone = rootView.findViewById(R.id.btn_mts_reset_pw_by_phone);
        btn_mts_reset_pw_by_email = rootView.findViewById(R.id.btn_mts_reset_pw_by_email);

        // The shared title bar gets this screen's heading, and its back control, which the layout
        // may hide, is made visible.
        tv_mts_title_name.setText(R.string.mts_forget_pw_1);
        fl_mts_title_back.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setViewsEvent() {
        fl_mts_title_back.setOnClickListener(new OnceClickListener() {
            @Override
            public void onOnceClick(View view) {
                activity.onBackPressed();
            }
        });

        btn_mts_reset_pw_by_phone.setOnClickListener(new OnceClickListener() {
            @Override
            public void onOnceClick(View v) {
                // The phone and email buttons differ only in the ResetPwType they pass.
                activity.fragBackTool.show(SDKConfig.CONTAINER_ID, ResetPwFrag.newInstance(activity, ResetPwType.PHONE, ResetPwFrom.OTHERS));
            }
        });

        btn_mts_reset_pw_by_email.setOnClickListener(new OnceClickListener() {
            @Override
            public void onOnceClick(View v) {
                activity.fragBackTool.show(SDKConfig.CONTAINER_ID, ResetPwFrag.newInstance(activity, ResetPwType.EMAIL, ResetPwFrom.OTHERS));
            }
        });
    }

    /**
     * There is nothing to fetch; the screen shows only fixed text and buttons.
     */
    @Override
    protected void loadData() {

    }

    @Override
    protected void onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState, View rootView) {

    }
}
