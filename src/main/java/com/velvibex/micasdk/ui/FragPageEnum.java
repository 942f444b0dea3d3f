package com.velvibex.micasdk.ui;

import java.io.Serializable;

/**
 * page enum ...
 */
public enum FragPageEnum implements Serializable {

    // announce
    ANNOUNCE,

    /**
     * AGREEMENT shows the login agreement, which ignores back. AGREEMENT_SINGLE shows the single
     * agreement, which closes on back.
     */
    AGREEMENT,

    AGREEMENT_SINGLE,

    // auto login
    AUTO_LOGIN,

    // login
    LOGIN,

    // user center
    USER_CENTER,

    // user center for a guest who must register
    USER_CENTER_GUEST_MUST_REGISTER,

    GUEST_LOGOUT_ATTENTION,

    // real name
    REAL_NAME,

    // game time limit guest
    GUEST_TIME_OVER,

    // game time limit nonage, normal day
    NONAGE_TIME_OVER_NORMAL_DAY,

    // game time limit nonage, holiday
    NONAGE_TIME_OVER_HOLIDAY,

    // pay
    PAY,

    // nonage can't charge
    NONAGE_CANT_CHARGE,

    // guest can't charge
    GUEST_CANT_CHARGE,

}
