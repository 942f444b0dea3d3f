/*
 * Unity host activity that starts crash reporting and the MicaSDK in onCreate. Each later
 * lifecycle, intent, activity-result, permission, configuration and focus callback is passed to
 * the SDK after the superclass has handled it. The back key goes to the SDK's exit flow rather
 * than the default finish. Public helpers check device-specific notch flags through reflection and
 * read the status bar height, returning false or zero when a check fails.
 */
package com.pelnera.neuralcloud.cn;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvibex.micasdk.sdk.MicaSDK;
import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Method;

public class GameMainActivity extends UnityPlayerActivity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting starts before the SDK's onCreate; the third argument, false, is Bugly's
        // debug flag.
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        MicaSDK.getInstance().onCreate(this);
    }
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is handled here, and returning true consumes it; repeated
        // events from a held key fall through to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK &&
                event.getRepeatCount()==0) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }




    /**
     * Does not call super, so the activity only closes if the SDK's exit flow closes it.
     */
    @Override
    public void onBackPressed() {
        MicaSDK.getInstance().exitGame();
    }


    protected void onStart() {
        super.onStart();
        MicaSDK.getInstance().onStart();
    }

    protected void onResume() {
        super.onResume();
        MicaSDK.getInstance().onResume();
    }

    protected void onPause() {
        super.onPause();
        MicaSDK.getInstance().onPause();
    }

    protected void onStop() {
        super.onStop();
        MicaSDK.getInstance().onStop();
    }

    protected void onDestroy() {
        super.onDestroy();
        MicaSDK.getInstance().onDestroy();
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        MicaSDK.getInstance().onNewIntent(intent);
    }

    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MicaSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }



    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MicaSDK.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MicaSDK.getInstance().onConfigurationChanged(newConfig);
    }


    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        MicaSDK.getInstance().onWindowFocusChanged(hasFocus, true);
    }
    
    public boolean HasNotchInOppo()
    {
        return this.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }
    public boolean HasNotchInVivo()
    {
        boolean ret = false;
        try
        {
            // The class and method are looked up by name, so a missing class or method, or a null
            // or non-Boolean result, ends up in the catch and leaves ret false.
            Class<?> classFTFeature = getClassLoader().loadClass("android.util.FtFeature");
            Method method = classFTFeature.getMethod("isFeatureSupport", int.class);
            ret = (Boolean)method.invoke(classFTFeature, 0x20);
        }
        catch(Exception ex)
        {

        }
        return ret;
    }
    public boolean HasNotchInHuawei()
    {
        boolean ret = false;
        try
        {
            Class<?> classHuawei = getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method method = classHuawei.getMethod("hasNotchInScreen");
            ret = (Boolean)method.invoke(classHuawei);
        }
        catch(Exception ex)
        {

        }
        return ret;
    }
    public boolean HasNotchInXiaomi()
    {
        // Only the value 1 counts as a notch; a missing property returns the default 0.
        return getSystemPropertiesInt("ro.miui.notch", 0) == 1;
    }

    public int getSystemPropertiesInt(String key, int def) {
        int ret = def;
        try {
            // getInt is static, so invoke takes a null receiver; any reflection failure returns
            // def unchanged.
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method getInt = SystemProperties.getMethod("getInt", String.class, int.class);
            ret = (Integer) getInt.invoke(null, key, def);
        } catch (Exception e) {

        }
        return ret;
    }
    public int GetStatusHeight()
    {
        int result = 0;
        // getIdentifier returns 0 when the name is not found, so the result stays 0 instead of
        // throwing.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
