/*
 * Debounces clicks: onClick forwards to onOnceClick only when at least INTERVAL_MS has passed on
 * SystemClock.elapsedRealtime since the last forwarded click.
 */
package com.velvibex.baselib.view.callback;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that drops repeat clicks coming within a short interval of the last one.
 */
public abstract class OnceClickListener implements View.OnClickListener {

    private static final long INTERVAL_MS = 500L;

    // so that the first click always passes
    private long lastClickTime = -INTERVAL_MS;

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // Dropped clicks leave lastClickTime unchanged; e.g. with a click accepted at 1000 ms, one
        // at 1400 is dropped and one at 1500 passes.
        if (now - lastClickTime < INTERVAL_MS) {
            return;
        }
        lastClickTime = now;
        onOnceClick(v);
    }

    public abstract void onOnceClick(View v);
}
