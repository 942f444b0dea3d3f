/*
 * Screen shown when real-name verification is already complete: it sets the real-name title and
 * offers one button that closes the activity through finishActByUser. newInstance returns the
 * fragment already registered under the class's canonical name when one exists, and otherwise a
 * new instance. The screen loads no data, and its onCreateView hook does no work.
 */
package com.velvibex.micasdk.ui.realname;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvibex.baselib.view.callback.OnceClickListener;
import com.velvibex.micasdk.R;
import com.velvibex.micasdk.base.BaseActivity;
import com.velvibex.micasdk.base.BaseFragment;

public class RealNameHadOKFrag extends BaseFragment {
    private TextView tv_mts_title_name;
    private Button btn_mts_back_to_game;

    public RealNameHadOKFrag() {
    }

    @NonNull
    public static RealNameHadOKFrag newInstance(@NonNull BaseActivity activity) {
        RealNameHadOKFrag frag = (RealNameHadOKFrag) activity.getSupportFragmentManager().findFragmentByTag(RealNameHadOKFrag.class.getCanonicalName());

        if (frag == null) {
            frag = new RealNameHadOKFrag();
        }
        return frag;
    }

    @Override
    protected int layoutRId() {
        return R.layout.mts_real_name_had_ok_frag;
    }

    @Override
    protected void initViews() {
        tv_mts_title_name = rootView.findViewById(R.id.tv_mts_title_name);
        btn_mts_back_to_game = rootView.findViewById(R.id.btn_mts_back_to_game);

        tv_mts_title_name.setText(R.string.mts_real_name_title);
    }

    @Override
    protected void setViewsEvent() {
        // OnceClickListener routes the tap to onOnceClick; this screen closes through
        // finishActByUser, while a successful verification in RealNameFrag closes through
        // finishActNormal.
        btn_mts_back_to_game.setOnClickListener(new OnceClickListener() {
            @Override
            public void onOnceClick(View v) {
                // 点击回游戏 finish self
                activity.finishActByUser();
            }
        });
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected void onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState, View rootView) {

    }
}
