/*
 * Adds no behaviour to ScrollView; it has only the two-argument constructor, the one layout
 * inflation calls.
 */
package com.velvibex.micasdk.custom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scroll view of long notices; its page ties it to a VerticalRangeSeekBar.
 */
public class AgreementScrollView extends ScrollView {

    public AgreementScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
