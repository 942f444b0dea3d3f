/*
 * Sends account requests to the server named by the SDK_ACCOUNT_BASE_URL init parameter, through
 * one lazily created instance that holds an ApiCommon. Each request method builds a JsonObject
 * body, hands it to ApiCommon and returns the resulting Observable; methods that take an
 * RxFragment pass it through. Guest phone binding, auto login and account info use
 * postTokenRespUser, and the other user requests use postRespUser. The base URL is read only in
 * reInit, so init params must be in place before the first getInstance, or reInit must be called
 * again afterwards.
 */
package com.velvibex.micasdk.repository.http;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velvibex.baselib.sdk.constant.MTSInitParamKey;
import com.velvibex.baselib.utils.LogU;
import com.velvibex.baselib.utils.StringU;
import com.velvibex.micasdk.repository.bean.User;
import com.velvibex.micasdk.repository.http.response.Response;
import com.velvibex.micasdk.sdk.InterfaceImpl;
import com.trello.rxlifecycle3.components.support.RxFragment;

import io.reactivex.Observable;

/**
 * 账号网络请求类
 */
public class ApiClientAccount {
    //未配置地址时使用的占位地址
    private static final String BASE_URL_TEMP = "http://xxxxxxxxxxxxx/";
    /**
     * Replaced as a whole by reInit; each request method reads it at call time.
     */
    private ApiCommon apiCommon;

    //private构造器
    private ApiClientAccount() {
        reInit();
    }

    //静态内部类
    private static class Singleton {
        /**
         * Created when Singleton is first loaded, which happens on the first getInstance call; the
         * constructor then runs reInit.
         */
        private final static ApiClientAccount INSTANCE = new ApiClientAccount();
    }

    public void reInit() {
        // A null or empty value falls back to BASE_URL_TEMP. No connect timeout is set here,
        // unlike ApiClientConfig and ApiClientVersion, and LogU.isOpenLog is read only at this
        // moment.
        String baseUrl = InterfaceImpl.getInstance().getInitParams().get(MTSInitParamKey.SDK_ACCOUNT_BASE_URL);
        if (StringU.isNullOrEmpty(baseUrl)) {
            baseUrl = BASE_URL_TEMP;
        }
        ApiService apiService = new ApiServiceCreator().getApiService(ApiService.class,
                baseUrl,
                LogU.isOpenLog);
        apiCommon = new ApiCommon(apiService);
    }

    public static ApiClientAccount getInstance() {
        return ApiClientAccount.Singleton.INSTANCE;
    }

    public Observable<Response<JsonArray>> configs(@NonNull String gameName,
                                                  int gameChannelId) {
        JsonObject params = new JsonObject();
        params.addProperty("game_name", gameName);
        params.addProperty("game_channel_id", gameChannelId);
        // The channel id goes into both the path and the body: id 12 posts to "configs/12" with
        // game_channel_id 12.
        return apiCommon.postRespJA("configs/" + gameChannelId, params);
    }

    public Observable<Response<JsonArray>> configs(RxFragment fragment,
                                                  @NonNull String gameName,
                                                  int gameChannelId) {
        JsonObject params = new JsonObject();
        params.addProperty("game_name", gameName);
        params.addProperty("game_channel_id", gameChannelId);
        // This overload posts to plain "configs", and the channel id travels only in the body.
        return apiCommon.postRespJA(fragment, "configs", params);
    }

    public Observable<Response<User>> guestRegister(RxFragment fragment) {
        JsonObject params = new JsonObject();
        // Sends an empty body; nothing from the caller reaches the request besides the fragment.
        return apiCommon.postRespUser(fragment, "guest/register", params);
    }

    public Observable<Response<User>> guestBindPhone(RxFragment fragment,
                                                     String phoneNumber,
                                                     String areaCode,
                                                     String passwd) {
        JsonObject params = new JsonObject();
        params.addProperty("phone_number", phoneNumber);
        params.addProperty("area_code", areaCode);
        params.addProperty("passwd", passwd);
        // Sends the same three fields as phoneLogin, but through postTokenRespUser instead of
        // postRespUser.
        return apiCommon.postTokenRespUser(fragment, "guest/bind_phone", params);
    }

    public Observable<Response<User>> phoneLogin(RxFragment fragment,
                                                 String phoneNumber,
                                                 String areaCode,
                                                 String passwd) {
        JsonObject params = new JsonObject();
        params.addProperty("phone_number", phoneNumber);
        params.addProperty("area_code", areaCode);
        params.addProperty("passwd", passwd);
        return apiCommon.postRespUser(fragment, "phone/login", params);
    }

    public Observable<Response<User>> emailLogin(RxFragment fragment,
                                                 String email,
                                                 String passwd) {
        JsonObject params = new JsonObject();
        params.addProperty("email", email);
        params.addProperty("passwd", passwd);
        return apiCommon.postRespUser(fragment, "email/login", params);
    }

    public Observable<Response<User>> autoLogin(RxFragment fragment) {
        JsonObject params = new JsonObject();
        // Empty body; like accountInfo, this request carries only what postTokenRespUser supplies.
        return apiCommon.postTokenRespUser(fragment, "account/auto_login", params);
    }

    public Observable<Response<User>> accountInfo(RxFragment fragment) {
        JsonObject params = new JsonObject();
        return apiCommon.postTokenRespUser(fragment, "account/info", params);
    }
}
