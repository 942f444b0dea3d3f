/*
 * Static SDK settings: a platform code, currency, phone prefix, language, the fragment container
 * view id, the agreement file path and the height of the home list divider.
 */
package com.velvibex.micasdk.config;

import com.velvibex.micasdk.R;

/**
 * sdk 配置
 */
public class SDKConfig {
    /**
     * 1 ：安卓
     * */
    public static final int OS = 1;

    public static final String MONETARY_UNIT = "CNY";
    public static final String PHONE_AREA = "+86";
    public static final String LANGUAGE = "cn";
    public static final int CONTAINER_ID = R.id.fl_mts_container;
    public static final String AGREEMENT_FILE_NAME = "/user_agreement.txt";

    /**
     * 首页条目分割线高度
     * */
    public static final float ITEM_LINE_DECORATION = 0.5f;

}
