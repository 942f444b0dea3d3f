/*
 * Tells whether an activity can still be used for UI work, given directly or through a weak
 * reference.
 */
package com.velvibex.baselib.utils;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class ActivityU {

    private ActivityU() {
    }

    /**
     * Valid = not null, not finishing, not destroyed.
     */
    public static boolean isActivityValid(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean isActivityValid(WeakReference<Activity> wrActivity) {
        // A cleared reference gives null, which counts as invalid.
        return wrActivity != null && isActivityValid(wrActivity.get());
    }
}
