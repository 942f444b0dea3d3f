/*
 * Reads values from the application's manifest meta-data as text, returning null rather than
 * throwing when anything is missing.
 */
package com.velvibex.baselib.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class AndroidU {

    private AndroidU() {
    }

    /**
     * The application's &lt;meta-data&gt; value for key, or null when absent.
     */
    public static String getMeta(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null) {
                return null;
            }
            // Bundle values may be numbers or booleans; String.valueOf gives their text, e.g. an
            // Integer 3 gives "3".
            Object value = metaData.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
