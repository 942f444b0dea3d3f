/*
 * Requests gate lists, game resource URLs and game service state from the server named by
 * SDK_CONFIG_BASE_URL, through one lazily created instance that holds an ApiCommon. Its ApiService
 * is built with connect timeout 5000. The two GET methods pass a query map, and the POST goes
 * through postRespJBNoCommonParams.
 */
package com.velvibex.micasdk.repository.http;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velvibex.baselib.sdk.constant.MTSInitParamKey;
import com.velvibex.baselib.utils.LogU;
import com.velvibex.baselib.utils.StringU;
import com.velvibex.micasdk.repository.http.response.Response;
import com.velvibex.micasdk.sdk.InterfaceImpl;
import com.trello.rxlifecycle3.components.support.RxFragment;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

/**
 * 配置网络请求类
 */
public class ApiClientConfig {
    //未配置地址时使用的占位地址
    private static final String BASE_URL_TEMP = "http://xxxxxxxxxxxxx/";
    private ApiCommon apiCommon;

    //private构造器
    private ApiClientConfig() {
        // reInit runs once here, so a later change to SDK_CONFIG_BASE_URL needs another reInit
        // call.
        reInit();
    }

    //静态内部类
    private static class Singleton {
        private final static ApiClientConfig INSTANCE = new ApiClientConfig();
    }

    public void reInit() {
        String baseUrl = InterfaceImpl.getInstance().getInitParams().get(MTSInitParamKey.SDK_CONFIG_BASE_URL);
        if (StringU.isNullOrEmpty(baseUrl)) {
            baseUrl = BASE_URL_TEMP;
        }
        ApiService apiService = new ApiServiceCreator()
                .setConnectTimeOut(5000)
                .getApiService(ApiService.class,
                        baseUrl,
                        LogU.isOpenLog);
        apiCommon = new ApiCommon(apiService);
    }

    public static ApiClientConfig getInstance() {
        return ApiClientConfig.Singleton.INSTANCE;
    }

    public Observable<Response<JsonArray>> gateInfo(String version) {
        Map<String, String> map = new HashMap<>();
        // String.valueOf turns a null version into the text "null". type_id is always "1".
        map.put("version", String.valueOf(version));
        map.put("type_id", String.valueOf(1));
        return apiCommon.getRespJA("zone/gatelist", map);
    }

    //获取游戏资源地址
    public Observable<Response<JsonObject>> getGameResUrls(String version) {
        Map<String, String> map = new HashMap<>();
        map.put("version", String.valueOf(version));
        // Sends the same version query as gateInfo but without type_id, and the reply is read as a
        // JsonObject.
        return apiCommon.getRespJB("game_resource", map);
    }

    public Observable<Response<JsonObject>> gameServiceState(RxFragment fragment,
                                                             String gameChannelId,
                                                             String account) {
        JsonObject params = new JsonObject();
        // gameChannelId must be a decimal integer string. Otherwise Integer.valueOf throws
        // NumberFormatException before any request is made.
        params.addProperty("game_channel_id", Integer.valueOf(gameChannelId));
        params.addProperty("account", account);
        // Uses the NoCommonParams variant of ApiCommon's POST, unlike every POST in the other
        // clients.
        return apiCommon.postRespJBNoCommonParams(fragment, "zone/state", params);
    }
}
