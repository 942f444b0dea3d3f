/*
 * A titleless Dialog holding a centred 15 sp TextView. show(String) sets the text, shows the
 * dialog and posts autoDismiss on the main looper for two seconds later. dismiss removes that
 * pending post first, so an early close leaves no timer behind to fire.
 */
package com.velvibex.cs.custom.notify;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Window;
import android.widget.TextView;

/**
 * Shows a message and closes itself after DURATION_MILLIS.
 */
public class MsgDialog extends Dialog {

    private static final long DURATION_MILLIS = 2000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Activity activity;
    /**
     * A single Runnable instance is kept so that removeCallbacks can match the post made in show.
     */
    private final Runnable autoDismiss = this::autoDismiss;
    private final TextView tv_mts_cs_msg;

    public MsgDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        tv_mts_cs_msg = new TextView(activity);
        // The padding is 20 dp, truncated to whole px.
        int padding = (int) (20 * activity.getResources().getDisplayMetrics().density);
        tv_mts_cs_msg.setPadding(padding, padding, padding, padding);
        tv_mts_cs_msg.setGravity(Gravity.CENTER);
        tv_mts_cs_msg.setTextSize(15);
        setContentView(tv_mts_cs_msg);
    }

    public void show(String msg) {
        tv_mts_cs_msg.setText(msg);
        show();
        handler.postDelayed(autoDismiss, DURATION_MILLIS);
    }

    // a page closed meanwhile has taken its windows away already
    private void autoDismiss() {
        if (!activity.isDestroyed()) {
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        // Removing the callback here covers both an early dismiss and the timed one itself.
        handler.removeCallbacks(autoDismiss);
        super.dismiss();
    }
}
