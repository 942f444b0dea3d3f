/*
 * Same flow as OneBtnNoticeDialog, but with the small-button layout, the CommonTransHalfDialog
 * style fixed, and a settable button label. Set the content and label, then call
 * show(OnDialogClick); the button is the only exit.
 */
package com.velvibex.micasdk.custom.notify;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.velvibex.micasdk.R;

/**
 * A notice with one small button; the button is the only way out.
 */
public class OneBtnNoticeSmallBtnDialog extends Dialog {

    public interface OnDialogClick {
        void onBtnClick();
    }

    private final TextView tv_mts_dialog_content;
    private final Button btn_mts_dialog_btn;

    public OneBtnNoticeSmallBtnDialog(@NonNull Context context) {
        super(context, R.style.CommonTransHalfDialog);
        setContentView(R.layout.mts_dialog_one_btn_notice_small_btn);
        setCancelable(false);
        tv_mts_dialog_content = findViewById(R.id.tv_mts_dialog_content);
        btn_mts_dialog_btn = findViewById(R.id.btn_mts_dialog_btn);
    }

    public OneBtnNoticeSmallBtnDialog setContent(String content) {
        tv_mts_dialog_content.setText(content);
        return this;
    }

    /**
     * setContent and setBtnText return this, so they chain straight into show.
     */
    public OneBtnNoticeSmallBtnDialog setBtnText(String btnText) {
        btn_mts_dialog_btn.setText(btnText);
        return this;
    }

    public void show(@NonNull OnDialogClick onDialogClick) {
        // Set anew on every show, replacing any earlier listener, so only the latest callback
        // runs.
        btn_mts_dialog_btn.setOnClickListener(v -> {
            // Dismissing before the callback means onBtnClick runs with the dialog already closed.
            dismiss();
            onDialogClick.onBtnClick();
        });
        show();
    }
}
