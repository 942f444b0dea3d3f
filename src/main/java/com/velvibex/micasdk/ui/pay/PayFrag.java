/*
 * Payment page: it shows the product and the amount, which arrives in fen as a string, lets the
 * user pick Alipay or WeChat, asks PayP to create the order, then launches the chosen SDK. Every
 * payment ends in onPayResult, which asks PayP to confirm the order, reports PAY_SUCCESS or
 * PAY_FAIL to the game and finishes the activity. Alipay runs on an io thread and returns through
 * Rx. WeChat returns later through MTSWXPayEntryActivity, so the waiting page and its appId are
 * kept in static fields that the activity reads.
 */
package com.velvibex.micasdk.ui.pay;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.trello.rxlifecycle3.android.FragmentEvent;
import com.velvibex.baselib.sdk.constant.MTSCallBackEventType;
import com.velvibex.baselib.utils.LogU;
import com.velvibex.baselib.view.callback.OnceClickListener;
import com.velvibex.micasdk.R;
import com.velvibex.micasdk.base.BaseActivity;
import com.velvibex.micasdk.base.BaseBindPFragment;
import com.velvibex.micasdk.base.BasePresenter;
import com.velvibex.micasdk.repository.http.ApiMethod;
import com.velvibex.micasdk.sdk.InterfaceImpl;
import com.velvibex.micasdk.sdk.thirdstats.ThirdStatsU;
import com.velvibex.micasdk.sdk.utils.CallbackDataCreateU;
import com.velvibex.micasdk.ui.FoundationActivity;
import com.velvibex.micasdk.ui.FragPageEnum;

import java.lang.ref.WeakReference;
import java.util.Locale;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 充值：选择支付宝或微信，下单，支付，确认订单，通知游戏
 */
public class PayFrag extends BaseBindPFragment implements IPayView {

    /**
     * Argument keys; newInstance writes all five and initViews reads them back with empty-string
     * defaults.
     */
    private static final String AMOUNT = "pay_amount";
    private static final String PRODUCT_ID = "pay_product_id";
    private static final String SUBJECT = "pay_subject";
    private static final String WX_APP_ID = "wx_app_id";
    private static final String WX_PARTNER_ID = "wx_partner_id";

    // 统计上报的支付方式
    private static final String PAY_WAY_ALI = "alipay";
    private static final String PAY_WAY_WX = "weixin";

    // 支付宝返回的支付成功状态
    private static final String ALI_PAID = "9000";

    // 等待微信支付结果的页面，以及发起支付时的微信 appId（MTSWXPayEntryActivity 使用）
    private static WeakReference<PayFrag> wrWXPayWaiting;
    /**
     * Set just before sendReq and read by MTSWXPayEntryActivity, which builds its API with the
     * same appId; it stays empty until a WeChat payment is launched.
     */
    private static String wxPayAppId = "";

    private PayP payP;

    private TextView tv_mts_title_name;
    private FrameLayout fl_mts_title_close;
    private TextView tv_mts_pay_subject;
    private TextView tv_mts_pay_amount;
    private Button btn_mts_pay_way_ali;
    private Button btn_mts_pay_way_wx;
    private Button btn_mts_pay;

    private String amountStr = "";
    private String productId = "";
    private String subject = "";
    private String wxAppId = "";
    private String wxPartnerId = "";

    /**
     * Alipay is selected by default; a reused instance keeps the last choice.
     */
    private boolean isAliPay = true;
    /**
     * Order id of the WeChat payment in flight, read by onWXPayResp when the response arrives
     * through the entry activity.
     */
    private String wxOrderId = "";

    @NonNull
    public static PayFrag newInstance(
            @NonNull BaseActivity activity,
            @NonNull String amount,
            @NonNull String productId,
            @NonNull String subject,
            @NonNull String wxAppId,
            @NonNull String wxPartnerId
    ) {
        // Reuses the fragment already registered under this class's canonical name, so a second
        // pay request refreshes that page instead of creating another.
        PayFrag frag = (PayFrag) activity.getSupportFragmentManager().findFragmentByTag(PayFrag.class.getCanonicalName());
        if (null == frag) {
            frag = new PayFrag();
        } else {
            frag.resetByParams(amount, productId, subject, wxAppId, wxPartnerId);
        }

        // Arguments are replaced in both branches, so if the view is rebuilt, initViews reloads
        // the latest order rather than the first one.
        Bundle bundle = new Bundle();
        bundle.putString(AMOUNT, amount);
        bundle.putString(PRODUCT_ID, productId);
        bundle.putString(SUBJECT, subject);
        bundle.putString(WX_APP_ID, wxAppId);
        bundle.putString(WX_PARTNER_ID, wxPartnerId);
        frag.setArguments(bundle);

        return frag;
    }

    static String getWXPayAppId() {
        return wxPayAppId;
    }

    /**
     * 微信支付结果（MTSWXPayEntryActivity 交来）
     */
    static void onWXPayResp(@NonNull BaseResp resp) {
        // The waiting reference is read and cleared together, so each launched payment is
        // completed by at most one response; if the page has been collected in the meantime, the
        // response is dropped.
        PayFrag frag = wrWXPayWaiting != null ? wrWXPayWaiting.get() : null;
        wrWXPayWaiting = null;
        if (frag != null) {
            // Only ERR_OK counts as paid; a cancel and every other error code take the unpaid
            // path.
            frag.onPayResult(ApiMethod.WX_ORDER_CONFIRM, frag.wxOrderId, resp.errCode == BaseResp.ErrCode.ERR_OK, PAY_WAY_WX);
        }
    }

    @Override
    public BasePresenter initPresenter() {
        return payP = new PayP();
    }

    @Override
    protected int layoutRId() {
        return R.layout.mts_pay_frag;
    }

    @Override
    protected void initViews() {
        tv_mts_title_name = rootView.findViewById(R.id.tv_mts_title_name);
        fl_mts_title_close = rootView.findViewById(R.id.fl_mts_title_close);
        tv_mts_pay_subject = rootView.findViewById(R.id.tv_mts_pay_subject);
        tv_mts_pay_amount = rootView.findViewById(R.id.tv_mts_pay_amount);
        btn_mts_pay_way_ali = rootView.findViewById(R.id.btn_mts_pay_way_ali);
        btn_mts_pay_way_wx = rootView.findViewById(R.id.btn_mts_pay_way_wx);
        btn_mts_pay = rootView.findViewById(R.id.btn_mts_pay);

        tv_mts_title_name.setText(R.string.mts_pay_title);
        fl_mts_title_close.setVisibility(View.VISIBLE);

        // Copies the order from the arguments into fields; the view refresh inside resetByParams
        // also runs here, because the amount view has just been found.
        if (getArguments() != null) {
            resetByParams(getArguments().getString(AMOUNT, ""),
                    getArguments().getString(PRODUCT_ID, ""),
                    getArguments().getString(SUBJECT, ""),
                    getArguments().getString(WX_APP_ID, ""),
                    getArguments().getString(WX_PARTNER_ID, ""));
        }
        showPayWay();
    }

    private void resetByParams(String amount, String productId, String subject, String wxAppId, String wxPartnerId) {
        this.amountStr = amount;
        this.productId = productId;
        this.subject = subject;
        this.wxAppId = wxAppId;
        this.wxPartnerId = wxPartnerId;

        // 复用的页面已有视图时直接刷新
        if (tv_mts_pay_amount != null) {
            // Before initViews the values are only stored; loadData draws them later.
            showOrderInfo();
        }
    }

    private void showOrderInfo() {
        tv_mts_pay_subject.setText(getString(R.string.mts_pay_subject, subject));
        long fen = getAmountFen();
        // A valid amount is shown in yuan with two decimals using Locale.US, e.g. "600" → 600 /
        // 100.0 → "6.00"; an amount that is zero or does not parse is shown as given.
        tv_mts_pay_amount.setText(getString(R.string.mts_pay_amount, fen > 0 ? String.format(Locale.US, "%.2f", fen / 100.0) : amountStr));
    }

    /**
     * 金额（分），无法解析时为 -1
     */
    private long getAmountFen() {
        try {
            // Only a plain integer parses: "600" gives 600, while "6.00", "" or an out-of-range
            // number give -1.
            return Long.parseLong(amountStr);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // 选中的支付方式为红色，另一个为灰色
    private void showPayWay() {
        btn_mts_pay_way_ali.setBackgroundResource(isAliPay ? R.drawable.mts_bg_red_btn_radius_10 : R.drawable.mts_bg_gray_btn_radius_10);
        btn_mts_pay_way_wx.setBackgroundResource(isAliPay ? R.drawable.mts_bg_gray_btn_radius_10 : R.drawable.mts_bg_red_btn_radius_10);
    }

    @Override
    protected void setViewsEvent() {
        fl_mts_title_close.setOnClickListener(new OnceClickListener() {
            @Override
            public void onOnceClick(View v) {
                // Closing the page counts as a failed payment for the game, and the activity is
                // finished as closed by the user.
                InterfaceImpl.getInstance().getSdkCallback().onBack(MTSCallBackEventType.PAY_FAIL, CallbackDataCreateU.emptyData());
                activity.finishActByUser();
            }
        });

        // The pay-way buttons only change the selection and colours; nothing is sent until
        // btn_mts_pay is pressed.
        btn_mts_pay_way_ali.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isAliPay = true;
                showPayWay();
            }
        });

        btn_mts_pay_way_wx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isAliPay = false;
                showPayWay();
            }
        });

        btn_mts_pay.setOnClickListener(new OnceClickListener() {
            @Override
            public void onOnceClick(View v) {
                long fen = getAmountFen();
                // Zero and unparsable amounts are refused here, so the presenter only ever gets a
                // positive fen value.
                if (fen <= 0) {
                    activity.getMsgDialog().setDurationMillis(3000).show(getString(R.string.mts_pay_amount_error));
                    return;
                }
                // PayP creates the order and answers through the IPayView callbacks, either with
                // an order to pay or with one of the refusals.
                if (isAliPay) {
                    payP.createOrderAli(fen, productId, subject);
                } else {
                    payP.createOrderWX(fen, productId, subject);
                }
            }
        });
    }

    @Override
    protected void loadData() {
        // Draws the order text once the views exist, then asks PayP for the pay configuration.
        showOrderInfo();
        payP.getPayConfigs();
    }

    @Override
    public void isAliPaySandBox(boolean isSandBox) {
        btn_mts_pay_way_ali.setText(isSandBox ? R.string.mts_pay_way_ali_sandbox : R.string.mts_pay_way_ali);
    }

    @Override
    public void isWXPaySandBox(boolean isSandBox) {
        btn_mts_pay_way_wx.setText(isSandBox ? R.string.mts_pay_way_wx_sandbox : R.string.mts_pay_way_wx);
    }

    /**
     * 支付宝：在 io 线程调起支付，结果回到主线程
     */
    @Override
    public void onAliOrderSuccess(@NonNull String param, @NonNull String orderId) {
        // payV2 blocks until the Alipay flow returns, hence the io thread. The result map is
        // handled on the main thread, and bindUntilEvent(DESTROY) drops it if the page is
        // destroyed first, in which case onPayResult never runs.
        Observable.fromCallable(() -> new PayTask(activity).payV2(param, true))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindUntilEvent(FragmentEvent.DESTROY))
                .subscribe(result -> {
                    LogU.i("alipay result = " + result);
                    // The order is paid only when resultStatus equals ALI_PAID; a missing status
                    // is null and counts as unpaid.
                    onPayResult(ApiMethod.ALIPAY_ORDER_CONFIRM, orderId, ALI_PAID.equals(result.get("resultStatus")), PAY_WAY_ALI);
                }, e -> onPayResult(ApiMethod.ALIPAY_ORDER_CONFIRM, orderId, false, PAY_WAY_ALI));
    }

    /**
     * 微信：param 为订单的支付参数 JSON；没有微信（sendReq 失败）即为未支付
     */
    @Override
    public void onWXOrderSuccess(@NonNull String param, @NonNull String orderId) {
        PayReq req = new PayReq();
        req.appId = wxAppId;
        req.partnerId = wxPartnerId;
        try {
            // A missing key makes get() return null and getAsString() throw; that is caught below
            // like bad JSON, so the order is confirmed as unpaid without opening WeChat.
            JsonObject jo = JsonParser.parseString(param).getAsJsonObject();
            req.prepayId = jo.get("prepayid").getAsString();
            req.packageValue = jo.get("package").getAsString();
            req.nonceStr = jo.get("noncestr").getAsString();
            req.timeStamp = jo.get("timestamp").getAsString();
            req.sign = jo.get("sign").getAsString();
        } catch (Exception e) {
            LogU.e("wx pay param error: " + param);
            onPayResult(ApiMethod.WX_ORDER_CONFIRM, orderId, false, PAY_WAY_WX);
            return;
        }

        // registerApp comes before sendReq. The appId, order id and waiting page are stored before
        // sending, because the result comes back later through MTSWXPayEntryActivity, which needs
        // them.
        IWXAPI wxApi = WXAPIFactory.createWXAPI(activity, wxAppId);
        wxApi.registerApp(wxAppId);
        wxPayAppId = wxAppId;
        wxOrderId = orderId;
        wrWXPayWaiting = new WeakReference<>(this);
        // When sendReq returns false, the waiting reference is cleared so that a stray response
        // cannot complete the order a second time.
        if (!wxApi.sendReq(req)) {
            wrWXPayWaiting = null;
            onPayResult(ApiMethod.WX_ORDER_CONFIRM, orderId, false, PAY_WAY_WX);
        }
    }

    /**
     * 确认订单，通知游戏，关闭页面
     *
     * @param confirmPath ApiMethod.ALIPAY_ORDER_CONFIRM 或 WX_ORDER_CONFIRM
     * @param paid        是否已支付
     * @param payWay      统计上报的支付方式
     */
    private void onPayResult(@NonNull String confirmPath, @NonNull String orderId, boolean paid, @NonNull String payWay) {
        // The confirm request goes to the channel's path in both outcomes and carries the paid
        // flag.
        payP.confirmOrder(confirmPath, orderId, paid);
        if (paid) {
            // Stats get the amount in fen, read again from amountStr; it is positive here because
            // paying required it.
            ThirdStatsU.pay(activity, orderId, getAmountFen(), payWay);
            InterfaceImpl.getInstance().getSdkCallback().onBack(MTSCallBackEventType.PAY_SUCCESS, CallbackDataCreateU.emptyData());
        } else {
            InterfaceImpl.getInstance().getSdkCallback().onBack(MTSCallBackEventType.PAY_FAIL, CallbackDataCreateU.emptyData());
        }
        // The page always closes after a result, whichever way it went.
        activity.finishActNormal();
    }

    @Override
    public void otherErrorNotify() {
        activity.getMsgDialog().setDurationMillis(3000).show(getString(R.string.mts_pay_order_info_error));
    }

    // 服务器的错误信息已由 ObserverImpl 显示过；订单数据有误时 otherErrorNotify 已显示
    @Override
    public void onAliOrderError() {
        showOrderErrorIfNoMsg();
    }

    @Override
    public void onWXOrderError() {
        showOrderErrorIfNoMsg();
    }

    private void showOrderErrorIfNoMsg() {
        // The generic create-order message is shown only when no other message is on screen, so an
        // earlier message is not replaced.
        if (!activity.getMsgDialog().isShowing()) {
            activity.getMsgDialog().setDurationMillis(3000).show(getString(R.string.mts_pay_create_order_fail));
        }
    }

    // 游客、未满 8 周岁：显示对应页面，由该页面通知游戏 PAY_FAIL
    @Override
    public void onOrderFailByIsGuest() {
        FoundationActivity.startShow(activity, FragPageEnum.GUEST_CANT_CHARGE);
    }

    @Override
    public void onOrderFailByIsNonageBelow8() {
        FoundationActivity.startShow(activity, FragPageEnum.NONAGE_CANT_CHARGE);
    }

    @Override
    public void onOrderFailByOverSinglePayLimit(@NonNull String yuan) {
        // The limit figures come from the presenter as yuan strings and go into the message
        // unchanged; this message stays 4 s, longer than the 3 s errors.
        activity.getMsgDialog().setDurationMillis(4000).show(getString(R.string.mts_pay_over_single_limit, yuan));
    }

    @Override
    public void onOrderFailByOverMonthPayLimit(@NonNull String monthLimitYuan, @NonNull String alreadyYuan, @NonNull String leftYuan) {
        activity.getMsgDialog().setDurationMillis(4000).show(getString(R.string.mts_pay_over_month_limit, monthLimitYuan, alreadyYuan, leftYuan));
    }
}
