/*
 * Reads a ReYun app key and channel id from manifest metadata and requires both: if either is null
 * or empty, the helpers return null or false. getPayStatsParamArr builds a platform-plus-channel
 * string from that channel id and pairs it with the tracking device id.
 */
package com.velvibex.thirdstats.tools;

import android.app.Activity;
import android.content.Context;

import com.velvibex.baselib.utils.AndroidU;
import com.velvibex.baselib.utils.StringU;
import com.velvibex.thirdstats.config.StatsConfigs;
import com.velvibex.thirdstats.reyun.ReYunTracking;

/**
 * 检测第三方SDK的参数是否有填写
 */
public class ThirdStatCheckU {
    /**
     * reyun
     */
    public static String[] getReYunTrackParams(Context context) {
        String reyunAppKey = AndroidU.getMeta(context, "mts_reyun_app_key");
        String channelId = AndroidU.getMeta(context, "mts_reyun_channel_id");
        if (StringU.isNullOrEmpty(reyunAppKey) || StringU.isNullOrEmpty(channelId)) return null;
        return new String[]{reyunAppKey, channelId};
    }
    public static boolean isHadReYunTrackParams(Context context) {
        return getReYunTrackParams(context) != null;
    }

    public static String[] getPayStatsParamArr(Activity activity) {
        try {
            String[] params = getReYunTrackParams(activity);
            if (params == null) return null;

            // For example, channel id "c1" gives RE_YUN_PLAT_CODE + PLAT_CHANNEL_SPLIT_CODE +
            // "c1". Any Throwable, including one from getDeviceId, returns null.
            return new String[] {
                    StatsConfigs.RE_YUN_PLAT_CODE + StatsConfigs.PLAT_CHANNEL_SPLIT_CODE + params[1],
                    ReYunTracking.getDeviceId()
            };
        } catch (Throwable e) {
        }
        return null;
    }

}
