/*
 * The single channel back to the game: each call names an event type and passes its values keyed
 * by MTSCallbackField.
 */
package com.velvibex.baselib.sdk;

import android.util.ArrayMap;

import com.velvibex.baselib.sdk.constant.MTSCallBackEventType;
import com.velvibex.baselib.sdk.constant.MTSCallbackField;

/**
 * Implemented by the game and handed to init: every SDK result reaches the game here.
 */
public interface MTSCallback {
    void onBack(MTSCallBackEventType eventType, ArrayMap<MTSCallbackField, String> data);
}
