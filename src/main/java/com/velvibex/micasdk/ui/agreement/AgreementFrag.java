/*
 * Shows the user agreement, taking the text from a local file when it is still valid, or else
 * downloading it and checking the body against the server's Content-MD5 before saving that MD5 and
 * length and reading the file. One button works as a small state machine: while isLoading it
 * ignores taps, after a failure it reloads, and once isAgreementShown it records the agreement as
 * read and then either continues login or closes the activity. A vertical seek bar follows the
 * scroll position in both directions. The view fields set in initViews are used by every later
 * step, and the scroll listener added in setViewsEvent is removed in onDestroyView.
 */
package com.velvibex.micasdk.ui.agreement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvibex.baselib.base.app.BaseConfig;
import com.velvibex.baselib.utils.FileU;
import com.velvibex.baselib.utils.LogU;
import com.velvibex.baselib.utils.StringU;
import com.velvibex.baselib.view.callback.OnceClickListener;
import com.velvibex.micasdk.R;
import com.velvibex.micasdk.base.BaseActivity;
import com.velvibex.micasdk.base.BaseFragment;
import com.velvibex.micasdk.config.SDKConfig;
import com.velvibex.micasdk.config.enums.AgreementType;
import com.velvibex.micasdk.custom.views.AgreementScrollView;
import com.velvibex.micasdk.custom.views.seek.OnRangeChangedListener;
import com.velvibex.micasdk.custom.views.seek.RangeSeekBar;
import com.velvibex.micasdk.custom.views.seek.VerticalRangeSeekBar;
import com.velvibex.micasdk.repository.http.download.DownLoadObserver;
import com.velvibex.micasdk.repository.sharedpf.ConfigsHelper;
import com.velvibex.micasdk.sdk.InterfaceImpl;
import com.velvibex.micasdk.sdk.InterfaceImplHelper;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

/**
 * 用户协议。LOGIN: agreeing goes on with the login flow (Back is ignored). SINGLE: agreeing, or
 * closing, shuts the page.
 */
public class AgreementFrag extends BaseFragment {

    /**
     * Bundle key under which the AgreementType travels in the fragment arguments.
     */
    private static final String AGREEMENT_TYPE = "agreement_type";

    private FrameLayout fl_mts_title_close;
    private TextView tv_mts_title_name;
    private AgreementScrollView sv_mts_agreement;
    private TextView tv_mts_agreement_content;
    private VerticalRangeSeekBar seek_mts_agreement;
    private Button btn_mts_agree;

    /**
     * Default used only when no argument is present; initViews overwrites it from the arguments.
     */
    private AgreementType agreementType = AgreementType.LOGIN;
    /**
     * True once the text is on screen; until then the button only reloads after a failure.
     */
    private boolean isAgreementShown = false;
    /**
     * True from loadAgreement until readAgreement succeeds or onAgreementFail runs; while it is
     * set, the button does nothing.
     */
    private boolean isLoading = false;

    // 下载时服务器给出的 Content-MD5 与长度
    private String downloadMd5;
    /**
     * Held from onDownLoadStart until the finished file is checked; the length is stored only when
     * the MD5 matches.
     */
    private long downloadLength;

    /**
     * Maps scroll to bar: with content 3000 px, viewport 1000 px and a bar max of 100, scrollY 500
     * gives 500 / 2000 = 0.25 and progress 25; content no taller than the viewport pins the bar at
     * 0.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            // Same mapping as RealNameFrag: scrollY / (content - viewport) of the bar's max.
            int range = sv_mts_agreement.getChildAt(0).getMeasuredHeight() - sv_mts_agreement.getHeight();
            float per = range > 0 ? (float) sv_mts_agreement.getScrollY() / range : 0;
            seek_mts_agreement.setProgress((int) (seek_mts_agreement.getMaxProgress() * per));
        }
    };

    @NonNull
    public static AgreementFrag newInstance(@NonNull BaseActivity activity, AgreementType agreementType) {
        // A fragment already registered under the class's canonical name is reused instead of
        // creating a second one.
        AgreementFrag frag = (AgreementFrag) activity.getSupportFragmentManager().findFragmentByTag(AgreementFrag.class.getCanonicalName());
        if (frag == null) {
            frag = new AgreementFrag();
        }
        frag.agreementType = agreementType;
        Bundle bundle = new Bundle();
        // The type goes into the arguments as well as the field because the framework keeps
        // arguments when it re-creates a fragment, and initViews reads them back.
        bundle.putSerializable(AGREEMENT_TYPE, agreementType);
        frag.setArguments(bundle);
        return frag;
    }

    public AgreementType getAgreementType() {
        return agreementType;
    }

    @Override
    protected int layoutRId() {
        return R.layout.mts_agreement_frag;
    }

    @Override
    protected void onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState, View rootView) {
    }

    @Override
    protected void initViews() {
        fl_mts_title_close = rootView.findViewById(R.id.fl_mts_title_close);
        tv_mts_title_name = rootView.findViewById(R.id.tv_mts_title_name);
        sv_mts_agreement = rootView.findViewById(R.id.sv_mts_agreement);
        tv_mts_agreement_content = rootView.findViewById(R.id.tv_mts_agreement_content);
        seek_mts_agreement = rootView.findViewById(R.id.seek_mts_agreement);
        btn_mts_agree = rootView.findViewById(R.id.btn_mts_agree);

        // The arguments win over the field; a missing bundle or key leaves the current value in
        // place.
        Serializable type = getArguments() != null ? getArguments().getSerializable(AGREEMENT_TYPE) : null;
        if (type != null) {
            agreementType = (AgreementType) type;
        }
        tv_mts_title_name.setText(R.string.mts_agreement_title);
        // 只有单独查看协议时可关闭
        fl_mts_title_close.setVisibility(agreementType == AgreementType.SINGLE ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void setViewsEvent() {
        fl_mts_title_close.setOnClickListener(new OnceClickListener() {
            @Override
            public void onOnceClick(View v) {
                // Closing goes through the activity's back handling, the same path as the Back
                // key.
                activity.onBackPressed();
            }
        });

        // Paired with the removal in onDestroyView.
        sv_mts_agreement.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
        seek_mts_agreement.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                // Only drags scroll the text, so setProgress above cannot loop back here.
                if (isFromUser) {
                    int range = sv_mts_agreement.getChildAt(0).getMeasuredHeight() - sv_mts_agreement.getHeight();
                    // Inverse of the scroll listener: leftValue 50 of a max of 100 with a range of
                    // 2000 px scrolls to 1000 px.
                    sv_mts_agreement.scrollTo(0, (int) (range * leftValue / view.getMaxProgress()));
                }
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {
            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
            }
        });

        btn_mts_agree.setOnClickListener(new OnceClickListener() {
            @Override
            public void onOnceClick(View v) {
                // Three states: text shown means agree, failed and not loading means reload, and
                // loading ignores the tap.
                if (isAgreementShown) {
                    agree();
                } else if (!isLoading) {
                    loadAgreement();
                }
            }
        });
    }

    @Override
    protected void loadData() {
        loadAgreement();
    }

    /**
     * The local file is used when its saved MD5 still matches; otherwise it is downloaded first.
     */
    private void loadAgreement() {
        // Both flags are set before either branch runs, so taps during a read or download are
        // ignored and a text that is being replaced cannot be agreed to.
        isLoading = true;
        isAgreementShown = false;
        btn_mts_agree.setText(R.string.mts_agreement_loading);
        if (InterfaceImplHelper.getInstance().isLocalAgreementFileValid(activity)) {
            readAgreement();
        } else {
            downloadAgreement();
        }
    }

    /**
     * Every exit path ends in either readAgreement or onAgreementFail, and both of those clear
     * isLoading.
     */
    private void downloadAgreement() {
        String url = ConfigsHelper.getInstance().getUserAgreementUrl();
        // When no URL is configured the load fails at once, before the loading dialog is shown.
        if (StringU.isNullOrEmpty(url)) {
            onAgreementFail();
            return;
        }
        activity.getLoadingDialog().show();
        InterfaceImplHelper.getInstance().downLoadAgreement(activity, url, new DownLoadObserver<File>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onDownLoadStart(String md5, long contentLength) {
                // The header values are only held here; nothing is saved until the finished file
                // matches them.
                downloadMd5 = md5;
                downloadLength = contentLength;
            }

            @Override
            public void onProgress(int progress, long total) {
            }

            @Override
            public void onDownLoadSuccess(File file) {
                // Once the fragment is detached, the result is dropped without touching views or
                // dialogs.
                if (!isAdded()) {
                    return;
                }
                activity.getLoadingDialog().dismiss();
                // 校验 Content-MD5：不一致按下载失败处理
                String fileMd5 = null;
                try {
                    // The file's MD5 is Base64-encoded to match the form of the Content-MD5
                    // header; a null file or a read error leaves fileMd5 null.
                    fileMd5 = file == null ? null : FileU.calculateBase64Md5(file.getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A missing header MD5 fails as well, since equals(null) is false.
                if (fileMd5 == null || !fileMd5.equals(downloadMd5)) {
                    LogU.e("agreement md5 mismatch: header = " + downloadMd5 + " ; file = " + fileMd5);
                    onAgreementFail();
                    return;
                }
                // Stored only after the check passes, so a mismatched body never leaves a saved
                // MD5 or length behind.
                ConfigsHelper.getInstance().saveAgreementFileMd5(activity, downloadMd5);
                ConfigsHelper.getInstance().saveAgreementFileLength(activity, downloadLength);
                readAgreement();
            }

            @Override
            public void onDownLoadFail(Throwable e) {
                // Logged before the isAdded check, so the cause is recorded even when the page is
                // already gone.
                LogU.e("agreement download fail: " + e);
                if (!isAdded()) {
                    return;
                }
                activity.getLoadingDialog().dismiss();
                onAgreementFail();
            }
        });
    }

    private void readAgreement() {
        // Reads the agreement file from the SDK files directory as one string; bindToLifecycle
        // ends the subscription with the fragment, so neither callback runs after its views are
        // gone.
        InterfaceImplHelper.getInstance()
                .getFileString(BaseConfig.getSdkFiles(activity), SDKConfig.AGREEMENT_FILE_NAME)
                .compose(this.<String>bindToLifecycle())
                .subscribe(text -> {
                    tv_mts_agreement_content.setText(text);
                    // Each fresh load starts at the top, which also resets the bar through the
                    // scroll listener.
                    sv_mts_agreement.scrollTo(0, 0);
                    isLoading = false;
                    isAgreementShown = true;
                    btn_mts_agree.setText(R.string.mts_agreement_agree);
                }, e -> {
                    e.printStackTrace();
                    onAgreementFail();
                });
    }

    /**
     * 下载或读取失败：删除文件并提示，按钮改为重新加载。
     */
    private void onAgreementFail() {
        // The file is deleted so the next attempt does not read the same bad copy again.
        InterfaceImplHelper.getInstance().deleteAgreementFileWhenFail(activity);
        activity.getMsgDialog().setDurationMillis(3000).show(getString(R.string.mts_agreement_load_fail));
        // isAgreementShown is still false from loadAgreement, so the next tap reloads.
        isLoading = false;
        btn_mts_agree.setText(R.string.mts_agreement_reload);
    }

    private void agree() {
        // The read flag and update time are saved before leaving, whichever type this page is.
        ConfigsHelper.getInstance().setAgreementRead(activity);
        ConfigsHelper.getInstance().saveAgreementUpdateTime(activity);
        if (agreementType == AgreementType.LOGIN) {
            // 继续登录流程：公告、自动登录或登录页
            activity.fragBackTool.clear();
            InterfaceImpl.getInstance().toLoginPage(activity);
        } else {
            // SINGLE ends the activity as a user action rather than as a normal finish.
            activity.finishActByUser();
        }
    }

    @Override
    public void onDestroyView() {
        // Removes the listener added in setViewsEvent so the observer keeps no reference to this
        // fragment's destroyed views.
        sv_mts_agreement.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        super.onDestroyView();
    }
}
