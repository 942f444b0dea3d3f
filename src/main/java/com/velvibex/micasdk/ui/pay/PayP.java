/*
 * Presenter that creates payment orders through two order endpoints, confirms finished payments
 * and reads sandbox flags, reporting order and config outcomes to an IPayView. Both createOrder
 * methods follow one path: check the network, gather ad stats and the user's open id, send the
 * order with a request id, then sort the reply into an anti-addiction limit, a pay param with
 * order id, or an error. The requestId field is shared by both order methods: it is created on
 * first use and cleared in every order callback, so requests sent before a reply arrives reuse the
 * same id. confirmOrder ignores its reply, and getPayConfigs calls the view only when a flag is
 * present.
 */
package com.velvibex.micasdk.ui.pay;

import androidx.annotation.NonNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velvibex.baselib.utils.ActivityU;
import com.velvibex.baselib.utils.NetU;
import com.velvibex.baselib.utils.StringU;
import com.velvibex.micasdk.R;
import com.velvibex.micasdk.base.BasePresenter;
import com.velvibex.micasdk.repository.bean.User;
import com.velvibex.micasdk.repository.http.ApiClientPay;
import com.velvibex.micasdk.repository.http.response.ObserverImpl;
import com.velvibex.micasdk.repository.http.response.Response;
import com.velvibex.micasdk.repository.sharedpf.UserHelper;
import com.velvibex.micasdk.sdk.thirdstats.ThirdStatsU;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.UUID;

/**
 * 支付
 */
public class PayP extends BasePresenter<IPayView> {

    public PayP() {
    }

    // 下单请求 id，请求结束后清空
    private String requestId = "";

    /**
     * Returns the pending id or makes a new random UUID, so a second tap before the reply arrives
     * sends the same id as the first.
     */
    private String getRequestId() {
        if (StringU.isNullOrEmpty(requestId)) {
            requestId = UUID.randomUUID().toString();
        }
        return requestId;
    }

    private void clearRequestId() {
        requestId = "";
    }

    /**
     * Has no work; orders and configs are fetched only on explicit calls.
     */
    @Override
    public void load() {

    }

    /**
     * 阿里
     *
     * @param productPrice          价格
     * @param productId             商品 id
     * @param productName           商品名称
     */
    public void createOrderAli(long productPrice, @NonNull String productId, @NonNull String productName) {
        // Without a network the user sees a message and no request id is created, so requestId
        // stays as it was.
        if (!NetU.isNetOK(getActivity())) {
            getActivity().getMsgDialog().show(getActivity().getString(R.string.mts_need_check_net_setting));
            return;
        }

        // The stats array is read by position, index 0 as the ad id and index 1 as the ad device;
        // a null array leaves both as empty strings.
        String[] statsParams = ThirdStatsU.getPayStatsParamArr(getActivity());
        String adId = "";
        String adDevice = "";
        if (statsParams != null) {
            adId = statsParams[0];
            adDevice = statsParams[1];
        }
        // A missing user sends an empty open id rather than blocking the order.
        User user = UserHelper.getInstance().getUser(getActivity());
        String openId = user != null ?
                user.getOpenId() : "";
        // getRequestId is evaluated here, while the request is built, so the id exists before any
        // callback can clear it.
        ApiClientPay.getInstance().alipayCreateOrder(getFragment(), productPrice, productId, productName, getRequestId(), openId, adId, adDevice).subscribe(new ObserverImpl<Response<JsonObject>>(getActivity()) {
            @Override
            protected void onResSuccess(Response<JsonObject> response) {
                // Cleared first, before parsing, so a malformed reply still frees the id for the
                // next order.
                clearRequestId();

                try {
                    if (response == null || response.getData() == null || response.getData().isJsonNull()) {
                        getView().otherErrorNotify();
                        getView().onAliOrderError();
                        return;
                    }
                    JsonObject orderInfo = response.getData();
                    // JsonObject.get returns null for an absent key, and calling isJsonNull on
                    // that null throws into the catch below, which reports the error; a key that
                    // is present but holds JSON null takes the isJsonNull branches instead.
                    JsonElement limitObjE = orderInfo.get("limit");
                    JsonElement paramE = orderInfo.get("param");
                    JsonElement orderIdE = orderInfo.get("order_id");

                    // 防沉迷
                    if (!limitObjE.isJsonNull()) {
                        // A non-null limit wins over param and order_id: the order is refused and
                        // the limit object decides which message the view shows.
                        antiAddictionLimitPay(limitObjE.getAsJsonObject());

                    } else if (!paramE.isJsonNull() && !orderIdE.isJsonNull()) {
                        // Both values are passed on as strings for the payment step; an object or
                        // array here makes getAsString throw into the catch.
                        String param = paramE.getAsString();
                        String orderId = orderIdE.getAsString();
                        getView().onAliOrderSuccess(param, orderId);
                    } else {
                        getView().otherErrorNotify();
                        getView().onAliOrderError();
                    }
                } catch (Exception e) {
                    // Any parse failure produces both the generic error notice and the order error
                    // callback, the same pair used for an empty reply.
                    getView().otherErrorNotify();
                    getView().onAliOrderError();
                    e.printStackTrace();
                }
            }

            @Override
            protected void onResFail(Response<JsonObject> response) {
                // A server-side failure or a transport error fires only the order error callback,
                // without the generic notice.
                clearRequestId();
                getView().onAliOrderError();
            }

            @Override
            protected void onReqError(Throwable e) {
                clearRequestId();
                getView().onAliOrderError();
            }
        });
    }


    /**
     * 微信
     *
     * @param productPrice          价格
     * @param productId             商品 id
     * @param productName           商品名称
     */
    public void createOrderWX(long productPrice, @NonNull String productId, @NonNull String productName) {
        if (!NetU.isNetOK(getActivity())) {
            getActivity().getMsgDialog().show(getActivity().getString(R.string.mts_need_check_net_setting));
            return;
        }
        String[] statsParams = ThirdStatsU.getPayStatsParamArr(getActivity());
        String adId = "";
        String adDevice = "";
        if (statsParams != null) {
            adId = statsParams[0];
            adDevice = statsParams[1];
        }

        User user = UserHelper.getInstance().getUser(getActivity());
        String openId = user != null ?
                user.getOpenId() : "";

        // Same flow as createOrderAli, with the WX endpoint and the WX view callbacks; keep the
        // two in step when the reply parsing changes.
        ApiClientPay.getInstance().wxCreateOrder(getFragment(), productPrice, productId, productName, getRequestId(), openId, adId, adDevice).subscribe(new ObserverImpl<Response<JsonObject>>(getActivity()) {
            @Override
            protected void onResSuccess(Response<JsonObject> response) {
                clearRequestId();

                try {
                    if (response == null || response.getData() == null || response.getData().isJsonNull()) {
                        getView().otherErrorNotify();
                        getView().onWXOrderError();
                        return;
                    }
                    JsonObject orderInfo = response.getData();
                    JsonElement limitObjE = orderInfo.get("limit");
                    JsonElement paramE = orderInfo.get("param");
                    JsonElement orderIdE = orderInfo.get("order_id");

                    // 防沉迷
                    if (!limitObjE.isJsonNull()) {
                        antiAddictionLimitPay(limitObjE.getAsJsonObject());

                    } else if (!paramE.isJsonNull() && !orderIdE.isJsonNull()) {
                        String param = paramE.getAsString();
                        String orderId = orderIdE.getAsString();

                        getView().onWXOrderSuccess(param, orderId);
                    } else {
                        getView().otherErrorNotify();
                        getView().onWXOrderError();
                    }
                } catch (Exception e) {
                    getView().otherErrorNotify();
                    getView().onWXOrderError();
                    e.printStackTrace();
                }
            }

            @Override
            protected void onResFail(Response<JsonObject> response) {
                clearRequestId();
                getView().onWXOrderError();
            }

            @Override
            protected void onReqError(Throwable e) {
                clearRequestId();
                getView().onWXOrderError();
            }
        });
    }

    /**
     * 防沉迷支付
     */
    private void antiAddictionLimitPay(@NonNull JsonObject orderLimitObj) {
        // All four keys are required; a missing key or a non-number value throws, and the catch
        // only prints the stack trace.
        try {
            JsonElement statusE = orderLimitObj.get("status");
            JsonElement alreadyPurchaseE = orderLimitObj.get("already_purchase");
            JsonElement monthLimitE = orderLimitObj.get("month_limit");
            JsonElement singleLimitE = orderLimitObj.get("single_limit");
            // Status is checked before any limit: -1 (guest) and 1 (minor) end the method whatever
            // the limit values are.
            int status = statusE.getAsInt();
            int alreadyPurchase = alreadyPurchaseE.getAsInt();
            int monthLimit = monthLimitE.getAsInt();
            int singleLimit = singleLimitE.getAsInt();

            // 游客，不能充值
            if (status == -1) {
                getView().onOrderFailByIsGuest();
                return;
            }

            // 未成年，通知不能充值
            if (status == 1) {
                getView().onOrderFailByIsNonageBelow8();
                return;
            }

            // 防沉迷、单次
            if (singleLimit > 0) {
                // Amounts are divided by 100 with integer division, which drops the remainder: a
                // single_limit of 5050 is shown as "50".
                getView().onOrderFailByOverSinglePayLimit(String.valueOf(singleLimit / 100));
                return;
            }

            // 防沉迷、每月
            if (monthLimit > 0) {
                // Remaining allowance in whole units, floored at zero. Example: month_limit 20000
                // and already_purchase 15050 give 4950 / 100 = 49, so the view gets "200", "150",
                // "49"; already_purchase 21000 gives -1000 / 100 = -10, which is clamped to 0.
                int canPayBalance = (monthLimit - alreadyPurchase) / 100;
                if (canPayBalance < 0)
                    canPayBalance = 0;
                getView().onOrderFailByOverMonthPayLimit(String.valueOf(monthLimit / 100), String.valueOf(alreadyPurchase / 100), String.valueOf(canPayBalance));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 向应用服务器发送订单确认
     *
     * @param confirmPath 所用第三方支付方式的订单确认路径（ApiMethod.ALIPAY_ORDER_CONFIRM 或 WX_ORDER_CONFIRM）
     * @param orderId     我方的订单 id
     * @param isSuccess   第三方支付是否成功
     */
    public void confirmOrder(@NonNull String confirmPath, @NonNull String orderId, boolean isSuccess) {
        // Returns silently when the activity is no longer valid or the network is down, with no
        // message to the user.
        if (!ActivityU.isActivityValid(getActivity()))
            return;

        if (!NetU.isNetOK(getActivity())) {
            return;
        }

        // The confirmation is fire-and-forget: every observer callback is empty, so nothing here
        // learns whether the server accepted it.
        ApiClientPay.getInstance().orderConfirm(getActivity(), confirmPath, orderId, isSuccess).subscribe(new Observer<Response<String>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Response<String> response) {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * 获取当前的支付配置：是否处于沙盒环境
     */
    public void getPayConfigs() {
        if (!ActivityU.isActivityValid(getActivity()))
            return;
        if (!NetU.isNetOK(getActivity())) {
            return;
        }

        ApiClientPay.getInstance().payConfigs(getFragment()).subscribe(new ObserverImpl<Response<JsonObject>>(getActivity(), false) {
            @Override
            protected void onResSuccess(Response<JsonObject> response) {
                try {
                    if (response == null || response.getData() == null || response.getData().isJsonNull()) {
                        return;
                    }
                    JsonObject payConfigs = response.getData();
                    JsonElement aliSandbox = payConfigs.get("alipay_sandbox");
                    JsonElement wxSandbox = payConfigs.get("weixin_sandbox");

                    // Each flag is applied on its own and only when present and non-null; the
                    // value 1 means sandbox and any other integer means not, while failures send
                    // the view no sandbox call at all.
                    if (aliSandbox != null && !aliSandbox.isJsonNull()) {
                        getView().isAliPaySandBox(aliSandbox.getAsInt() == 1);
                    }

                    if (wxSandbox != null && !wxSandbox.isJsonNull()) {
                        getView().isWXPaySandBox(wxSandbox.getAsInt() == 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onResFail(Response<JsonObject> response) {
            }

            @Override
            protected void onReqError(Throwable e) {
            }
        });
    }
}
