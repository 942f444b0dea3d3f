/*
 * Turns SDK state into ArrayMap payloads keyed by MTSCallbackField for the game callback: an empty
 * map, the device identity, or a user's login data, each built as a fresh map on every call.
 */
package com.velvibex.micasdk.sdk.utils;

import android.util.ArrayMap;

import com.velvibex.baselib.sdk.constant.MTSCallbackField;
import com.velvibex.micasdk.repository.bean.User;

/**
 * Builds the data map handed to the game with each event. Flags are "1" or "0".
 */
public class CallbackDataCreateU {

    /**
     * A new map is made on every call, so a caller that adds entries never changes the data of
     * another event.
     */
    public static ArrayMap<MTSCallbackField, String> emptyData() {
        return new ArrayMap<>();
    }

    public static ArrayMap<MTSCallbackField, String> initData(String deviceId, String mac) {
        ArrayMap<MTSCallbackField, String> data = new ArrayMap<>();
        data.put(MTSCallbackField.DEVICE_ID, deviceId);
        data.put(MTSCallbackField.MAC, mac);
        return data;
    }

    /**
     * The user must be non-null, since every getter is called on it; booleans become "1" or "0"
     * and age becomes its decimal text, so an adult real-name account aged 20 gives IS_ADULT "1",
     * IS_REAL_NAME "1" and AGE "20".
     */
    public static ArrayMap<MTSCallbackField, String> userData(User user) {
        ArrayMap<MTSCallbackField, String> data = new ArrayMap<>();
        data.put(MTSCallbackField.TOKEN, user.getToken());
        data.put(MTSCallbackField.OPEN_ID, user.getOpenId());
        data.put(MTSCallbackField.ACCOUNT, user.getAccount());
        data.put(MTSCallbackField.IS_GUEST, user.isGuest() ? "1" : "0");
        data.put(MTSCallbackField.IS_ADULT, user.isAdult() ? "1" : "0");
        data.put(MTSCallbackField.IS_REAL_NAME, user.isReal() ? "1" : "0");
        data.put(MTSCallbackField.AGE, String.valueOf(user.getAge()));
        return data;
    }
}
