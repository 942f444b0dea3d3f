/*
 * Non-cancellable notice built from mts_dialog_one_btn_notice. setContent fills the text, and
 * show(OnDialogClick) wires the button before showing. A click dismisses the dialog first and only
 * then calls onBtnClick, so the callback runs with the dialog already closed.
 */
package com.velvibex.micasdk.custom.notify;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import com.velvibex.micasdk.R;

/**
 * A notice with one wide button; the button is the only way out.
 */
public class OneBtnNoticeDialog extends Dialog {

    /**
     * Runs once for each button click, after the dialog is dismissed.
     */
    public interface OnDialogClick {
        void onBtnClick();
    }

    private final TextView tv_mts_dialog_content;
    private final Button btn_mts_dialog_btn;

    public OneBtnNoticeDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.mts_dialog_one_btn_notice);
        setCancelable(false);
        tv_mts_dialog_content = findViewById(R.id.tv_mts_dialog_content);
        btn_mts_dialog_btn = findViewById(R.id.btn_mts_dialog_btn);
    }

    public OneBtnNoticeDialog setContent(String content) {
        tv_mts_dialog_content.setText(content);
        return this;
    }

    public void show(@NonNull OnDialogClick onDialogClick) {
        // The listener is replaced on every show, so only the latest callback runs.
        btn_mts_dialog_btn.setOnClickListener(v -> {
            dismiss();
            onDialogClick.onBtnClick();
        });
        show();
    }
}
