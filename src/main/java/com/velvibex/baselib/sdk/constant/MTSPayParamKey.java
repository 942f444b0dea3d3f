/*
 * Lists the values pay reads, all as Strings: WX_APP_ID, WX_PARTNER_ID, amount, product id and
 * subject.
 */
package com.velvibex.baselib.sdk.constant;

/**
 * Keys of the pay params the game passes to pay.
 */
public enum MTSPayParamKey {
    WX_APP_ID,
    WX_PARTNER_ID,
    PAY_AMOUNT,
    PAY_PRODUCT_ID,
    PAY_SUBJECT
}
