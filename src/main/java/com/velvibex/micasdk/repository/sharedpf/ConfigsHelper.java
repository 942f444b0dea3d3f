/*
 * Process-wide holder for remote configuration: announcement text, real-name and anti-addiction
 * switches, agreement URL and update times, service contact and game resource array, all supplied
 * by initRemoteConfigs. It compares those values with state persisted through SharedPfConfig to
 * decide whether the announcement or agreement must be shown, or the agreement downloaded. The
 * agreement file length and MD5 are cached in fields and loaded lazily from preferences. It also
 * keeps per-user "no pay reminder today" records as a JSON array in preferences. initRemoteConfigs
 * must run before the isNeed checks; until then the remote times are 0 and the announcement is
 * null.
 */
package com.velvibex.micasdk.repository.sharedpf;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.velvibex.baselib.utils.StringU;
import com.velvibex.baselib.utils.TimeU;
import com.velvibex.micasdk.repository.bean.Nonage8To18PayTodayNotNoticeBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConfigsHelper {
    // 类初始化时不会与外部类进行关联，在调用instance才会显式的装载单例类。
    private static class Singleton {
        /**
         * The holder class loads on the first getInstance call, so the JVM creates the instance
         * lazily and only once.
         */
        private static final ConfigsHelper INSTANCE = new ConfigsHelper();
    }

    public static ConfigsHelper getInstance() {
        return ConfigsHelper.Singleton.INSTANCE;
    }

    public static final String FILE_READ_DEFAULT_MD5 = "-1111";
    /**
     * Returned by SharedPfConfig as the agreement MD5 when none has been stored.
     */
    public static final String FILE_SAVED_DEFAULT_MD5 = "-1000";

    private String announce;
    /**
     * Starts at 1, so isMustRealName is true until remote config sets another value;
     * antiAddictionSwitch works the same way.
     */
    private int realSwitch = 1;
    private String userAgreementUrl;

    /**
     * Milliseconds, matching the local times kept in SharedPfConfig.
     */
    private long announceUpdateTimeMS;
    private long agreementUpdateTimeMS;

    private long agreementFileLength;
    private String agreementFileMd5;

    private String serviceQQ = "";

    private int antiAddictionSwitch = 1;
    private JsonArray gameResJa;

    public static final Gson gson = new Gson();

    /**
     * Public, so instances made here do not share state with the one from getInstance.
     */
    public ConfigsHelper() {

    }

    public void initRemoteConfigs(final String announce, int realSwitch, String userAgreementUrl,
                                  long announceUpdateTime, long agreementUpdateTime, String serviceQQ,
                                  int antiAddictionSwitch, JsonArray gameResJa) {
        this.announce = announce;
        this.realSwitch = realSwitch;
        this.userAgreementUrl = userAgreementUrl;
        // Remote times arrive in seconds and are scaled to milliseconds: 1700000000 becomes
        // 1700000000000. Comparing in one unit avoids every local time looking older.
        this.announceUpdateTimeMS = announceUpdateTime * 1000;
        this.agreementUpdateTimeMS = agreementUpdateTime * 1000;
        this.serviceQQ = serviceQQ;
        this.antiAddictionSwitch = antiAddictionSwitch;
        this.gameResJa = gameResJa;
    }

    /**
     * True only with a non-empty announcement, and then if the stored update time is older than
     * the remote one, it was never read, or it was last read on an earlier day. For example,
     * remote 5000 ms against stored 4000 ms shows it again even if read today.
     */
    public boolean isNeedShowAnnounce(Context context) {
        if (StringU.isNotNullOrEmpty(announce) &&
                (SharedPfConfig.getInstance().getAnnounceUpdateTimeLocal(context) < announceUpdateTimeMS ||
                !SharedPfConfig.getInstance().isAnnounceRead(context) ||
                (SharedPfConfig.getInstance().isAnnounceRead(context) && isAnnounceLastReadTimeNotToday(context))
        )) {
            return true;
        }
        return false;
    }

    public void setAgreementRead(Context context) {
        SharedPfConfig.getInstance().setAgreementRead(context);
    }

    public void saveAgreementUpdateTime(Context context) {
        SharedPfConfig.getInstance().setAgreementUpdateTime(context, agreementUpdateTimeMS);
    }

    public void setAnnounceRead(Context context) {
        SharedPfConfig.getInstance().setAnnounceRead(context);
    }

    public void saveAnnounceUpdateTime(Context context) {
        SharedPfConfig.getInstance().setAnnounceUpdateTime(context, announceUpdateTimeMS);
    }

    /**
     * 公告上次查阅时间与当前时间是否跨天
     */
    private boolean isAnnounceLastReadTimeNotToday(Context context) {
        long lastTimeL = SharedPfConfig.getInstance().getAnnounceReadTimeLocal(context);
        long now = System.currentTimeMillis();
        // Day count from TimeU.periodDays between the last read and now; a stored 0 (never read)
        // gives a large count.
        long day = TimeU.periodDays(lastTimeL, now);
        return day > 0;
    }

    public boolean isNeedShowAgreement(Context context) {
        // Shown when the local agreement time is older than the remote one or the read flag is
        // unset. isNeedDownLoadAgreement checks only the time.
        if (SharedPfConfig.getInstance().getAgreementUpdateTimeLocal(context) < agreementUpdateTimeMS ||
                !SharedPfConfig.getInstance().isAgreementRead(context)) {
            return true;
        }
        return false;
    }

    public boolean isNeedDownLoadAgreement(Context context) {
        if (SharedPfConfig.getInstance().getAgreementUpdateTimeLocal(context) < agreementUpdateTimeMS) {
            return true;
        }
        return false;
    }

    public String getAnnounce() {
        return announce;
    }

    public boolean isMustRealName() {
        return realSwitch == 1;
    }

    public String getUserAgreementUrl() {
        return userAgreementUrl;
    }

    public boolean isAgreementRead(Context context) {
        return SharedPfConfig.getInstance().isAgreementRead(context);
    }

    public boolean isAnnounceRead(Context context) {
        return SharedPfConfig.getInstance().isAnnounceRead(context);
    }

    public long getAgreementFileLength(Context context) {
        // Zero means not yet loaded, so a stored length of 0 is re-read from preferences on every
        // call.
        if (agreementFileLength == 0) {
            agreementFileLength = SharedPfConfig.getInstance().getAgreementFileLength(context);
        }
        return agreementFileLength;
    }

    public void saveAgreementFileLength(Context context, long agreementFileLength) {
        this.agreementFileLength = agreementFileLength;
        SharedPfConfig.getInstance().setAgreementFileLength(context, agreementFileLength);
    }

    public String getAgreementFileMd5(Context context) {
        // A null or empty cache triggers a read; with nothing stored this yields
        // FILE_SAVED_DEFAULT_MD5.
        if (StringU.isNullOrEmpty(agreementFileMd5)) {
            agreementFileMd5 = SharedPfConfig.getInstance().getAgreementFileMd5(context);
        }
        return agreementFileMd5;
    }

    public void saveAgreementFileMd5(Context context, String agreementFileMd5) {
        this.agreementFileMd5 = agreementFileMd5;
        SharedPfConfig.getInstance().setAgreementFileMd5(context, agreementFileMd5);
    }

    public String getServiceQQ() {
        return serviceQQ;
    }

    public void setServiceQQ(String serviceQQ) {
        this.serviceQQ = serviceQQ;
    }

    public boolean isMustAntiAddiction() {
        return antiAddictionSwitch == 1;
    }

    public JsonArray getGameResJa() {
        return gameResJa;
    }

    public void setGameResJa(JsonArray gameResJa) {
        this.gameResJa = gameResJa;
    }

    /**
     * 存储8~18玩家今日不提醒游戏内支付
     * @param context
     */
    public void setNonageOver8PayNoticeTodayNotShow(Context context, String userName) {
        // An empty user name records nothing.
        if (StringU.isNullOrEmpty(userName)) {
            return ;
        }
        Nonage8To18PayTodayNotNoticeBean bean = new Nonage8To18PayTodayNotNoticeBean(userName, System.currentTimeMillis());
        String oldSaveStr = SharedPfConfig.getInstance().getNonageOver8PayNoticeTodayNotShowTime(context);
        try {
            // Stored text that is not a JSON array is replaced by a one-element array, so its old
            // content is lost.
            if (!StringU.isJsonArray(oldSaveStr)) {
                JsonArray ja = new JsonArray();
                ja.add(ConfigsHelper.gson.toJsonTree(bean));
                String saveStr = ConfigsHelper.gson.toJson(ja);
                SharedPfConfig.getInstance().setNonageOver8PayNoticeTodayNotShow(context, saveStr);
                return ;
            }
            JsonArray ja = JsonParser.parseString(oldSaveStr).getAsJsonArray();
            if (ja.size() == 0) {
                JsonArray jaNew = new JsonArray();
                jaNew.add(ConfigsHelper.gson.toJsonTree(bean));
                String saveStr = ConfigsHelper.gson.toJson(jaNew);
                SharedPfConfig.getInstance().setNonageOver8PayNoticeTodayNotShow(context, saveStr);
                return ;
            }
            // Drops entries that are not objects, entries that deserialize to null, and this
            // user's earlier entries. The new record appended after the loop is then the only one
            // for this user.
            Iterator<JsonElement> it = ja.iterator();
            while (it.hasNext()) {
                JsonElement item = it.next();
                if (!StringU.isJsonObject(item)) {
                    it.remove();
                    continue;
                }
                JsonObject jo = item.getAsJsonObject();
                Nonage8To18PayTodayNotNoticeBean beanItem = ConfigsHelper.gson.fromJson(jo, Nonage8To18PayTodayNotNoticeBean.class);
                if (beanItem == null) {
                    it.remove();
                    continue;
                }
                if (bean.getUserName().equals(beanItem.getUserName())) {
                    it.remove();
                }
            }
            ja.add(ConfigsHelper.gson.toJsonTree(bean).getAsJsonObject());
            String saveStr = ConfigsHelper.gson.toJson(ja);
            SharedPfConfig.getInstance().setNonageOver8PayNoticeTodayNotShow(context, saveStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取8~18玩家今日不提醒游戏内支付
     * @param context
     */
    public boolean isNonageOver8PayNoticeHadOverTodayNeedShow(Context context, String userName) {
        // Defaults to true (show the reminder) for an empty name, malformed or empty data, an
        // unknown user, or any exception. It is false only when the first record for this user has
        // a day count of 0 or less, meaning it was saved today.
        if (StringU.isNullOrEmpty(userName)) {
            return true;
        }
        String saveStr = SharedPfConfig.getInstance().getNonageOver8PayNoticeTodayNotShowTime(context);
        if (!StringU.isJsonArray(saveStr)) {
            return true;
        }
        try {
            JsonArray ja = JsonParser.parseString(saveStr).getAsJsonArray();
            if (ja.size() == 0) {
                return true;
            }
            List<Nonage8To18PayTodayNotNoticeBean> beanList = ConfigsHelper.gson.fromJson(saveStr,
                        new TypeToken<ArrayList<Nonage8To18PayTodayNotNoticeBean>>(){}.getType());
            if (beanList == null) {
                return true;
            }
            for (Nonage8To18PayTodayNotNoticeBean itemBean : beanList) {
                if (userName.equals(itemBean.getUserName())) {
                    long now = System.currentTimeMillis();
                    long day = TimeU.periodDays(itemBean.getLastTimeL(), now);
                    if (day > 0) {
                        return true;
                    }
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }
}
