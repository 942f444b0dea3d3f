/*
 * Endpoint paths for the four tracking events; ApiClient appends one to StatsConfigs.base_url and
 * uses it as the retry-count key.
 */
package com.velvibex.thirdstats.common.repository.http;

public class ApiMethod {

    // active
    public static final String TRACK_SDK_ACTIVE = "tracking/sdk_active";
    // login
    public static final String TRACK_SDK_LOGIN = "tracking/sdk_login";
    // pay
    public static final String TRACK_SDK_PAY = "tracking/sdk_pay";
    // register
    public static final String TRACK_SDK_REGISTER = "tracking/sdk_register";
}
