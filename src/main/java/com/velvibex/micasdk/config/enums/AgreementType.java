/*
 * Enum with two constants, LOGIN and SINGLE, choosing an agreement page variant.
 */
package com.velvibex.micasdk.config.enums;

/**
 * 将注册协议，登录协议显示为一个页面
 */
public enum AgreementType {
    LOGIN,SINGLE
}
