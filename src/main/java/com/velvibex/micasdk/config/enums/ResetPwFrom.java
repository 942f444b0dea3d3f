/*
 * Plain enum of two origins with no fields or behavior.
 */
package com.velvibex.micasdk.config.enums;

/**
 * 来自哪里
 */
public enum ResetPwFrom {

    USER_CENTER,OTHERS
}
