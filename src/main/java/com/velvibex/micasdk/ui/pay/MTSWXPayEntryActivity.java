/*
 * Receives the WeChat OpenSDK's callback intent, forwards any pay response to PayFrag through its
 * static hook, and closes at once, both on first launch and when relaunched with a new intent.
 */
package com.velvibex.micasdk.ui.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付结果回调页：把支付结果交给等待中的 PayFrag，然后关闭。
 * 游戏包名下的 wxapi.WXPayEntryActivity 继承本类。
 */
public class MTSWXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // appId 为 PayFrag 发起支付时使用的
        wxApi = WXAPIFactory.createWXAPI(this, PayFrag.getWXPayAppId());
        // handleIntent decodes the intent and passes the response to onResp.
        wxApi.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() pointing at the newest intent; the wxApi built in onCreate is reused.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only pay responses are forwarded; other response types are dropped.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            PayFrag.onWXPayResp(resp);
        }
    }
}
