/*
 * Puts an activity's window into sticky immersive full screen.
 */
package com.velvibex.baselib.utils;

import android.app.Activity;
import android.view.View;

public class StatusBarNavigationBarU {

    private StatusBarNavigationBarU() {
    }

    /**
     * Hides the status and navigation bars (immersive: a swipe shows them for a moment).
     */
    public static void hide(Activity activity) {
        // The LAYOUT_ flags lay the content out as if the bars were hidden, so it does not shift
        // when a swipe briefly brings them back.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
