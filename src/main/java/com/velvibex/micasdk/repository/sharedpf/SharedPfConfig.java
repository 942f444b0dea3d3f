/*
 * Package-private singleton over one private SharedPreferences file, used by ConfigsHelper for the
 * agreement, announcement and pay-reminder state. Each method reads or writes one key, except
 * setAnnounceRead, which writes the flag and a timestamp together. Writes use apply(), which
 * updates the in-memory preferences at once and persists them in the background. All accessors are
 * synchronized on the singleton. Missing keys give false, 0, FILE_SAVED_DEFAULT_MD5 or "[]".
 */
package com.velvibex.micasdk.repository.sharedpf;

import android.content.Context;
import android.content.SharedPreferences;

class SharedPfConfig {

    private static final String FILE_NAME = "file_mts_config_save";

    private static final String KEY_IS_AGREEMENT_READ = "key_is_agreement_read";
    private static final String KEY_AGREEMENT_LAST_TIME = "key_agreement_last_time";
    private static final String KEY_AGREEMENT_FILE_LENGTH = "key_agreement_length";
    private static final String KEY_AGREEMENT_FILE_MD5 = "key_agreement_file_md5";

    private static final String KEY_ANNOUNCE_LAST_TIME = "key_announce_last_time";
    private static final String KEY_IS_ANNOUNCE_READ = "key_is_announce_read";
    private static final String KEY_ANNOUNCE_READ_TIME = "key_announce_read_time";

    /**
     * Holds the JSON array text of Nonage8To18PayTodayNotNoticeBean records that ConfigsHelper
     * builds and parses.
     */
    private static final String KEY_IS_NONAGE_OVER_8_PAY_NOTICE_TODAY_NOT_SHOW_DATA_JA = "key_is_nonage_over_8_pay_notice_today_not_show_data_ja";

    // 类初始化时不会与外部类进行关联，在调用instance才会显式的装载单例类。
    private static class Singleton {
        private static final SharedPfConfig INSTANCE = new SharedPfConfig();
    }

    private SharedPfConfig() {
    }

    public static SharedPfConfig getInstance() {
        return Singleton.INSTANCE;
    }

    /**
     * Fetched on each call; MODE_PRIVATE limits the file to this app.
     */
    private SharedPreferences getSP(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    synchronized void setAgreementRead(Context context) {
        getSP(context).edit().putBoolean(KEY_IS_AGREEMENT_READ, true).apply();
    }

    synchronized void setAgreementUpdateTime(Context context, long time) {
        // Stores the remote agreement time, in milliseconds, that isNeedShowAgreement later
        // compares against.
        getSP(context).edit().putLong(KEY_AGREEMENT_LAST_TIME, time).apply();
    }

    synchronized boolean isAgreementRead(Context context) {
        return getSP(context).getBoolean(KEY_IS_AGREEMENT_READ, false);
    }

    synchronized long getAgreementUpdateTimeLocal(Context context) {
        return getSP(context).getLong(KEY_AGREEMENT_LAST_TIME, 0);
    }

    synchronized void setAgreementFileLength(Context context, long length) {
        getSP(context).edit().putLong(KEY_AGREEMENT_FILE_LENGTH, length).apply();
    }

    synchronized long getAgreementFileLength(Context context) {
        return getSP(context).getLong(KEY_AGREEMENT_FILE_LENGTH, 0);
    }

    synchronized void setAgreementFileMd5(Context context, String md5) {
        getSP(context).edit().putString(KEY_AGREEMENT_FILE_MD5, md5).apply();
    }

    synchronized String getAgreementFileMd5(Context context) {
        return getSP(context).getString(KEY_AGREEMENT_FILE_MD5, ConfigsHelper.FILE_SAVED_DEFAULT_MD5);
    }

    synchronized void setAnnounceRead(Context context) {
        // The read flag and the current time go into one edit, so they change together; the
        // timestamp drives the new-day check.
        getSP(context).edit().putBoolean(KEY_IS_ANNOUNCE_READ, true)
                .putLong(KEY_ANNOUNCE_READ_TIME, System.currentTimeMillis())
                .apply();
    }

    synchronized void setAnnounceUpdateTime(Context context, long time) {
        getSP(context).edit().putLong(KEY_ANNOUNCE_LAST_TIME, time).apply();
    }

    synchronized boolean isAnnounceRead(Context context) {
        return getSP(context).getBoolean(KEY_IS_ANNOUNCE_READ, false);
    }

    /**
     * 公告阅读时间
     * @param context
     */
    synchronized long getAnnounceReadTimeLocal(Context context) {
        // 0 when the announcement has never been read.
        return getSP(context).getLong(KEY_ANNOUNCE_READ_TIME, 0);
    }

    synchronized long getAnnounceUpdateTimeLocal(Context context) {
        return getSP(context).getLong(KEY_ANNOUNCE_LAST_TIME, 0);
    }

    /**
     * 存储8~18玩家今日不提醒游戏内支付
     * @param context
     */
    synchronized void setNonageOver8PayNoticeTodayNotShow(Context context, String saveData) {
        getSP(context).edit().putString(KEY_IS_NONAGE_OVER_8_PAY_NOTICE_TODAY_NOT_SHOW_DATA_JA, saveData).apply();
    }

    /**
     * 读取8~18玩家今日不提醒游戏内支付
     * @param context
     */
    synchronized String getNonageOver8PayNoticeTodayNotShowTime(Context context) {
        // The "[]" default is an empty array, which ConfigsHelper treats as every user needing the
        // reminder.
        return getSP(context).getString(KEY_IS_NONAGE_OVER_8_PAY_NOTICE_TODAY_NOT_SHOW_DATA_JA, "[]");
    }
}
