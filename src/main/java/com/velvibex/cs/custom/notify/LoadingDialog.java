/*
 * Builds its content in code: a default ProgressBar with 24 dp padding, truncated to whole px. It
 * cannot be cancelled, so whoever shows it must dismiss it.
 */
package com.velvibex.cs.custom.notify;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A spinner shown while a request runs.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Activity activity) {
        super(activity);
        // This must come before setContentView, which would otherwise make the Dialog throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ProgressBar progressBar = new ProgressBar(activity);
        int padding = (int) (24 * activity.getResources().getDisplayMetrics().density);
        progressBar.setPadding(padding, padding, padding, padding);
        setContentView(progressBar);
        setCancelable(false);
    }
}
