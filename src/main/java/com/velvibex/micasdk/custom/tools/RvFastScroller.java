/*
 * Draws a track and a thumb whose length and position follow the RecyclerView's vertical scroll
 * extent, range and offset, and turns a drag on the thumb into scrollBy calls. Drawing happens in
 * onDrawOver, which runs after the items, so the bar sits on top of them. A touch-down inside the
 * thumb and the right-hand touch strip is intercepted, which sends the rest of that gesture to
 * onTouchEvent. The dragging flag and grabY are shared by the touch methods and onDrawOver, which
 * shows the pressed thumb for as long as the drag lasts.
 */
package com.velvibex.micasdk.custom.tools;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A vertical scroll bar drawn over a RecyclerView at its right edge; its thumb can be dragged.
 * The constructor attaches it. The head drawables are taken for the caller's signature only:
 * the lists here scroll vertically, so no horizontal bar is drawn.
 */
public class RvFastScroller extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {
    /**
     * These are the states fed to the thumb's StateListDrawable: pressed while a drag is on, and
     * none otherwise.
     */
    private static final int[] PRESSED_STATE = {android.R.attr.state_pressed};
    private static final int[] EMPTY_STATE = {};
    /**
     * This is the minimum width of the touch strip in dp; the constructor converts it to px.
     */
    private static final float TOUCH_WIDTH_DP = 16F;

    private final RecyclerView recyclerView;
    private final StateListDrawable thumb;
    private final Drawable track;
    private final int barThicknessPx;
    private final int minLengthPx;
    private final int offsetX;
    private final int offsetY;
    private final int touchWidthPx;

    private boolean dragging = false;
    private float grabY;//finger's distance from the thumb's top

    /**
     * @param offsetX distance of the bar from the right edge
     * @param offsetY distance of the bar from the top and bottom edges
     */
    public RvFastScroller(RecyclerView recyclerView, StateListDrawable thumb, Drawable track,
                          StateListDrawable headThumb, Drawable headTrack,
                          int barThicknessPx, int minLengthPx, int offsetX, int offsetY) {
        this.recyclerView = recyclerView;
        this.thumb = thumb;
        this.track = track;
        this.barThicknessPx = barThicknessPx;
        this.minLengthPx = minLengthPx;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        // The touch strip is at least the bar's thickness and at least 16dp wide. For example, at
        // density 3 it is max(barThicknessPx, 48).
        this.touchWidthPx = Math.max(barThicknessPx,
                (int) (TOUCH_WIDTH_DP * recyclerView.getResources().getDisplayMetrics().density));
        // Both registrations are needed: the decoration draws the bar, and the touch listener
        // receives the drag.
        recyclerView.addItemDecoration(this);
        recyclerView.addOnItemTouchListener(this);
    }

    /**
     * Returns false when all content fits in the view. Drawing and touch handling both stop early
     * in that case, so the later divisions by range minus extent never see zero.
     */
    private boolean isScrollable() {
        return recyclerView.computeVerticalScrollRange() > recyclerView.computeVerticalScrollExtent();
    }

    /**
     * The usable track height is the view height less offsetY at the top and offsetY at the
     * bottom.
     */
    private int trackLength() {
        return recyclerView.getHeight() - 2 * offsetY;
    }

    /**
     * The track is scaled by the visible fraction of the content, with minLengthPx as the floor.
     * For example, track 1000, extent 500 and range 4000 give 125, raised to minLengthPx if that
     * is larger.
     */
    private int thumbLength() {
        int length = trackLength() * recyclerView.computeVerticalScrollExtent() / recyclerView.computeVerticalScrollRange();
        return Math.max(minLengthPx, length);
    }

    /**
     * Maps the scroll offset onto the free track beside the thumb. For example, track 1000, thumb
     * 125, range 4000, extent 500 and offset 1750 give offsetY + 875 * 1750 / 3500, which is
     * offsetY + 437 after integer truncation.
     */
    private int thumbTop() {
        int scrollable = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
        return offsetY + (trackLength() - thumbLength()) * recyclerView.computeVerticalScrollOffset() / scrollable;
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (!isScrollable()) {
            return;
        }
        // The bar runs from offsetX + barThicknessPx to offsetX in from the right edge.
        int right = parent.getWidth() - offsetX;
        int left = right - barThicknessPx;
        track.setBounds(left, offsetY, right, parent.getHeight() - offsetY);
        track.draw(c);

        int top = thumbTop();
        // The state is set before each draw so the thumb's look follows the dragging flag.
        thumb.setState(dragging ? PRESSED_STATE : EMPTY_STATE);
        thumb.setBounds(left, top, right, top + thumbLength());
        thumb.draw(c);
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        // Only a touch-down can start a drag; every other event that reaches this method is left
        // to the list.
        if (e.getActionMasked() != MotionEvent.ACTION_DOWN || !isScrollable()) {
            return false;
        }
        int top = thumbTop();
        // This is the hit test: x must lie in the touch strip measured back from the bar's right
        // edge, and y must lie within the thumb. The strip is wider than the bar when the bar is
        // thinner than 16dp.
        boolean onThumb = e.getX() >= rv.getWidth() - offsetX - touchWidthPx
                && e.getY() >= top && e.getY() <= top + thumbLength();
        if (onThumb) {
            dragging = true;
            // Keeps the finger's offset on the thumb so the thumb does not jump under the finger
            // when the drag starts.
            grabY = e.getY() - top;
            rv.invalidate();
        }
        // Returning true claims the gesture, so the following moves go to onTouchEvent and do not
        // scroll the list directly.
        return onThumb;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // the thumb's new top, mapped from the track to the content
                int scrollable = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent();
                float newTop = e.getY() - grabY - offsetY;
                // This is the inverse of thumbTop. For example, newTop 437 on a free track of 875
                // with scrollable 3500 gives target 1748. scrollBy then moves by the difference
                // from the current offset.
                int target = Math.round(newTop * scrollable / (trackLength() - thumbLength()));
                rv.scrollBy(0, target - rv.computeVerticalScrollOffset());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing the flag and invalidating redraws the thumb in its unpressed state.
                dragging = false;
                rv.invalidate();
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
