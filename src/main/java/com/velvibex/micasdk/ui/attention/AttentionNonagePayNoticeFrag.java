/*
 * Shows a notice before a minor pays, then forwards the order to the payment page. newInstance
 * packs five order parameters into the arguments, and initViews copies them into fields through
 * resetByParams. A row toggles an optional "don't show today" checkbox. Confirming records that
 * choice for the current account when checked, then opens PayFrag with the stored order
 * parameters.
 */
package com.velvibex.micasdk.ui.attention;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvibex.baselib.utils.LogU;
import com.velvibex.baselib.view.callback.OnceClickListener;
import com.velvibex.micasdk.R;
import com.velvibex.micasdk.base.BaseActivity;
import com.velvibex.micasdk.base.BaseFragment;
import com.velvibex.micasdk.config.SDKConfig;
import com.velvibex.micasdk.repository.bean.User;
import com.velvibex.micasdk.repository.sharedpf.ConfigsHelper;
import com.velvibex.micasdk.repository.sharedpf.UserHelper;
import com.velvibex.micasdk.ui.pay.PayFrag;

/**
 * 未成年充值时未成年人的提醒
 */
public class AttentionNonagePayNoticeFrag
    extends BaseFragment {

    /**
     * Bundle keys for the five order parameters. newInstance stores the String values with
     * putSerializable, and initViews reads them back with getString.
     */
    private static final String AMOUNT = "pay_amount";
    private static final String PRODUCT_ID = "pay_product_id";
    private static final String SUBJECT = "pay_subject";
    private static final String WX_APP_ID = "wx_app_id";
    private static final String WX_PARTNER_ID = "wx_partner_id";

    private TextView tv_mts_title_name;
    private TextView tv_mts_attention_detail;
    private TextView tv_mts_attention_notice;
    private LinearLayout ll_mts_to_click_today_no_notice;
    private ImageView iv_mts_is_today_notice;

    private Button btn_mts_make_sure;

    /**
     * Checkbox state flipped by the row click. It starts unchecked for each new instance.
     */
    private boolean isCheckTodayNo = false;
    /**
     * Order parameters default to empty. If initViews finds no arguments they stay at their
     * previous values, and they are passed on to PayFrag as they are.
     */
    private String  amountStr      = "";
    private String  productId      = "";
    private String  subject        = "";
    private String  wxAppId        = "";
    private String  wxPartnerId    = "";

    /**
     * 获取实例
     *
     * @param activity BaseActivity实例
     * @param amount   充值金额
     * @param productId 充值商品Id
     * @param subject   充值的说明
     * @param wxAppId   微信APPId
     * @param wxPartnerId 微信商家Id
     *
     * @return 返回本Fragment的实例
     */
    @NonNull
    public static AttentionNonagePayNoticeFrag newInstance(
        @NonNull BaseActivity activity,
        @NonNull String amount,
        @NonNull String productId,
        @NonNull String subject,
        @NonNull String wxAppId,
        @NonNull String wxPartnerId
    ) {
        // An existing instance found by tag is reused. resetByParams only assigns fields, so it
        // needs no views to exist yet.
        AttentionNonagePayNoticeFrag frag = (AttentionNonagePayNoticeFrag) activity.getSupportFragmentManager().findFragmentByTag(AttentionNonagePayNoticeFrag.class.getCanonicalName());
        if (null == frag) {
            frag = new AttentionNonagePayNoticeFrag();
        } else {
            frag.resetByParams(amount, productId, subject, wxAppId, wxPartnerId);
        }

        // The new Bundle replaces any old arguments, so a reused instance's later initViews reads
        // the same values that resetByParams just set.
        Bundle bundle = new Bundle();
        bundle.putSerializable(AMOUNT, amount);
        bundle.putSerializable(PRODUCT_ID, productId);
        bundle.putSerializable(SUBJECT, subject);
        bundle.putSerializable(WX_APP_ID, wxAppId);
        bundle.putSerializable(WX_PARTNER_ID, wxPartnerId);
        frag.setArguments(bundle);

        return frag;
    }

    @Override
    protected int layoutRId() {
        return R.layout.mts_attention_nonage_pay_notice_frag;
    }

    /**
     * Left empty; view lookup and setup happen in initViews.
     */
    @Override
    protected void onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState, View rootView) {
    }

    @Override
    protected void initViews() {
        this.tv_mts_title_name = this.rootView.findViewById(R.id.tv_mts_title_name);
        this.tv_mts_attention_detail = this.rootView.findViewById(R.id.tv_mts_attention_detail);
        this.tv_mts_attention_notice = this.rootView.findViewById(R.id.tv_mts_attention_notice);
        this.ll_mts_to_click_today_no_notice = this.rootView.findViewById(R.id.ll_mts_to_click_today_no_notice);
        this.iv_mts_is_today_notice = this.rootView.findViewById(R.id.iv_mts_is_today_notice);
        this.btn_mts_make_sure = this.rootView.findViewById(R.id.btn_mts_make_sure);

        this.tv_mts_title_name.setText(R.string.mts_attention);

        // Without arguments it logs an error and returns early, leaving the order fields
        // unchanged.
        if (null == getArguments()) {
            LogU.e("some necessary order parameters are missing!!!");
            return;
        }

        // A missing amount becomes "-1" and any other missing value becomes "".
        resetByParams(getArguments().getString(AMOUNT, "-1"),
                getArguments().getString(PRODUCT_ID, ""),
                getArguments().getString(SUBJECT, ""),
                getArguments().getString(WX_APP_ID, ""),
                getArguments().getString(WX_PARTNER_ID, ""));
    }

    /**
     * 保存充值参数
     *
     * @param amount   充值金额
     * @param productId 充值商品Id
     * @param subject   充值的说明
     * @param wxAppId   微信APPId
     * @param wxPartnerId 微信商家Id
     */
    private void resetByParams(
        @NonNull String amount,
        @NonNull String productId,
        @NonNull String subject,
        @NonNull String wxAppId,
        @NonNull String wxPartnerId
    ) {
        this.amountStr = amount;
        this.productId = productId;
        this.subject = subject;
        this.wxAppId = wxAppId;
        this.wxPartnerId = wxPartnerId;
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected void setViewsEvent() {
        this.ll_mts_to_click_today_no_notice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the flag and swaps the icon: mts_ic_check_sel when checked,
                // mts_ic_check_nor when not.
                isCheckTodayNo = !isCheckTodayNo;
                LogU.i("isCheckTodayNo = " + isCheckTodayNo);
                iv_mts_is_today_notice.setImageResource(isCheckTodayNo ? R.drawable.mts_ic_check_sel : R.drawable.mts_ic_check_nor);
            }
        });

        this.btn_mts_make_sure.setOnClickListener(new OnceClickListener() {
            @Override
            public void onOnceClick(View v) {
                // The today-not-show setting is written only when the box is checked. It is keyed
                // by the saved user's account, or "" when no user is stored; an unchecked confirm
                // writes nothing.
                if (isCheckTodayNo) {
                    User user = UserHelper.getInstance().getUser(activity);
                    ConfigsHelper.getInstance().setNonageOver8PayNoticeTodayNotShow(activity, null != user ? user.getAccount() : "");
                }

                // Whether or not the box is checked, the payment page opens in the SDK container
                // with the order fields as last set by resetByParams.
                activity.fragBackTool.show(SDKConfig.CONTAINER_ID, PayFrag.newInstance(activity, amountStr, productId, subject, wxAppId, wxPartnerId), true);
            }
        });
    }
}
