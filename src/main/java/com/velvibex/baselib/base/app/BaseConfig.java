/*
 * Gives other SDK code one fixed folder, mts_sdk inside the app's private files dir, creating it
 * when absent before returning its absolute path.
 */
package com.velvibex.baselib.base.app;

import android.content.Context;

import java.io.File;

/**
 * Paths the SDK keeps its own files under.
 */
public class BaseConfig {

    private static final String SDK_FILES_DIR = "mts_sdk";

    private BaseConfig() {
    }

    /**
     * The SDK's folder under the app's files dir, made when missing.
     */
    public static String getSdkFiles(Context context) {
        File dir = new File(context.getFilesDir(), SDK_FILES_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
