package com.reyun.tracking.sdk;

import android.app.Application;
import android.provider.Settings;

/**
 * Stand-in for ReYun's tracking SDK (an ad-attribution service, not served here). It keeps the
 * application for the device id and reports no events anywhere; the project's own stats reports
 * go to its server.
 */
public class Tracking {

    private static Application application;

    /**
     * appKey and channelId are ignored here; ReYun's SDK uses them to identify the app to its
     * service.
     */
    public static void initWithKeyAndChannelId(Application app, String appKey, String channelId) {
        application = app;
    }

    public static void setRegisterWithAccountID(String accountId) {
    }

    public static void setLoginSuccessBusiness(String accountId) {
    }

    public static void setPayment(String transactionId, String paymentType, String currencyType, float currencyAmount) {
    }

    public static void exitSdk() {
        application = null;
    }

    /** The device's Android id once initialised, else "". */
    public static String getDeviceId() {
        if (application == null) return "";
        String id = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** No phone-state permission is asked for, so there is no IMEI. */
    public static String getImei2() {
        return "";
    }

    public static void setDebugMode(boolean isDebug) {
    }
}
