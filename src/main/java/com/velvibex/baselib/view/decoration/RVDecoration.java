/*
 * Reserves lineHeightPx of space below every item except the adapter's last and paints a filled
 * rectangle in the paint colour into that gap. getItemOffsets and onDraw both ask isLast, so the
 * reserved space and the drawn line always match.
 */
package com.velvibex.baselib.view.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A divider line of the given height (dp) and colour between the items of a vertical list.
 */
public class RVDecoration extends RecyclerView.ItemDecoration {

    private final int lineHeightPx;
    private final Paint paint = new Paint();

    public RVDecoration(Context context, float lineHeightDp, int color) {
        // Converts dp to px rounded to nearest, with at least 1 px; e.g. 0.2 dp at density 1 gives
        // (int) 0.7 = 0, raised to 1.
        lineHeightPx = Math.max(1, (int) (lineHeightDp * context.getResources().getDisplayMetrics().density + 0.5F));
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (!isLast(view, parent, state)) {
            outRect.set(0, 0, 0, lineHeightPx);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        // The line spans the list's content width, between its left and right paddings.
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (isLast(child, parent, state)) {
                continue;
            }
            // The gap reserved by getItemOffsets begins below the child's bottom margin, so the
            // line is drawn from there.
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            c.drawRect(left, top, right, top + lineHeightPx, paint);
        }
    }

    private boolean isLast(View view, RecyclerView parent, RecyclerView.State state) {
        // Compares the adapter position with the current item count, so the same test holds in
        // both getItemOffsets and onDraw.
        return parent.getChildAdapterPosition(view) == state.getItemCount() - 1;
    }
}
