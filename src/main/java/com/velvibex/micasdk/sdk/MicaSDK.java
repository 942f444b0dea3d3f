/*
 * Exposes the SDK entry points as one lazily built singleton that implements IBaseMicaSDK. Every
 * interface call goes to the InterfaceImpl singleton with unchanged arguments, and this class adds
 * no checks or state of its own. The only method beyond the interface, getUserToken, reads the
 * token through the in-memory cache of UserHelper. Any ordering among init, login and the
 * lifecycle callbacks is therefore decided by InterfaceImpl, not here.
 */
package com.velvibex.micasdk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.ArrayMap;

import com.velvibex.baselib.sdk.IBaseMicaSDK;
import com.velvibex.baselib.sdk.MTSCallback;
import com.velvibex.baselib.sdk.constant.MTSInitParamKey;
import com.velvibex.baselib.sdk.constant.MTSPayParamKey;
import com.velvibex.micasdk.repository.sharedpf.UserHelper;

public class MicaSDK implements IBaseMicaSDK {

    /**
     * The private constructor and the holder class give one instance, created thread-safely when
     * getInstance is first called.
     */
    private MicaSDK() {

    }

    private static class SingleHolder {
        private static final MicaSDK INSTANCE = new MicaSDK();
    }

    public static MicaSDK getInstance() {
        return SingleHolder.INSTANCE;
    }

    /**
     * The application-level hooks take a Context rather than an Activity and are passed on
     * unchanged.
     */
    @Override
    public void appAttachBaseContext(Context context) {
        InterfaceImpl.getInstance().appAttachBaseContext(context);
    }

    @Override
    public void appOnCreate(Context context) {
        InterfaceImpl.getInstance().appOnCreate(context);
    }

    /**
     * The params map goes to InterfaceImpl unchanged; the anti-addiction classes later read
     * GAME_CHANNEL_ID and SDK_ANTI_BASE_URL back through InterfaceImpl.getInitParams().
     */
    @Override
    public void init(Activity activity, ArrayMap<MTSInitParamKey, String> params, MTSCallback callback) {
        InterfaceImpl.getInstance().init(activity, params, callback);
    }

    @Override
    public void userAgreement() {
        InterfaceImpl.getInstance().userAgreement();
    }

    @Override
    public void login() {
        InterfaceImpl.getInstance().login();
    }

    @Override
    public void realNameAuth() {
        InterfaceImpl.getInstance().realNameAuth();
    }

    @Override
    public void logout() {
        InterfaceImpl.getInstance().logout();
    }

    @Override
    public void userCenter() {
        InterfaceImpl.getInstance().userCenter();
    }

    @Override
    public void accountSwitch() {
        InterfaceImpl.getInstance().accountSwitch();
    }

    @Override
    public void exitGame() {
        InterfaceImpl.getInstance().exitGame();
    }

    /**
     * Pay parameters are keyed by MTSPayParamKey and passed on with no validation in this class.
     */
    @Override
    public void pay(ArrayMap<MTSPayParamKey, String> params) {
        InterfaceImpl.getInstance().pay(params);
    }

    @Override
    public void track(String eventId, ArrayMap<String, String> params) {
        InterfaceImpl.getInstance().track(eventId, params);
    }

    /**
     * Only onCreate receives the Activity; the lifecycle calls after it carry no Activity
     * argument.
     */
    @Override
    public void onCreate(Activity activity) {
        InterfaceImpl.getInstance().onCreate(activity);
    }

    @Override
    public void onStart() {
        InterfaceImpl.getInstance().onStart();
    }

    @Override
    public void onResume() {
        InterfaceImpl.getInstance().onResume();
    }

    @Override
    public void onRestart() {
        InterfaceImpl.getInstance().onRestart();
    }

    @Override
    public void onPause() {
        InterfaceImpl.getInstance().onPause();
    }

    @Override
    public void onStop() {
        InterfaceImpl.getInstance().onStop();
    }

    @Override
    public void onDestroy() {
        InterfaceImpl.getInstance().onDestroy();
    }

    /**
     * The activity result, new intent and permission callbacks pass their raw arguments through.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        InterfaceImpl.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNewIntent(Intent intent) {
        InterfaceImpl.getInstance().onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        InterfaceImpl.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        InterfaceImpl.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus, boolean isFullScreen) {
        InterfaceImpl.getInstance().onWindowFocusChanged(hasFocus, isFullScreen);
    }

    @Override
    public void openLogcat() {
        InterfaceImpl.getInstance().openLogcat();
    }

    /**
     * The play-time values and the holiday flag are forwarded with no conversion in this class.
     */
    @Override
    public void attentionCurTimePlayed(long curTimePlayed, long leftTimePlay, int isHoliday) {
        InterfaceImpl.getInstance().attentionCurTimePlayed(curTimePlayed, leftTimePlay, isHoliday);
    }

    @Override
    public void attentionTimeOver() {
        InterfaceImpl.getInstance().attentionTimeOver();
    }

    @Override
    public void attentionNonageCantPlay(String openId, String allowedSpan) {
        InterfaceImpl.getInstance().attentionNonageCantPlay(openId, allowedSpan);
    }

    /**
     * The array of denied permissions and the necessity flag are forwarded as given.
     */
    @Override
    public void requestPermissions(String[] deniedPermissions, boolean isNecessary) {
        InterfaceImpl.getInstance().requestPermissions(deniedPermissions, isNecessary);
    }

    /**
     * This method and the three after it take a raw data string and forward it without parsing.
     */
    @Override
    public void versionInfo(String data) {
        InterfaceImpl.getInstance().versionInfo(data);
    }

    @Override
    public void gateInfo(String data) {
        InterfaceImpl.getInstance().gateInfo(data);
    }

    @Override
    public void getGameResUrls(String data) {
        InterfaceImpl.getInstance().getGameResUrls(data);
    }

    @Override
    public void getCollectRes(String data) {
        InterfaceImpl.getInstance().getCollectRes(data);
    }

    /**
     * Not part of IBaseMicaSDK. Returns the cached token: an empty string when none is stored or
     * after clearUser, and never null.
     */
    public String getUserToken(Context context) {
        return UserHelper.getInstance().getToken(context);
    }
}
