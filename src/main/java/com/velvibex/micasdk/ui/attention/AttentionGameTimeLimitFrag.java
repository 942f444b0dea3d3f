/*
 * Warns that play time has reached its limit and builds the message from the limit type, the hours
 * played and an optional upper limit. newInstance stores the values in the arguments and also
 * calls resetUI directly, because a reused instance may already have its views; for a new instance
 * resetUI only keeps the values, and initViews later draws from the arguments. A guest sees two
 * buttons, leave or register, while a minor sees a single leave button; both leave buttons call
 * antiAddictionOut.
 */
package com.velvibex.micasdk.ui.attention;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvibex.baselib.utils.StringU;
import com.velvibex.baselib.view.callback.OnceClickListener;
import com.velvibex.micasdk.R;
import com.velvibex.micasdk.base.BaseActivity;
import com.velvibex.micasdk.base.BaseFragment;
import com.velvibex.micasdk.config.SDKConfig;
import com.velvibex.micasdk.config.enums.AttentionGameTimeLimitType;
import com.velvibex.micasdk.sdk.InterfaceImpl;
import com.velvibex.micasdk.ui.register.RegisterFrag;

/**
 * 游戏时长限制提醒。A guest may register (the register page binds the guest) or leave; a minor
 * can only leave. Back is ignored (FoundationActivity).
 */
public class AttentionGameTimeLimitFrag extends BaseFragment {

    /**
     * Bundle keys for the three values passed to newInstance.
     */
    private static final String LIMIT_TYPE = "limit_type";
    private static final String PLAYED_HOURS = "played_hours";
    private static final String UPPER_LIMIT_HOURS = "upper_limit_hours";

    private TextView tv_mts_title_name;
    private TextView tv_mts_attention_detail;
    private Button btn_mts_attention_single;
    private LinearLayout ll_mts_attention_double;
    private Button btn_mts_attention_double_01;
    private Button btn_mts_attention_double_02;

    /**
     * Defaults that last until resetUI runs; initViews always replaces them from the arguments.
     */
    private AttentionGameTimeLimitType limitType = AttentionGameTimeLimitType.GUEST_GAME_TIME;
    private String playedHours = "";
    private String upperLimitHours = "";

    /**
     * @param playedHours     已玩时长（小时，如 "1.5"）
     * @param upperLimitHours 时长上限（小时），may be ""
     */
    @NonNull
    public static AttentionGameTimeLimitFrag newInstance(@NonNull BaseActivity activity, @NonNull AttentionGameTimeLimitType type,
                                                         @NonNull String playedHours, @NonNull String upperLimitHours) {
        // Reuses a fragment registered under the class's canonical name, otherwise creates one.
        AttentionGameTimeLimitFrag frag = (AttentionGameTimeLimitFrag) activity.getSupportFragmentManager().findFragmentByTag(AttentionGameTimeLimitFrag.class.getCanonicalName());
        if (frag == null) {
            frag = new AttentionGameTimeLimitFrag();
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable(LIMIT_TYPE, type);
        bundle.putString(PLAYED_HOURS, playedHours);
        bundle.putString(UPPER_LIMIT_HOURS, upperLimitHours);
        frag.setArguments(bundle);
        // A reused instance may already have its views: redraw them.
        frag.resetUI(type, playedHours, upperLimitHours);
        return frag;
    }

    @Override
    protected int layoutRId() {
        return R.layout.mts_attention_game_time_limit_frag;
    }

    @Override
    protected void onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState, View rootView) {
    }

    @Override
    protected void initViews() {
        tv_mts_title_name = rootView.findViewById(R.id.tv_mts_title_name);
        tv_mts_attention_detail = rootView.findViewById(R.id.tv_mts_attention_detail);
        btn_mts_attention_single = rootView.findViewById(R.id.btn_mts_attention_single);
        ll_mts_attention_double = rootView.findViewById(R.id.ll_mts_attention_double);
        btn_mts_attention_double_01 = rootView.findViewById(R.id.btn_mts_attention_double_01);
        btn_mts_attention_double_02 = rootView.findViewById(R.id.btn_mts_attention_double_02);

        tv_mts_title_name.setText(R.string.mts_attention);
        Bundle args = getArguments();
        // newInstance always sets the arguments; a missing hour string defaults to "", which hides
        // the upper-limit sentence.
        resetUI((AttentionGameTimeLimitType) args.getSerializable(LIMIT_TYPE), args.getString(PLAYED_HOURS, ""), args.getString(UPPER_LIMIT_HOURS, ""));
    }

    /**
     * Keeps the values and, once the views exist, shows them.
     */
    private void resetUI(AttentionGameTimeLimitType type, String played, String upperLimit) {
        limitType = type;
        playedHours = played;
        upperLimitHours = upperLimit;
        // The detail view stands for all the views: before initViews it is null, so only the
        // values are kept, and the drawing, which needs getString, waits for initViews.
        if (tv_mts_attention_detail == null) {
            return;
        }

        boolean isGuest = limitType == AttentionGameTimeLimitType.GUEST_GAME_TIME;
        int limitRes;
        // Each minor type picks its own limit sentence; every other type, GUEST_GAME_TIME
        // included, uses the guest sentence.
        switch (limitType) {
            case NONAGE_GAME_TIME_NORMAL_DAY:
                limitRes = R.string.mts_game_time_limit_nonage_normal_day;
                break;
            case NONAGE_GAME_TIME_HOLIDAY:
                limitRes = R.string.mts_game_time_limit_nonage_holiday;
                break;
            default:
                limitRes = R.string.mts_game_time_limit_guest;
                break;
        }
        // 已玩时长 + 时长上限(有则显示) + 说明
        StringBuilder detail = new StringBuilder(String.format(getString(R.string.mts_game_time_played), playedHours));
        if (StringU.isNotNullOrEmpty(upperLimitHours)) {
            detail.append(String.format(getString(limitRes), upperLimitHours));
        }
        detail.append(getString(isGuest ? R.string.mts_game_time_over_guest_notice : R.string.mts_game_time_over_nonage_notice));
        tv_mts_attention_detail.setText(detail.toString());

        // Exactly one button group is visible: the pair for a guest, the single button for anyone
        // else.
        ll_mts_attention_double.setVisibility(isGuest ? View.VISIBLE : View.GONE);
        btn_mts_attention_single.setVisibility(isGuest ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void setViewsEvent() {
        // 未成年：离开游戏
        btn_mts_attention_single.setOnClickListener(new OnceClickListener() {
            @Override
            public void onOnceClick(View v) {
                InterfaceImpl.getInstance().antiAddictionOut(activity);
            }
        });
        // 游客：离开游戏
        btn_mts_attention_double_01.setOnClickListener(new OnceClickListener() {
            @Override
            public void onOnceClick(View v) {
                // The same exit as the minor's single button.
                InterfaceImpl.getInstance().antiAddictionOut(activity);
            }
        });
        // 游客：注册（注册页会绑定当前游客）
        btn_mts_attention_double_02.setOnClickListener(new OnceClickListener() {
            @Override
            public void onOnceClick(View v) {
                // Opens RegisterFrag in the SDK container; the binding itself happens on that
                // page.
                activity.fragBackTool.show(SDKConfig.CONTAINER_ID, RegisterFrag.newInstance(activity), true);
            }
        });
    }

    /**
     * Nothing to load, since everything shown comes from the arguments.
     */
    @Override
    protected void loadData() {
    }
}
