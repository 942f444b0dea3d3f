package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Alipay's app-pay SDK (billing, not served here). payV2 pays nothing and answers
 * unpaid (resultStatus "6001"); only a test's own call to setAnswerPaid(true) makes it answer paid
 * ("9000").
 */
public class PayTask {

    private static volatile boolean answerPaid = false;

    public PayTask(Activity activity) {
    }

    /**
     * For tests only: true makes payV2 answer paid. Off by default.
     */
    public static void setAnswerPaid(boolean paid) {
        answerPaid = paid;
    }

    /**
     * orderInfo and showLoading are ignored and a fixed map comes back, whereas Alipay's payV2
     * runs the payment they describe.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        if (answerPaid) {
            result.put("resultStatus", "9000");
            result.put("memo", "paid (stand-in set to paid by a test)");
        } else {
            result.put("resultStatus", "6001");
            result.put("memo", "unpaid: Alipay is not served here");
        }
        result.put("result", "");
        return result;
    }
}
