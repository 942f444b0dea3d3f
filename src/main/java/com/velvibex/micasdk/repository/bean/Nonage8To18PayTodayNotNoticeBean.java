/*
 * Holds one user name and one long time value, which Gson reads and writes under the keys userName
 * and lastTimeL. The only constructor sets both fields, overwriting their "" and 0 defaults, and
 * each setter replaces one field alone.
 */
package com.velvibex.micasdk.repository.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 8-18岁用户当日不再提示支付限制的记录
 */
public class Nonage8To18PayTodayNotNoticeBean {
    @SerializedName("userName")
    private String userName = "";
    @SerializedName("lastTimeL")
    private long lastTimeL = 0;

    public Nonage8To18PayTodayNotNoticeBean(String userName, long lastTimeL) {
        this.userName = userName;
        this.lastTimeL = lastTimeL;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getLastTimeL() {
        return lastTimeL;
    }

    public void setLastTimeL(long lastTimeL) {
        this.lastTimeL = lastTimeL;
    }
}
