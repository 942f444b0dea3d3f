/*
 * Holds the heartbeat request fields, which Gson turns into both the signed key/value pairs and
 * the JSON body; each field name is used as the JSON key exactly as written. Gson's default null
 * handling leaves out unset String fields, while the int fields are always present and default to
 * 0.
 */
package com.velvibex.micasdk.sdk.antiAddiction;

public class HeartReportParamsBean {
    /**
     * Sent for guests, and removed for account users from both the body and the signature.
     */
    private String device_id;
    private String pi;
    private String event;
    /**
     * Filled last, after sortMD5 has produced the digest from the other fields.
     */
    private String sign;
    private String openid;
    /**
     * 1 marks a guest; sortMD5 tests for exactly this value to choose between removing pi and
     * removing device_id.
     */
    private int is_guest;
    private int interval;
    /**
     * -1 when the GAME_CHANNEL_ID init parameter is missing or not a number.
     */
    private int game_channel_id;
    private int is_adult;

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getPi() {
        return pi;
    }

    public void setPi(String pi) {
        this.pi = pi;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public int getIs_guest() {
        return is_guest;
    }

    public void setIs_guest(int is_guest) {
        this.is_guest = is_guest;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getGame_channel_id() {
        return game_channel_id;
    }

    public void setGame_channel_id(int game_channel_id) {
        this.game_channel_id = game_channel_id;
    }

    public int getIs_adult() {
        return is_adult;
    }

    public void setIs_adult(int is_adult) {
        this.is_adult = is_adult;
    }

    @Override
    public String toString() {
        return "HeartReportParamsBean{" +
                "device_id='" + device_id + '\'' +
                ", pi='" + pi + '\'' +
                ", event='" + event + '\'' +
                ", sign='" + sign + '\'' +
                ", openid='" + openid + '\'' +
                ", is_guest=" + is_guest +
                ", interval=" + interval +
                ", game_channel_id=" + game_channel_id +
                ", is_adult=" + is_adult +
                '}';
    }
}
