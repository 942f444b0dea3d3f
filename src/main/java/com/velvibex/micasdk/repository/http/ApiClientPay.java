/*
 * Creates Alipay and WeChat orders, confirms orders and fetches payment configs against the server
 * named by SDK_PAY_BASE_URL, through one lazily created instance that holds an ApiCommon. Both
 * create-order methods build the same eight-field body, post it through postTokenRespJB and differ
 * only in path, so a field change must be made in both. orderConfirm posts to a url supplied by
 * the caller, is tied to a Context instead of an RxFragment, and reads the reply as a String.
 */
package com.velvibex.micasdk.repository.http;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.velvibex.baselib.sdk.constant.MTSInitParamKey;
import com.velvibex.baselib.utils.LogU;
import com.velvibex.baselib.utils.StringU;
import com.velvibex.micasdk.config.SDKConfig;
import com.velvibex.micasdk.repository.http.response.Response;
import com.velvibex.micasdk.sdk.InterfaceImpl;
import com.trello.rxlifecycle3.components.support.RxFragment;

import io.reactivex.Observable;

/**
 * 支付网络请求类
 */
public class ApiClientPay {
    //未配置地址时使用的占位地址
    private static final String BASE_URL_TEMP = "http://xxxxxxxxxxxxx/";
    /**
     * Replaced by reInit; request methods read it when they are called.
     */
    private ApiCommon apiCommon;

    //private构造器
    private ApiClientPay() {
        reInit();
    }

    //静态内部类
    private static class Singleton {
        private final static ApiClientPay INSTANCE = new ApiClientPay();
    }

    public void reInit() {
        // A null or empty value falls back to BASE_URL_TEMP, and the default connect timeout
        // applies.
        String baseUrl = InterfaceImpl.getInstance().getInitParams().get(MTSInitParamKey.SDK_PAY_BASE_URL);
        if (StringU.isNullOrEmpty(baseUrl)) {
            baseUrl = BASE_URL_TEMP;
        }
        ApiService apiService = new ApiServiceCreator().getApiService(ApiService.class,
                baseUrl,
                LogU.isOpenLog);
        apiCommon = new ApiCommon(apiService);
    }

    public static ApiClientPay getInstance() {
        return ApiClientPay.Singleton.INSTANCE;
    }

    public Observable<Response<JsonObject>> alipayCreateOrder(RxFragment fragment,
                                                              long amount,
                                                              @NonNull String productId,
                                                              @NonNull String subject,
                                                              @NonNull String cpsOrderId,
                                                              String openId,
                                                              String ad_id,
                                                              String ad_device) {
        JsonObject params = new JsonObject();
        // monetary_unit always comes from SDKConfig. amount is sent as a JSON number holding the
        // long exactly as passed, with no conversion here.
        params.addProperty("monetary_unit", SDKConfig.MONETARY_UNIT);//货币类型
        params.addProperty("amount", amount);//充值金额
        params.addProperty("product_id", productId);//商品id
        params.addProperty("subject", subject);//商品标题
        params.addProperty("request_id", cpsOrderId);//订单id
        // A null openId, ad_id or ad_device becomes a JsonNull entry through addProperty instead
        // of being left out.
        params.addProperty("channel_openid", openId);
        params.addProperty("ad_id", ad_id);
        params.addProperty("ad_device", ad_device);
        return apiCommon.postTokenRespJB(fragment, "alipay/create_order", params);
    }

    public Observable<Response<String>> orderConfirm(Context context,
                                                     @NonNull String url,
                                                     @NonNull String cpsOrderId,
                                                     boolean isSuccess) {
        JsonObject params = new JsonObject();
        // The order id is sent as order_id here, while the create-order calls send it as
        // request_id.
        params.addProperty("order_id", cpsOrderId);//订单id
        params.addProperty("order_status", isSuccess ? 1 : 2);//订单状态：1成功，2失败
        // url comes from the caller and is handed straight to postTokenRespStr along with the
        // Context.
        return apiCommon.postTokenRespStr(context, url, params);
    }

    public Observable<Response<JsonObject>> wxCreateOrder(RxFragment fragment,
                                                          long amount,
                                                          @NonNull String productId,
                                                          @NonNull String subject,
                                                          @NonNull String cpsOrderId,
                                                          String openId,
                                                          String ad_id,
                                                          String ad_device) {
        JsonObject params = new JsonObject();
        params.addProperty("monetary_unit", SDKConfig.MONETARY_UNIT);//货币类型
        params.addProperty("amount", amount);//充值金额
        params.addProperty("product_id", productId);//商品id
        params.addProperty("subject", subject);//商品标题
        params.addProperty("request_id", cpsOrderId);//订单id
        params.addProperty("channel_openid", openId);
        params.addProperty("ad_id", ad_id);
        params.addProperty("ad_device", ad_device);
        // The body is identical to the one in alipayCreateOrder; only the path differs.
        return apiCommon.postTokenRespJB(fragment, "weixin/create_order", params);
    }

    public Observable<Response<JsonObject>> payConfigs(RxFragment fragment) {
        // A GET on "configs" of the pay server, separate from the account client's POST configs
        // requests.
        return apiCommon.getRespJB(fragment, "configs");
    }
}
