package com.velvibex.micasdk.config.enums;

/**
 * 注意类型
 */
public enum AttentionGameTimeLimitType {
    /**
     * Each constant's meaning is given in the comment beside it.
     */
    NONAGE_GAME_TIME_NORMAL_DAY,//未成年人(平日)
    NONAGE_GAME_TIME_HOLIDAY,//未成年人(节假日)
    GUEST_GAME_TIME,//游客(游戏时间限制)
}
