/*
 * View contract for three toast kinds, each taking either text or a string resource id.
 */
package com.velvibex.micasdk.base;

import androidx.annotation.StringRes;

public interface IBaseView {
    void toastI(String text);
    void toastW(String text);
    void toastE(String text);
    void toastI(@StringRes int resId);
    void toastE(@StringRes int resId);
    void toastW(@StringRes int resId);
}
