package com.velvibex.micasdk.custom.callback;

import android.view.View;

/**
 * 通用RecycleView的item的各种点击事件事件(Activity 层使用)
 */
public interface OnItemEventCallback<T> {
    /**
     * item 点击
     */
    void onClick(int position, View view, T item);

    /**
     * 删除
     */
    void onDelClick(int position, View view, T item);
}
