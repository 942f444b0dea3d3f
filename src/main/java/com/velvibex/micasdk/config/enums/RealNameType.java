package com.velvibex.micasdk.config.enums;

/**
 * 实名类型
 */
public enum RealNameType {
    //手机登录实名认证，注册实名认证，游客绑定手机实名认证，单独实名认证(仅仅实名，没有手机号+验证码绑定)
    LOGIN,REGISTER,GUEST_BIND_PHONE,SINGLE
}
