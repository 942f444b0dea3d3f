/*
 * Fetches client resource and collection resource info by GET from the server named by
 * SDK_COLLECT_RES_CONST_BASE_URL, through one lazily created instance whose ApiService has connect
 * timeout 5000. Both request methods send the same three query values and differ only in path.
 */
package com.velvibex.micasdk.repository.http;

import com.google.gson.JsonObject;
import com.velvibex.baselib.sdk.constant.MTSInitParamKey;
import com.velvibex.baselib.utils.LogU;
import com.velvibex.baselib.utils.StringU;
import com.velvibex.micasdk.repository.http.response.Response;
import com.velvibex.micasdk.sdk.InterfaceImpl;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

/**
 * 版本及采集资源网络请求类
 */
public class ApiClientVersion {
    //未配置地址时使用的占位地址
    private static final String BASE_URL_TEMP = "http://xxxxxxxxxxxxx/";
    private ApiCommon apiCommon;

    //private构造器
    private ApiClientVersion() {
        reInit();
    }

    //静态内部类
    private static class Singleton {
        private final static ApiClientVersion INSTANCE = new ApiClientVersion();
    }

    public void reInit() {
        // A null or empty value falls back to BASE_URL_TEMP; later changes to the init param take
        // effect only through another reInit call.
        String baseUrl = InterfaceImpl.getInstance().getInitParams().get(MTSInitParamKey.SDK_COLLECT_RES_CONST_BASE_URL);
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

    public static ApiClientVersion getInstance() {
        return ApiClientVersion.Singleton.INSTANCE;
    }

    public Observable<Response<JsonObject>> versionInfo(int game_channel_id, String version) {
        Map<String, String> map = new HashMap<>();
        map.put("game_channel_id", String.valueOf(game_channel_id));
        // version is put in unchanged, so a null stays a null map value, unlike ApiClientConfig,
        // which turns it into "null". Channel id 3 becomes "3", and type_id is always "1".
        map.put("version", version);
        map.put("type_id", String.valueOf(1));
        return apiCommon.getRespJB("zone/client_res", map);
    }

    //获取采集地址
    public Observable<Response<JsonObject>> getCollectRes(int game_channel_id, String version) {
        Map<String, String> map = new HashMap<>();
        map.put("game_channel_id", String.valueOf(game_channel_id));
        map.put("version", version);
        map.put("type_id", String.valueOf(1));
        return apiCommon.getRespJB("zone/collect_res", map);
    }
}
