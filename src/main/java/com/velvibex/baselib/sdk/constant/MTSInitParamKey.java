/*
 * Lists what init reads from the game: its name, its channel and a base URL for each server area,
 * each given as a String.
 */
package com.velvibex.baselib.sdk.constant;

/**
 * Keys of the init params the game passes to init. Base URLs end with "/".
 */
public enum MTSInitParamKey {
    GAME_NAME,
    GAME_CHANNEL_ID,
    SDK_ACCOUNT_BASE_URL,
    SDK_OTHER_BASE_URL,
    SDK_PAY_BASE_URL,
    SDK_CONFIG_BASE_URL,
    SDK_COLLECT_RES_CONST_BASE_URL,
    SDK_ANTI_BASE_URL,
    SDK_STATS_BASE_URL,
    SDK_CS_BASE_URL
}
