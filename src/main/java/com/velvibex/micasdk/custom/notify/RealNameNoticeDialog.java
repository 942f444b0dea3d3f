/*
 * Builds the notice dialog from a fixed layout, lets the caller set its text, and then shows it
 * with a pair of callbacks. Use show(OnDialogClick) and not the inherited show(), because only the
 * former binds the buttons. Each binding dismisses the dialog before calling back, so the dialog
 * is already closing when the callback runs.
 */
package com.velvibex.micasdk.custom.notify;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.velvibex.micasdk.R;

/**
 * A question with sure and cancel buttons; either one closes the dialog first.
 */
public class RealNameNoticeDialog extends Dialog {

    public interface OnDialogClick {
        void onSure();

        void onCancel();
    }

    private final TextView tv_mts_dialog_content;
    private final Button btn_mts_dialog_sure;
    private final Button btn_mts_dialog_cancel;

    public RealNameNoticeDialog(@NonNull Context context) {
        super(context, R.style.CommonTransHalfDialog);
        setContentView(R.layout.mts_dialog_real_name_notice);
        tv_mts_dialog_content = findViewById(R.id.tv_mts_dialog_content);
        btn_mts_dialog_sure = findViewById(R.id.btn_mts_dialog_sure);
        btn_mts_dialog_cancel = findViewById(R.id.btn_mts_dialog_cancel);
    }

    /**
     * Returns this so the text can be chained straight into show, for example new
     * RealNameNoticeDialog(ctx).setContent(text).show(listener).
     */
    public RealNameNoticeDialog setContent(String content) {
        tv_mts_dialog_content.setText(content);
        return this;
    }

    /**
     * The listeners are set again on every call and replace any earlier callback. If the inherited
     * show() is called before this method has ever run, the buttons have no listeners and clicks
     * do nothing.
     */
    public void show(@NonNull OnDialogClick onDialogClick) {
        btn_mts_dialog_sure.setOnClickListener(v -> {
            dismiss();
            onDialogClick.onSure();
        });
        btn_mts_dialog_cancel.setOnClickListener(v -> {
            dismiss();
            onDialogClick.onCancel();
        });
        show();
    }
}
