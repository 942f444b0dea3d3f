/*
 * Carries one stats report's device, ad, account and, for payments, order fields as a plain bean.
 * Callers fill it through the setters. Only oaid and openid can be read back through getters, and
 * toString prints every field, the pay-only ones included.
 */
package com.velvibex.thirdstats.common.repository.modle;

/**
 * Body of a stats report. Field names are the JSON keys; ApiClient strips order_id, payment_type,
 * currency_type and amount from the non-pay reports.
 */
public class ParamsBean {
    private String ad_device;
    private String ad_id;
    private String androidid;
    private String imei1;
    private String imei2;
    private String oaid;
    private String idfa;
    private String ip;
    /**
     * os and game_channel_id are ints and stay 0 when never set, unlike the String fields, which
     * stay null.
     */
    private int os;
    private int game_channel_id;
    private String device_type;
    private String ipv6;
    private String mac;
    private String openid;
    /**
     * create_time is a long and stays 0 if the caller never sets it.
     */
    private long create_time;
    // pay only
    private String order_id;
    /**
     * amount is a primitive long, so a report that never sets it holds 0 rather than null.
     */
    private long amount;
    private String currency_type;
    private String payment_type;

    public void setAd_device(String ad_device) {
        this.ad_device = ad_device;
    }

    public void setAd_id(String ad_id) {
        this.ad_id = ad_id;
    }

    public void setAndroidid(String androidid) {
        this.androidid = androidid;
    }

    public void setImei1(String imei1) {
        this.imei1 = imei1;
    }

    public void setImei2(String imei2) {
        this.imei2 = imei2;
    }

    /**
     * oaid and openid are the only fields with getters, so apart from toString they are the only
     * values this class exposes.
     */
    public String getOaid() {
        return oaid;
    }

    public void setOaid(String oaid) {
        this.oaid = oaid;
    }

    public void setIdfa(String idfa) {
        this.idfa = idfa;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setOs(int os) {
        this.os = os;
    }

    public void setGame_channel_id(int game_channel_id) {
        this.game_channel_id = game_channel_id;
    }

    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }

    public void setIpv6(String ipv6) {
        this.ipv6 = ipv6;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public void setCreate_time(long create_time) {
        this.create_time = create_time;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setCurrency_type(String currency_type) {
        this.currency_type = currency_type;
    }

    public void setPayment_type(String payment_type) {
        this.payment_type = payment_type;
    }

    @Override
    public String toString() {
        // Prints every field, so on a non-pay report the pay fields appear as null or 0.
        return "ParamsBean{" +
                "ad_device='" + ad_device + '\'' +
                ", ad_id='" + ad_id + '\'' +
                ", androidid='" + androidid + '\'' +
                ", imei1='" + imei1 + '\'' +
                ", imei2='" + imei2 + '\'' +
                ", oaid='" + oaid + '\'' +
                ", idfa='" + idfa + '\'' +
                ", ip='" + ip + '\'' +
                ", os=" + os +
                ", game_channel_id=" + game_channel_id +
                ", device_type='" + device_type + '\'' +
                ", ipv6='" + ipv6 + '\'' +
                ", mac='" + mac + '\'' +
                ", openid='" + openid + '\'' +
                ", create_time=" + create_time +
                ", order_id='" + order_id + '\'' +
                ", amount=" + amount +
                ", currency_type='" + currency_type + '\'' +
                ", payment_type='" + payment_type + '\'' +
                '}';
    }
}
