/*
 * Models the logged-in account. Gson fills the annotated fields from a server response, while
 * phone number, email, password hash, openId and last login time are set locally. refreshLocalUser
 * and refreshLocalUserAfterRealNameSuccess each merge a different subset of a newer response into
 * this object and stamp lastLoginTime. The 0/1 integer flags are exposed both raw and as booleans.
 * openId is derived from the token by setOpenIdByToken, which setToken, refreshLocalUser and
 * getOpenId call, so a parseable token keeps the two matched.
 */
package com.velvibex.micasdk.repository.bean;

import android.content.DialogInterface;
import android.util.Base64;

import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.velvibex.baselib.utils.StringU;
import com.velvibex.baselib.utils.TimeU;
import com.velvibex.micasdk.R;
import com.velvibex.micasdk.custom.notify.MsgDialog;

public class User {
    @SerializedName("access_token")
    private String token;
    @SerializedName("age")
    private int age;
    @SerializedName("is_real")
    private int isReal;
    @SerializedName("is_guest")
    private int isGuest;
    @SerializedName("is_activation")
    private int isActivation;
    @SerializedName("is_adult")
    private int isAdult;
    @SerializedName("unfreeze_time")
    private long unfreezeTime;
    @SerializedName("pi")
    private String pi;
    /**
     * Starts at this object's creation time and is reset to the current time by both refresh
     * methods.
     */
    private long lastLoginTime = System.currentTimeMillis();
    private String phoneNum = "";
    private String email = "";
    private String md5Pw = "";
    private String openId = "";

    /**
     * 累加式刷新
     */
    public void refreshLocalUser(User reloadBean) {
        // Token and pi are replaced only when the reload carries a non-empty value, so an empty
        // token keeps the current token and openId. Age, the four flags and unfreezeTime are
        // overwritten even with 0. Phone number, email and password hash are not touched.
        if (reloadBean == null) return;
        if (StringU.isNotNullOrEmpty(reloadBean.getToken())) {
            token = reloadBean.getToken();
            setOpenIdByToken();
        }
        age = reloadBean.getAge();
        isReal = reloadBean.getIsReal();
        isGuest = reloadBean.getIsGuest();
        isActivation = reloadBean.getIsActivation();
        isAdult = reloadBean.getIsAdult();
        unfreezeTime = reloadBean.getUnfreezeTime();
        if (StringU.isNotNullOrEmpty(reloadBean.getPi()))
            pi = reloadBean.getPi();
        lastLoginTime = System.currentTimeMillis();
    }

    /**
     * 实名制补录刷新
     */
    public void refreshLocalUserAfterRealNameSuccess(User reloadBean) {
        // Sets isReal to 1 whatever the reload holds, and copies only age, isAdult and a non-empty
        // pi. Token, guest and activation flags and unfreezeTime keep their values.
        if (reloadBean == null) return;
        isReal = 1;
        age = reloadBean.getAge();
        isAdult = reloadBean.getIsAdult();
        if (StringU.isNotNullOrEmpty(reloadBean.getPi()))
            pi = reloadBean.getPi();
        lastLoginTime = System.currentTimeMillis();
    }

    public String getAccount() {
        // The phone number wins: with both phone number and email set it is returned, and with
        // neither set the result is an empty string.
        return isPhoneUser() ? phoneNum : isEmailUser() ? email : "";
    }

    /**
     * Guests never count as minors. For non-guests, age 7 (or the default 0) matches only this
     * check, 8 through 17 match only isNonageOver8Below18, and 18 matches neither.
     */
    public boolean isNonageBelow8() {
        return !isGuest() && age < 8;
    }

    public boolean isNonageOver8Below18() {
        return !isGuest() && age >= 8 && age < 18;
    }

    public boolean isEmailUser() {
        return StringU.isNotNullOrEmpty(email);
    }

    public boolean isPhoneUser() {
        return StringU.isNotNullOrEmpty(phoneNum);
    }

    public void unfreezeDialog(MsgDialog dialog, DialogInterface.OnCancelListener onCancelListener) {
        // When unfreezeTime is 0 or negative, nothing is shown and the cancel listener is not
        // attached. Otherwise unfreezeTime is formatted by TimeU.secondsToString and inserted into
        // mts_unfreeze_notice.
        if (unfreezeTime > 0) {
            dialog.setDurationMillis(6000)
                    .show(String.format(dialog.getContext().getString(R.string.mts_unfreeze_notice),
                            TimeU.secondsToString("yyyy年MM月dd日 HH:mm", unfreezeTime)))
                    .setOnCancelListener(onCancelListener);
        }
    }

    public String getToken() {
        return token;
    }

    /**
     * Also re-derives openId. A null, empty or unparseable token leaves the previous openId in
     * place.
     */
    public void setToken(String token) {
        this.token = token;
        setOpenIdByToken();
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    /**
     * Only the exact value 1 reads as true, so 0, 2 or any other number gives false. isGuest,
     * isActivation and isAdult work the same way.
     */
    public boolean isReal() {
        return isReal == 1;
    }

    public void setIsReal(int isReal) {
        this.isReal = isReal;
    }

    public boolean isGuest() {
        return isGuest == 1;
    }

    public void setIsGuest(int isGuest) {
        this.isGuest = isGuest;
    }

    public boolean isActivation() {
        return isActivation == 1;
    }

    public void setIsActivation(int isActivation) {
        this.isActivation = isActivation;
    }

    public boolean isAdult() {
        return isAdult == 1;
    }

    public void setIsAdult(int isAdult) {
        this.isAdult = isAdult;
    }

    public int getIsReal() {
        return isReal;
    }

    public int getIsGuest() {
        return isGuest;
    }

    public int getIsActivation() {
        return isActivation;
    }

    public int getIsAdult() {
        return isAdult;
    }

    public long getUnfreezeTime() {
        return unfreezeTime;
    }

    public void setUnfreezeTime(long unfreezeTime) {
        this.unfreezeTime = unfreezeTime;
    }

    public String getPi() {
        return pi == null ? "" : pi;
    }

    public void setPi(String pi) {
        this.pi = pi;
    }

    public long getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMd5Pw() {
        return md5Pw;
    }

    public void setMd5Pw(String md5Pw) {
        this.md5Pw = md5Pw;
    }

    public String getOpenId() {
        // Derives openId from the token on first read while it is empty. With no token, or one
        // that cannot be parsed, the empty value is returned.
        if (StringU.isNullOrEmpty(openId)) {
            setOpenIdByToken();
        }
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    /**
     * Needs at least two dot-separated segments with a non-empty first one, and only that first
     * segment is Base64-decoded. For "A.B" the part "A" is decoded, while "A" alone or ".B" is
     * skipped.
     */
    public void setOpenIdByToken() {
        if (StringU.isNotNullOrEmpty(token)) {
            String[] tokens = token.split("\\.");
            if (tokens.length > 1 && StringU.isNotNullOrEmpty(tokens[0])) {
                try {
                    // Bad Base64, bad JSON, non-object JSON or a missing openid key is caught here,
                    // and the previous openId is kept.
                    String decoded = new String(Base64.decode(tokens[0], Base64.DEFAULT));
                    openId = JsonParser.parseString(decoded)
                            .getAsJsonObject()
                            .get("openid")
                            .getAsString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public String toString() {
        // Reads the openId field directly rather than through getOpenId, so printing never
        // triggers derivation and can show an empty openId.
        return "User{" +
                "token='" + token + '\'' +
                ", age=" + age +
                ", isReal=" + isReal +
                ", isGuest=" + isGuest +
                ", isActivation=" + isActivation +
                ", isAdult=" + isAdult +
                ", unfreezeTime=" + unfreezeTime +
                ", pi='" + pi + '\'' +
                ", lastLoginTime=" + lastLoginTime +
                ", phoneNum='" + phoneNum + '\'' +
                ", email='" + email + '\'' +
                ", md5Pw='" + md5Pw + '\'' +
                ", openId='" + openId + '\'' +
                '}';
    }
}
