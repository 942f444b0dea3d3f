/*
 * Draws a narrow rounded track and a full-width thumb placed by progress over maxProgress, and
 * turns touches into progress. Touch handling and setProgress both go through changeProgress,
 * which clamps the value, redraws and notifies the listener. The listener therefore hears
 * programmatic changes too, and tells them apart from user changes by isFromUser.
 */
package com.velvibex.micasdk.custom.views.seek;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical track with one draggable thumb: progress 0 at the top, the max at the bottom.
 */
public class RangeSeekBar extends View {
    /**
     * The thumb height in dp is converted to px once, in the constructor.
     */
    private static final float THUMB_HEIGHT_DP = 24F;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float thumbHeight;

    private float maxProgress = 100F;
    private float progress = 0F;
    private OnRangeChangedListener onRangeChangedListener;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0xFFEEEEEE);
        thumbPaint.setColor(0xFFD32F2F);
        thumbHeight = THUMB_HEIGHT_DP * getResources().getDisplayMetrics().density;
    }

    public float getMaxProgress() {
        return maxProgress;
    }

    public void setOnRangeChangedListener(OnRangeChangedListener onRangeChangedListener) {
        this.onRangeChangedListener = onRangeChangedListener;
    }

    public void setProgress(float progress) {
        changeProgress(progress, false);
    }

    private void changeProgress(float value, boolean isFromUser) {
        // Clamps the value, so a finger above the top or below the bottom gives 0 or maxProgress.
        progress = Math.max(0F, Math.min(maxProgress, value));
        invalidate();
        if (onRangeChangedListener != null) {
            // This fires even when the clamped value has not changed, for example on every move
            // past either end.
            onRangeChangedListener.onRangeChanged(this, progress, progress, isFromUser);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float radius = width / 2F;
        // The track fills the middle third of the width over the full height.
        rect.set(width / 3F, 0F, width * 2F / 3F, getHeight());
        canvas.drawRoundRect(rect, radius, radius, trackPaint);

        // The thumb's top runs from 0 to the height minus thumbHeight. For example, height 600,
        // thumb 72 and progress 50 of 100 give 528 * 0.5 = 264.
        float thumbTop = (getHeight() - thumbHeight) * progress / maxProgress;
        rect.set(0F, thumbTop, width, thumbTop + thumbHeight);
        canvas.drawRoundRect(rect, radius, radius, thumbPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the drag once it has begun.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (onRangeChangedListener != null) {
                    // The start is reported before the first value, so the listener hears it
                    // before any user change.
                    onRangeChangedListener.onStartTrackingTouch(this, true);
                }
                changeProgress(progressAt(event.getY()), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                changeProgress(progressAt(event.getY()), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (onRangeChangedListener != null) {
                    onRangeChangedListener.onStopTrackingTouch(this, true);
                }
                // Returning true for every handled action keeps the rest of the gesture coming to
                // this view.
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * The progress that puts the thumb's centre at y.
     */
    private float progressAt(float y) {
        // For example, height 600, thumb 72 and y 300 give (300 - 36) / 528 * 100 = 50. A y above
        // 36 gives a negative value, which changeProgress raises to 0.
        return (y - thumbHeight / 2F) / (getHeight() - thumbHeight) * maxProgress;
    }
}
