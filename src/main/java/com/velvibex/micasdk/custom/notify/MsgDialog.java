/*
 * Shows text from the mts_dialog_msg layout and posts cancel on the main looper after
 * durationMillis, so the timed close fires the OnCancelListener. Each show(String) clears the
 * previous listener and timer before posting its own, then resets the duration. For that reason
 * setDurationMillis must be called before the show it should affect.
 */
package com.velvibex.micasdk.custom.notify;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import com.velvibex.micasdk.R;

/**
 * Shows a message and closes itself with cancel() after its duration, so every follow-up goes in
 * an OnCancelListener set after show(String). dismiss() (e.g. the activity stopping) drops it.
 */
public class MsgDialog extends Dialog {
    private static final long DEFAULT_DURATION_MILLIS = 2000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance is kept so that removeCallbacks can match the post.
     */
    private final Runnable autoCancel = this::cancel;
    private final TextView tv_mts_msg_1;
    private long durationMillis = DEFAULT_DURATION_MILLIS;

    public MsgDialog(@NonNull Context context) {
        this(context, R.style.CommonTransHalfDialog);
    }

    public MsgDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.mts_dialog_msg);
        tv_mts_msg_1 = findViewById(R.id.tv_mts_msg_1);
    }

    /**
     * How long the next message stays; after that message the default applies again.
     */
    public MsgDialog setDurationMillis(long durationMillis) {
        this.durationMillis = durationMillis;
        return this;
    }

    public MsgDialog show(String msg) {
        tv_mts_msg_1.setText(msg);
        // Gravity is reset to centre on every show, undoing any earlier setMsg1TextViewGravity;
        // call that method after show(String) for it to take effect.
        tv_mts_msg_1.setGravity(Gravity.CENTER);
        // the listener of an earlier message must not run for this one
        setOnCancelListener(null);
        // A message shown while another is still up restarts the timer from now.
        handler.removeCallbacks(autoCancel);
        show();
        handler.postDelayed(autoCancel, durationMillis);
        // e.g. setDurationMillis(5000).show(a) stays 5 s, while a later show(b) stays 2 s.
        durationMillis = DEFAULT_DURATION_MILLIS;
        return this;
    }

    public MsgDialog setMsg1TextViewGravity(int gravity) {
        tv_mts_msg_1.setGravity(gravity);
        return this;
    }

    @Override
    public void dismiss() {
        // cancel also ends in dismiss, so this runs on the timed close as well.
        handler.removeCallbacks(autoCancel);
        super.dismiss();
    }
}
