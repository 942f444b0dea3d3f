/*
 * Wraps each ApiService call in an RxJava Observable that runs the request on the io scheduler and
 * delivers results on the Android main thread. Variants that take an RxFragment also compose
 * bindUntilEvent(DESTROY), so the stream ends when that fragment is destroyed. Some POST variants
 * first pass the body through addCommonParams, which writes init-param and device fields into it.
 * The token variants read the stored token from UserHelper and send it as the Authorization
 * header. Nothing here subscribes; the caller's subscription starts the request.
 */
package com.velvibex.micasdk.repository.http;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velvibex.baselib.sdk.constant.MTSInitParamKey;
import com.velvibex.baselib.utils.LogU;
import com.velvibex.baselib.utils.NetU;
import com.velvibex.baselib.utils.StringU;
import com.velvibex.micasdk.config.SDKConfig;
import com.velvibex.micasdk.repository.bean.User;
import com.velvibex.micasdk.repository.http.response.Response;
import com.velvibex.micasdk.repository.sharedpf.UserHelper;
import com.velvibex.micasdk.sdk.InterfaceImpl;
import com.trello.rxlifecycle3.android.FragmentEvent;
import com.trello.rxlifecycle3.components.support.RxFragment;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

public class ApiCommon {

    /**
     * Retrofit proxy that every method delegates to; only the protected constructor sets it.
     */
    private ApiService apiService;

    protected ApiCommon(ApiService apiService) {
        this.apiService = apiService;
    }

    private ApiCommon() {
    }

    /**
     * Writes game_name, game_channel_id, device_num, mac, os and language into the given object
     * and returns that same object, so the caller's body is changed in place. When InterfaceImpl
     * has no init params, nothing is added and the body goes out exactly as passed.
     */
    JsonObject addCommonParams(Context context, JsonObject jsonObject) {
        if (InterfaceImpl.getInstance().getInitParams() == null)
            return jsonObject;

        String gameName = InterfaceImpl.getInstance().getInitParams().get(MTSInitParamKey.GAME_NAME);
        if (gameName == null)
            LogU.e("init param gameName is necessary!!! now it is : null");
        // A missing game name is logged and sent as an empty string rather than left out of the
        // body.
        jsonObject.addProperty("game_name", gameName == null ? "" : gameName);

        // -1 marks a channel id that is absent or fails the numeric check: "12" is sent as 12,
        // while null or "abc" is sent as -1.
        int gameChannelId_int = -1;
        String gameChannelId_str = InterfaceImpl.getInstance().getInitParams().get(MTSInitParamKey.GAME_CHANNEL_ID);
        if (gameChannelId_str != null && StringU.checkStrIsNum(gameChannelId_str))
            gameChannelId_int = Integer.parseInt(gameChannelId_str);
        else
            LogU.e("init param game_channel_id must be a number!!! now it is : " + gameChannelId_str);
        // Sent as a JSON number, not as a string.
        jsonObject.addProperty("game_channel_id", gameChannelId_int);

        jsonObject.addProperty("device_num", NetU.getAppUUID(context));
        jsonObject.addProperty("mac", NetU.getMAC(context));
        jsonObject.addProperty("os", SDKConfig.OS);
        jsonObject.addProperty("language", SDKConfig.LANGUAGE);
        return jsonObject;
    }

    /**
     * Adds no common params and no lifecycle binding: the body is sent as given, and only the
     * subscriber can dispose the request.
     */
    Observable<Response<JsonArray>> postRespJA(String url, JsonObject body) {
        return apiService.postJA(url, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    Observable<Response<JsonArray>> postRespJA(RxFragment fragment, String url, JsonObject body) {
        return apiService.postJA(url, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(fragment.bindUntilEvent(FragmentEvent.DESTROY));
    }

    Observable<Response<JsonObject>> postRespJB(String url, JsonObject body) {
        return apiService.postJB(url, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Same as the fragment-bound postRespJB below, but skips addCommonParams, so the body reaches
     * the server unchanged.
     */
    Observable<Response<JsonObject>> postRespJBNoCommonParams(RxFragment fragment, String url, JsonObject body) {
        return apiService.postJB(url, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(fragment.bindUntilEvent(FragmentEvent.DESTROY));
    }

    /**
     * Common params are added when this method builds the Observable, not on subscription, so the
     * caller's body is already modified once it returns.
     */
    Observable<Response<JsonObject>> postRespJB(RxFragment fragment, String url, JsonObject body) {
        return apiService.postJB(url, addCommonParams(fragment.getContext(), body))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(fragment.bindUntilEvent(FragmentEvent.DESTROY));
    }

    Observable<Response<JsonArray>> postRespJA(RxFragment fragment, String url) {
        return apiService.postJA(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(fragment.bindUntilEvent(FragmentEvent.DESTROY));
    }

    /**
     * The token is read once, here, at build time; a token stored later is not seen even if the
     * Observable is subscribed afterwards.
     */
    Observable<Response<JsonObject>> postTokenRespJB(RxFragment fragment, String url, JsonObject body) {
        String token = UserHelper.getInstance().getToken(fragment.getContext());
        return apiService.postJB(url, token, addCommonParams(fragment.getContext(), body))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(fragment.bindUntilEvent(FragmentEvent.DESTROY));
    }

    Observable<Response<User>> postRespUser(RxFragment fragment, String url, JsonObject body) {
        return apiService.postUser(url, addCommonParams(fragment.getContext(), body))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(fragment.bindUntilEvent(FragmentEvent.DESTROY));
    }

    Observable<Response<User>> postTokenRespUser(RxFragment fragment, String url, JsonObject body) {
        String token = UserHelper.getInstance().getToken(fragment.getContext());
        return apiService.postUser(url, token, addCommonParams(fragment.getContext(), body))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(fragment.bindUntilEvent(FragmentEvent.DESTROY));
    }

    Observable<Response<String>> postTokenRespStr(RxFragment fragment, String url, JsonObject body) {
        String token = UserHelper.getInstance().getToken(fragment.getContext());
        return apiService.postStr(url, token, addCommonParams(fragment.getContext(), body))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(fragment.bindUntilEvent(FragmentEvent.DESTROY));
    }

    /**
     * Variant for callers without an RxFragment; with no lifecycle binding, the subscriber must
     * dispose it.
     */
    Observable<Response<String>> postTokenRespStr(Context context, String url, JsonObject body) {
        String token = UserHelper.getInstance().getToken(context);
        return apiService.postStr(url, token, addCommonParams(context, body))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * GET variants never add common params; the map entries become query parameters.
     */
    Observable<Response<JsonObject>> getRespJB(String url, Map<String, String> map) {
        return apiService.getJB(url, map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    Observable<Response<JsonObject>> getRespJB(String url) {
        return apiService.getJB(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    Observable<Response<JsonObject>> getRespJB(RxFragment fragment, String url) {
        return apiService.getJB(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(fragment.bindUntilEvent(FragmentEvent.DESTROY));
    }

    Observable<Response<JsonArray>> getRespJA(RxFragment fragment, String url) {
        return apiService.getJA(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(fragment.bindUntilEvent(FragmentEvent.DESTROY));
    }

    Observable<Response<JsonArray>> getRespJA(String url) {
        return apiService.getJA(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    Observable<Response<JsonArray>> getRespJA(String url, Map<String, String> map) {
        return apiService.getJA(url, map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

}
