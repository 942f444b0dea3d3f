/*
 * Shared settings for stats reporting: the server base URL, which ReYunTracking.init sets at
 * runtime, plus fixed currency, platform and separator codes.
 */
package com.velvibex.thirdstats.config;

public class StatsConfigs {

    /**
     * base_url
     */
    public static String base_url = "";

    /**
     * 专为热云的支付设置的币种类型（目前只有人民币）
     */
    public static final String RE_YUN_PAY_CURRENCY_TYPE = "CNY";

    /**
     * 热云平台号
     */
    public static final String RE_YUN_PLAT_CODE = "1";

    /**
     * 平台号与渠道号之间的分隔符
     */
    public static final String PLAT_CHANNEL_SPLIT_CODE = "-";
}
