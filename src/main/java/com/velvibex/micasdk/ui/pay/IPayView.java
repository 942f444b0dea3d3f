/*
 * Callbacks PayFrag implements for its presenter: the order result for each pay channel, each
 * refusal reason with the figures to show, and whether each channel is in sandbox mode.
 */
package com.velvibex.micasdk.ui.pay;

import androidx.annotation.NonNull;

import com.velvibex.micasdk.base.IBaseView;

/**
 * 支付页面，PayP 的回调
 */
public interface IPayView extends IBaseView {

    // 订单数据有误
    void otherErrorNotify();

    /**
     * PayFrag hands this param to the Alipay PayTask unchanged; the WeChat variant's param is
     * parsed as JSON.
     */
    void onAliOrderSuccess(@NonNull String param, @NonNull String orderId);

    void onAliOrderError();

    void onWXOrderSuccess(@NonNull String param, @NonNull String orderId);

    void onWXOrderError();

    // 游客不能充值
    void onOrderFailByIsGuest();

    // 未满 8 周岁不能充值
    void onOrderFailByIsNonageBelow8();

    // 单次充值超过上限（元）
    void onOrderFailByOverSinglePayLimit(@NonNull String yuan);

    // 每月充值超过上限（元）
    void onOrderFailByOverMonthPayLimit(@NonNull String monthLimitYuan, @NonNull String alreadyYuan, @NonNull String leftYuan);

    void isAliPaySandBox(boolean isSandBox);

    void isWXPaySandBox(boolean isSandBox);
}
