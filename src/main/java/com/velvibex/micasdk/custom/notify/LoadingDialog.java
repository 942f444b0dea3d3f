/*
 * Layout-based spinner, themed with CommonTransHalfDialog unless another style is given; the
 * one-argument constructor delegates to the two-argument one. It cannot be cancelled, so it stays
 * until dismiss is called.
 */
package com.velvibex.micasdk.custom.notify;

import android.app.Dialog;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import com.velvibex.micasdk.R;

/**
 * A spinner shown while a request runs; the request's observer dismisses it.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(@NonNull Context context) {
        this(context, R.style.CommonTransHalfDialog);
    }

    public LoadingDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.mts_dialog_loading);
        setCancelable(false);
    }
}
