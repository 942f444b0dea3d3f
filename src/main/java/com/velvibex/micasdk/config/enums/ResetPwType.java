/*
 * Two reset channels, phone or email; the enum holds no behavior.
 */
package com.velvibex.micasdk.config.enums;

/**
 * 重置密码类型
 */
public enum ResetPwType {
    PHONE,EMAIL
}
