/*
 * Fetches the user's problem state once through ApiClient and turns the raw answer into a single
 * callback. With no network it reports at once and sends no request. Otherwise the handler reaches
 * the activity through wrActivity from OnResponseString and returns silently when ActivityU
 * reports it invalid. Empty or non-JSON text, a non-zero code, data that is not an object, or a
 * Gson failure all become onFail; only a fully parsed object reaches onSuccess.
 */
package com.velvibex.cs.repository.http.poll;

import android.app.Activity;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.velvibex.baselib.httptools.OnResponse;
import com.velvibex.baselib.utils.ActivityU;
import com.velvibex.baselib.utils.LogU;
import com.velvibex.baselib.utils.NetU;
import com.velvibex.baselib.utils.StringU;
import com.velvibex.cs.R;
import com.velvibex.cs.repository.http.ApiClient;
import com.velvibex.cs.repository.http.Response;
import com.velvibex.cs.repository.modle.ProblemInfo;
import com.velvibex.cs.sdk.CSLib;

/**
 * One query of the user's problem. Answers are dropped when the activity is gone.
 */
public class QueryUsersProblemOnce {

    private QueryUsersProblemOnce() {
    }

    public static void query(Activity activity, final OnProblemInfoQueriedCallback cb) {
        if (!NetU.isNetOK(activity)) {
            // This runs synchronously on the caller's thread, before any request exists.
            cb.onNetConnectFail(activity.getString(R.string.mts_cs_need_check_net_setting));
            return;
        }
        ApiClient.getInstance().getProblemInfo(new OnResponse.OnResponseString(activity) {
            @Override
            public void onFailure(int code, String msg) {
                if (!ActivityU.isActivityValid(wrActivity)) {
                    return;
                }
                LogU.e("queryProblem request fail : code = " + code + " ; msg = " + msg);
                // A transport or HTTP failure is reported as a connection failure, but with the
                // service-error text rather than the check-network one.
                cb.onNetConnectFail(wrActivity.get().getString(R.string.mts_cs_service_error));
            }

            @Override
            public void onResponse(String response) {
                if (!ActivityU.isActivityValid(wrActivity)) {
                    return;
                }
                String dataFail = wrActivity.get().getString(R.string.mts_cs_problem_data_fail);
                if (StringU.isNullOrEmpty(response) || !StringU.isJson(response)) {
                    cb.onFail(dataFail);
                    return;
                }
                ProblemInfo info;
                try {
                    // data is first read as a raw JsonElement so its shape can be checked before
                    // it is bound to ProblemInfo.
                    Response<JsonElement> res = CSLib.GSON.fromJson(response, new TypeToken<Response<JsonElement>>() {
                    }.getType());
                    if (!res.isSuccess()) {
                        // The server's own msg is passed on unchanged, so it is null if the answer
                        // has none.
                        cb.onFail(res.getMsg());
                        return;
                    }
                    if (!StringU.isJsonObject(res.getData())) {
                        cb.onFail(dataFail);
                        return;
                    }
                    // Parsing inside the try and calling onSuccess after it keeps an exception
                    // thrown by the callback from being reported as a parse failure.
                    info = CSLib.GSON.fromJson(res.getData(), ProblemInfo.class);
                } catch (Exception e) {
                    LogU.e("queryProblem json analysis is fail: " + e);
                    cb.onFail(dataFail);
                    return;
                }
                cb.onSuccess(info);
            }
        });
    }
}
