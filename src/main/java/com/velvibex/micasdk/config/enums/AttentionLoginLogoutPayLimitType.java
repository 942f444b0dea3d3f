package com.velvibex.micasdk.config.enums;

/**
 * 注意类型
 */
public enum AttentionLoginLogoutPayLimitType {
    /**
     * Each constant's meaning is given in the comment beside it.
     */
    NONAGE_CANT_CHARGE,//未成年人(此账号不支持充值)
    GUEST_CANT_CHARGE,//游客(此游客账号无法进行充值)
    GUEST_LOGIN,//游客(未登录)
    GUEST_LOGOUT,//游客(未登出)
    GUEST_MUST_REGISTER//游客(必须注册)
}
