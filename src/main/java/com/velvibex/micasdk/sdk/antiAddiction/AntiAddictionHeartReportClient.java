/*
 * Sends one anti-addiction heartbeat for the current user. It gathers device, user and
 * init-parameter values into a HeartReportParamsBean, signs them with an MD5 over the sorted
 * fields, posts them as JSON and maps the reply onto an OnAntiAddictionHeartCallback. A positive
 * response code leads to onKickOut with the server message. Every other outcome that reaches the
 * callback resolves to onPass, including serialization errors, malformed replies and non-positive
 * codes. With no network or no stored user, the method returns before any request and without
 * calling the callback.
 */
package com.velvibex.micasdk.sdk.antiAddiction;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.velvibex.baselib.httptools.HttpUrlConnectionU;
import com.velvibex.baselib.httptools.OnResponse;
import com.velvibex.baselib.sdk.constant.MTSInitParamKey;
import com.velvibex.baselib.utils.ActivityU;
import com.velvibex.baselib.utils.LogU;
import com.velvibex.baselib.utils.MD5U;
import com.velvibex.baselib.utils.NetU;
import com.velvibex.baselib.utils.StringU;
import com.velvibex.micasdk.repository.bean.User;
import com.velvibex.micasdk.repository.sharedpf.UserHelper;
import com.velvibex.micasdk.sdk.InterfaceImpl;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

public class AntiAddictionHeartReportClient {

    private static final Gson GSON = new Gson();
    private static final String ANTI_METHOD = "index";
    private static final String EVENT_HEART_BEAT = "heartbeat";

    /**
     * The interval is sent as given; the poller passes 60, which matches its one-minute period.
     */
    public static void report(Activity activity, int interval, OnAntiAddictionHeartCallback onAntiAddictionHeartCallback) {
        if (!NetU.isNetOK(activity)) {
            LogU.e("network is disconnect, please check it!");
            return;
        }
        User user = UserHelper.getInstance().getUser(activity);
        if (user == null) {
            LogU.e("user is null");
            return;
        }
        // Stays -1 when GAME_CHANNEL_ID is missing or not numeric, and the report is still sent
        // with -1.
        int game_channel_id = -1;
        String game_channel_id_str = InterfaceImpl.getInstance().getInitParams().get(MTSInitParamKey.GAME_CHANNEL_ID);
        if (game_channel_id_str != null && StringU.checkStrIsNum(game_channel_id_str)) {
            game_channel_id = Integer.parseInt(game_channel_id_str);
        } else {
            LogU.e("init param game_channel_id must be a number!!! now it is : " + game_channel_id_str);
        }
        HeartReportParamsBean heartReportParamsBean = new HeartReportParamsBean();
        heartReportParamsBean.setDevice_id(NetU.getAppUUID(activity));
        heartReportParamsBean.setPi(user.getPi());
        heartReportParamsBean.setEvent(EVENT_HEART_BEAT);
        heartReportParamsBean.setInterval(interval);
        heartReportParamsBean.setGame_channel_id(game_channel_id);
        heartReportParamsBean.setIs_adult(user.getIsAdult());
        heartReportParamsBean.setIs_guest(user.getIsGuest());
        heartReportParamsBean.setOpenid(user.getOpenId());
        String bodyStr;
        try {
            // The sign is computed before setSign, so it never covers itself; sortMD5 also drops
            // that key explicitly.
            String sign = sortMD5(heartReportParamsBean);
            heartReportParamsBean.setSign(sign);
            // By default Gson leaves out null fields, so an unset pi or device_id is already
            // absent before the removal below.
            JsonElement gsonTree = GSON.toJsonTree(heartReportParamsBean);
            JsonObject jsonObject = gsonTree.getAsJsonObject();
            // guests are identified by device, account users by pi
            if (user.isGuest()) {
                jsonObject.remove("pi");
            } else {
                jsonObject.remove("device_id");
            }
            bodyStr = jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
            onAntiAddictionHeartCallback.onPass();
            return;
        }
        String url = InterfaceImpl.getInstance().getInitParams().get(MTSInitParamKey.SDK_ANTI_BASE_URL);
        if (StringU.isNullOrEmpty(url)) {
            // The fallback base URL is used when the init parameter is empty; ANTI_METHOD is
            // appended in both cases, giving the base URL followed by index.
            url = "http://xxxxxxxxxxxxx/";
        }
        url += ANTI_METHOD;
        HttpUrlConnectionU.postJson(url, bodyStr, new OnResponse.OnResponseString(activity) {
                    @Override
                    public void onResponse(String result) {
                        try {
                            // wrActivity is the activity held by OnResponseString; when it is no
                            // longer valid, the reply is dropped and neither callback runs.
                            if (!ActivityU.isActivityValid(wrActivity)) {
                                return;
                            }
                            if (StringU.isNullOrEmpty(result) || !StringU.isJson(result)) {
                                LogU.e("response is null");
                                onAntiAddictionHeartCallback.onPass();
                                return;
                            }
                            JsonElement jsonElement = GSON.fromJson(result, new TypeToken<JsonElement>() {
                            }.getType());
                            if (jsonElement == null || !jsonElement.isJsonObject()) {
                                LogU.e("response is null or not a correct JsonObject");
                                onAntiAddictionHeartCallback.onPass();
                                return;
                            }
                            JsonObject jsonObject = jsonElement.getAsJsonObject();
                            // Both code and msg must be present; a reply that lacks either one
                            // counts as a pass.
                            if (!jsonObject.has("code") || !jsonObject.has("msg")) {
                                LogU.e("response is null or not a correct JsonObject");
                                onAntiAddictionHeartCallback.onPass();
                                return;
                            }
                            int code = jsonObject.get("code").getAsInt();
                            String msg = jsonObject.get("msg").getAsString();
                            // Example: code 1 with msg m calls onKickOut(1, m), while code 0 or -1
                            // calls onPass.
                            if (code > 0) {
                                onAntiAddictionHeartCallback.onKickOut(code, msg);
                            } else {
                                onAntiAddictionHeartCallback.onPass();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            onAntiAddictionHeartCallback.onPass();
                        }
                    }

                    @Override
                    public void onFailure(int responseCode, String result) {

                    }
                }
        );
    }

    /**
     * Signs the bean: MD5 of openid followed by the remaining key/value pairs sorted by key.
     */
    private static String sortMD5(HeartReportParamsBean heartReportParamsBean) {
        JsonElement gsonTree = GSON.toJsonTree(heartReportParamsBean);
        JsonObject jsonObject = gsonTree.getAsJsonObject();
        jsonObject.remove("sign");
        // Guests (is_guest 1) drop pi. Other users drop device_id, and also drop pi when it is
        // empty.
        if(heartReportParamsBean.getIs_guest()==1){
            jsonObject.remove("pi");
        }else {
            jsonObject.remove("device_id");
            if(StringU.isNullOrEmpty(heartReportParamsBean.getPi())){
                jsonObject.remove("pi");
            }
        }
        // The TreeMap orders keys by String.compareTo, which is plain lexicographic order.
        Map<String, String> sortMap = new TreeMap<>(new Comparator<String>() {
            public int compare(String str1, String str2) {
                return str1.compareTo(str2);
            }
        });
        for (String key : jsonObject.keySet()) {
            // openid stays in the map, so it is signed twice: once as the prefix and once among
            // the pairs. Numbers become their decimal text.
            sortMap.put(key, jsonObject.get(key).getAsString());
        }
        StringBuilder preSignStrB = new StringBuilder();
        preSignStrB.append(heartReportParamsBean.getOpenid());
        // Example for an account user with openid o, pi p, channel 3, interval 60 and adult 1: the
        // pre-sign string is
        // oeventheartbeatgame_channel_id3interval60is_adult1is_guest0openidopip. A null openid is
        // appended as the text null and is missing from the pairs.
        for (String key : sortMap.keySet()) {
            preSignStrB.append(key);
            preSignStrB.append(sortMap.get(key));
        }
        String md5Sign = MD5U.encrypt(preSignStrB.toString());
        LogU.d("preSignStrB = %s ;  md5Sign = %s", preSignStrB.toString(), md5Sign);
        return md5Sign;
    }

}
