/*
 * Declares the whole surface the game calls on the SDK, in groups: application hooks, init with
 * its keyed params and result callback, account and payment actions with event tracking, one
 * method for each host activity callback to forward, and entry points taking results as text or
 * numbers. Only argument types are fixed here; what each call does is up to the implementing
 * class.
 */
package com.velvibex.baselib.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.ArrayMap;

import com.velvibex.baselib.sdk.constant.MTSInitParamKey;
import com.velvibex.baselib.sdk.constant.MTSPayParamKey;

/**
 * The SDK's public API, as the game calls it.
 */
public interface IBaseMicaSDK {
    void appAttachBaseContext(Context context);
    void appOnCreate(Context context);
    void init(Activity activity, ArrayMap<MTSInitParamKey, String> params, MTSCallback callback);
    void userAgreement();
    void login();
    void realNameAuth();
    void logout();
    void userCenter();
    void accountSwitch();
    void exitGame();
    void pay(ArrayMap<MTSPayParamKey, String> params);
    void track(String eventId, ArrayMap<String, String> params);
    void onCreate(Activity activity);
    void onStart();
    void onResume();
    void onRestart();
    void onPause();
    void onStop();
    void onDestroy();
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void onNewIntent(Intent intent);
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    void onConfigurationChanged(Configuration newConfig);
    void onWindowFocusChanged(boolean hasFocus, boolean isFullScreen);
    void openLogcat();
    void attentionCurTimePlayed(long curTimePlayed, long leftTimePlay, int isHoliday);
    void attentionTimeOver();
    void attentionNonageCantPlay(String openId, String allowedSpan);
    void requestPermissions(String[] deniedPermissions, boolean isNecessary);
    void versionInfo(String data);
    void gateInfo(String data);
    void getGameResUrls(String data);
    void getCollectRes(String data);
}
