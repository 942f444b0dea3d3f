/*
 * Runs the shell base class's setup first, then passes base-context attachment and application
 * creation on to the MicaSDK singleton in both callbacks.
 */
package com.pelnera.neuralcloud.cn;

import android.content.Context;

import com.velvibex.micasdk.sdk.MicaSDK;
import com.tencent.tpshell.TPShellApplication;

public class GameApplication extends TPShellApplication {
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MicaSDK.getInstance().appAttachBaseContext(base);
    }

    public void onCreate() {
        super.onCreate();
        MicaSDK.getInstance().appOnCreate(this);
    }
}
