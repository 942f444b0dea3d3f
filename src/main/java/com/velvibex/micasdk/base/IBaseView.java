package com.velvibex.micasdk.base;

import androidx.annotation.IdRes;

/**
 * Implemented by BaseActivity and BaseFragment; the fragment forwards text toasts to its activity.
 */
public interface IBaseView {
    void toastI(String text);
    void toastW(String text);
    void toastE(String text);
    void toastI(@IdRes int resId);
    void toastE(@IdRes int resId);
    void toastW(@IdRes int resId);
}
