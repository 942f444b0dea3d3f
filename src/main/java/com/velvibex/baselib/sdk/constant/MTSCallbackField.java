/*
 * Names the values the SDK can send back to the game, grouped into init, user, game data and
 * permission results; every value travels as a String.
 */
package com.velvibex.baselib.sdk.constant;

/**
 * Keys of the data map sent with each MTSCallBackEventType.
 */
public enum MTSCallbackField {
    // init
    DEVICE_ID,
    MAC,
    // user
    TOKEN,
    OPEN_ID,
    ACCOUNT,
    IS_GUEST,
    IS_ADULT,
    IS_REAL_NAME,
    AGE,
    // game data
    VERSION_INFO,
    GATE_INFO,
    GAME_RES_URLS,
    COLLECT_RES,
    // permissions
    PERMISSION_IS_NECESSARY,
    PERMISSION_SUCCESS_ARR,
    PERMISSION_FAILED_ARR
}
