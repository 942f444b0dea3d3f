/*
 * Posts tracking events as JSON to the stats server and retries the ones that fail. Each public
 * track method passes its endpoint path to baseTrack. baseTrack serializes the bean with Gson,
 * drops the order fields for every event but payment, and posts to StatsConfigs.base_url plus the
 * path. The failure callback counts retries per path in retryNumsMap and calls baseTrack again
 * with a copy of the JSON it sent, while success drops the count.
 */
package com.velvibex.thirdstats.common.repository.http;

import android.app.Activity;
import android.util.ArrayMap;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.velvibex.baselib.httptools.HttpUrlConnectionU;
import com.velvibex.baselib.httptools.OnResponse;
import com.velvibex.baselib.utils.ActivityU;
import com.velvibex.thirdstats.common.repository.modle.ParamsBean;
import com.velvibex.thirdstats.config.StatsConfigs;

public class ApiClient {

    /**
     * Consecutive failure count per endpoint path; because the key is the path, reports of the
     * same event in flight at once share one count.
     */
    private ArrayMap<String, Integer> retryNumsMap = new ArrayMap<>();

    private static final Gson GSON = new Gson();
    private static final int RETRY_LIMIT = 3;

    private ApiClient() {
    }

    /**
     * Holder class: the instance is created on the first getInstance call, and the language's
     * class initialization makes that creation thread-safe.
     */
    private static class Singleton {
        private static final ApiClient INSTANCE = new ApiClient();
    }

    public static ApiClient getInstance() {
        return Singleton.INSTANCE;
    }

    /**
     * Each of the four public track methods only chooses the endpoint path; serialization, posting
     * and retries all happen in baseTrack.
     */
    public void trackActive(Activity context, ParamsBean paramsBean) {
        baseTrack(context, ApiMethod.TRACK_SDK_ACTIVE, paramsBean);
    }

    public void trackCreateRole(Activity context, ParamsBean paramsBean) {
        baseTrack(context, ApiMethod.TRACK_SDK_REGISTER, paramsBean);
    }

    public void trackLogin(Activity context, ParamsBean paramsBean) {
        baseTrack(context, ApiMethod.TRACK_SDK_LOGIN, paramsBean);
    }

    public void trackPay(Activity context, ParamsBean paramsBean) {
        baseTrack(context, ApiMethod.TRACK_SDK_PAY, paramsBean);
    }

    private void baseTrack(final Activity context, final String eventMethod, final ParamsBean paramsBean) {
        final String reqJson;
        try {
            JsonObject jo = GSON.toJsonTree(paramsBean).getAsJsonObject();
            // 非支付事件去除支付相关参数
            if (eventMethod.equals(ApiMethod.TRACK_SDK_ACTIVE) || eventMethod.equals(ApiMethod.TRACK_SDK_LOGIN) ||
                    eventMethod.equals(ApiMethod.TRACK_SDK_REGISTER)) {
                // ReYunTracking passes one shared bean, so order fields left on it by an earlier
                // payment would otherwise go out with these events.
                jo.remove("order_id");
                jo.remove("payment_type");
                jo.remove("currency_type");
                jo.remove("amount");
            }
            reqJson = jo.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // The path is appended with no separator, so base_url has to supply it itself.
        HttpUrlConnectionU.postJson(StatsConfigs.base_url + eventMethod, reqJson,
                new OnResponse.OnResponseString(context) {
                    @Override
                    public void onFailure(int code, String msg) {
                        // Retrying stops once the callback's activity is no longer valid.
                        if (!ActivityU.isActivityValid(wrActivity)) {
                            return;
                        }
                        // get returns null for a path with no count yet, which would fail on
                        // unboxing without this check.
                        int retryNums = retryNumsMap.get(eventMethod) == null ?
                                0 : retryNumsMap.get(eventMethod);
                        // A failure with the count already at 3 resets it and stops, so one report
                        // gets at most three retries. Success clears the count.
                        if (retryNums >= RETRY_LIMIT) {
                            retryNumsMap.put(eventMethod, 0);
                            return;
                        }
                        retryNumsMap.put(eventMethod, ++retryNums);

                        // The retry sends a copy of the failed attempt's JSON, not the shared bean
                        // as a later report may have changed it.
                        baseTrack(wrActivity.get(), eventMethod, GSON.fromJson(reqJson, ParamsBean.class));
                    }

                    @Override
                    public void onResponse(String json) {
                        // Success removes the entry instead of zeroing it, so the map holds only
                        // paths that are failing.
                        retryNumsMap.remove(eventMethod);
                    }
                });
    }

}
