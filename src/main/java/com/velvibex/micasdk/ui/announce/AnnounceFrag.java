/*
 * Shows the announcement text kept in ConfigsHelper. Its single button records the announcement as
 * read along with its update time, clears the fragment stack and hands control to
 * InterfaceImpl.toLoginPage, the same hand-off AgreementFrag makes after the user agrees.
 */
package com.velvibex.micasdk.ui.announce;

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
import com.velvibex.micasdk.repository.sharedpf.ConfigsHelper;
import com.velvibex.micasdk.sdk.InterfaceImpl;

/**
 * 公告。Back is ignored (FoundationActivity); the button marks it read and goes on to login.
 */
public class AnnounceFrag extends BaseFragment {

    private TextView tv_mts_title_name;
    private TextView tv_mts_announce_content;
    private Button btn_mts_announce_read;

    @NonNull
    public static AnnounceFrag newInstance(@NonNull BaseActivity activity) {
        // Reuses a fragment registered under the class's canonical name, otherwise creates one.
        AnnounceFrag frag = (AnnounceFrag) activity.getSupportFragmentManager().findFragmentByTag(AnnounceFrag.class.getCanonicalName());
        return frag == null ? new AnnounceFrag() : frag;
    }

    @Override
    protected int layoutRId() {
        return R.layout.mts_announce_frag;
    }

    @Override
    protected void onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState, View rootView) {
    }

    @Override
    protected void initViews() {
        tv_mts_title_name = rootView.findViewById(R.id.tv_mts_title_name);
        tv_mts_announce_content = rootView.findViewById(R.id.tv_mts_announce_content);
        btn_mts_announce_read = rootView.findViewById(R.id.btn_mts_announce_read);

        tv_mts_title_name.setText(R.string.mts_announce_title);
    }

    @Override
    protected void setViewsEvent() {
        btn_mts_announce_read.setOnClickListener(new OnceClickListener() {
            @Override
            public void onOnceClick(View v) {
                // Both values are saved before the hand-off, so toLoginPage runs with the
                // announcement already recorded as read.
                ConfigsHelper.getInstance().setAnnounceRead(activity);
                ConfigsHelper.getInstance().saveAnnounceUpdateTime(activity);
                // 继续登录流程：自动登录或登录页
                activity.fragBackTool.clear();
                InterfaceImpl.getInstance().toLoginPage(activity);
            }
        });
    }

    @Override
    protected void loadData() {
        // The text comes from stored config; this page makes no request of its own.
        tv_mts_announce_content.setText(ConfigsHelper.getInstance().getAnnounce());
    }
}
