/*
 * Holds one PopupWindow and its anchor. initPopup must run first; until it does, showPopup and
 * dismissPopup do nothing. Calling initPopup again replaces both the window and the anchor.
 */
package com.velvibex.baselib.view.tool;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import androidx.annotation.LayoutRes;

/**
 * One PopupWindow shown as a drop-down under its anchor view.
 */
public class PopupWindowHelper {

    private PopupWindow popupWindow;
    private View anchor;

    /**
     * Inflates layout into a popup of the given size (px) and background. A touch outside or
     * Back closes it.
     */
    public void initPopup(View anchor, @LayoutRes int layout, Drawable background, int widthPx, int heightPx) {
        this.anchor = anchor;
        View contentView = LayoutInflater.from(anchor.getContext()).inflate(layout, null);
        // The focusable flag set to true, together with the background set below, lets Back and
        // touches outside the popup close it.
        popupWindow = new PopupWindow(contentView, widthPx, heightPx, true);
        popupWindow.setBackgroundDrawable(background);
        popupWindow.setOutsideTouchable(true);
    }

    /**
     * Shows the popup under the anchor, centred on it, moved down by yOffset px.
     */
    public void showPopup(int yOffset) {
        // Returning while the popup is showing keeps the same window from being shown twice.
        if (popupWindow == null || popupWindow.isShowing()) {
            return;
        }
        // Half the width difference centres the popup; e.g. an anchor of 300 px and a popup of 200
        // px give xOffset 50.
        int xOffset = (anchor.getWidth() - popupWindow.getWidth()) / 2;
        popupWindow.showAsDropDown(anchor, xOffset, yOffset);
    }

    public void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }
}
