package com.pelnera.neuralcloud.cn.wxapi;

import com.velvibex.micasdk.ui.pay.MTSWXPayEntryActivity;

/**
 * 微信接口回调
 *
 */
public class WXPayEntryActivity extends MTSWXPayEntryActivity {}
