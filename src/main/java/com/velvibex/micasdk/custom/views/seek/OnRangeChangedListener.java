/*
 * The bar sends onStartTrackingTouch on touch-down, onRangeChanged on every change, and
 * onStopTrackingTouch on lift or cancel. RangeSeekBar always passes isLeft as true.
 */
package com.velvibex.micasdk.custom.views.seek;

/**
 * Progress changes of a RangeSeekBar. The bar has one thumb, so left and right values are equal.
 */
public interface OnRangeChangedListener {

    /**
     * @param isFromUser true while the user drags, false for setProgress
     */
    void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser);

    void onStartTrackingTouch(RangeSeekBar view, boolean isLeft);

    void onStopTrackingTouch(RangeSeekBar view, boolean isLeft);
}
