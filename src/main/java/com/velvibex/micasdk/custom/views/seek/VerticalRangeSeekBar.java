/*
 * Adds nothing to RangeSeekBar, which already runs vertically; only the layout constructor is
 * declared.
 */
package com.velvibex.micasdk.custom.views.seek;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The RangeSeekBar as used in layouts beside a scrolling notice.
 */
public class VerticalRangeSeekBar extends RangeSeekBar {

    public VerticalRangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
