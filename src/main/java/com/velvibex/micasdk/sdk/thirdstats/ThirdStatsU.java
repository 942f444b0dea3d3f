/*
 * Thin static wrappers over ReYunTracking that fill in the game channel id, and for pay the stored
 * user's openid. The channel id and the stats URL are read from InterfaceImpl's init params on
 * every call. init must run after InterfaceImpl.init has stored the params, or the URL is null and
 * the channel is -1.
 */
package com.velvibex.micasdk.sdk.thirdstats;

import android.app.Activity;

import com.velvibex.baselib.sdk.constant.MTSInitParamKey;
import com.velvibex.baselib.utils.StringU;
import com.velvibex.micasdk.base.BaseActivity;
import com.velvibex.micasdk.repository.bean.User;
import com.velvibex.micasdk.repository.sharedpf.UserHelper;
import com.velvibex.micasdk.sdk.InterfaceImpl;
import com.velvibex.thirdstats.reyun.ReYunTracking;
import com.velvibex.thirdstats.tools.ThirdStatCheckU;

/**
 * The SDK's door to the stats reports (thirdstats): the stats server from SDK_STATS_BASE_URL, the
 * game channel from GAME_CHANNEL_ID, the account id is the user's openid.
 */
public class ThirdStatsU {

    public static String[] getPayStatsParamArr(BaseActivity activity) {
        return ThirdStatCheckU.getPayStatsParamArr(activity);
    }

    public static void init(Activity activity) {
        String baseUrl = InterfaceImpl.getInstance().getInitParams().get(MTSInitParamKey.SDK_STATS_BASE_URL);
        ReYunTracking.init(activity, getGameChannelId(), baseUrl);
    }

    public static void register(Activity activity, String accountId) {
        ReYunTracking.createRole(accountId, activity, getGameChannelId());
    }

    public static void login(Activity activity, String accountId) {
        ReYunTracking.login(accountId, activity, getGameChannelId());
    }

    public static void pay(Activity activity, String orderId, long amountFen, String payPlatType) {
        User user = UserHelper.getInstance().getUser(activity);
        // With no stored user, the report goes out with an empty account id.
        String accountId = user == null ? "" : user.getOpenId();
        ReYunTracking.pay(accountId, activity, getGameChannelId(), orderId, amountFen, payPlatType);
    }

    public static void exitApp() {
        ReYunTracking.exitApp();
    }

    // -1 when the init param is missing or not a number, as the other requests send it
    private static int getGameChannelId() {
        String gameChannelIdStr = InterfaceImpl.getInstance().getInitParams().get(MTSInitParamKey.GAME_CHANNEL_ID);
        // For example, "1001" gives 1001. The null check comes first, so checkStrIsNum never
        // receives null.
        return gameChannelIdStr != null && StringU.checkStrIsNum(gameChannelIdStr) ? Integer.parseInt(gameChannelIdStr) : -1;
    }
}
