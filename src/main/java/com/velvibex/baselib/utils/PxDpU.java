/*
 * Converts dp to pixels with the system display density, rounding half up: 10 dp at density 2.75
 * is 27.5 + 0.5, giving 28 px.
 */
package com.velvibex.baselib.utils;

import android.content.res.Resources;

public class PxDpU {

    private PxDpU() {
    }

    /**
     * dp to px with the screen's density (no Context needed).
     */
    public static int dip2px(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5F);
    }
}
