/*
 * Base RxJava observer for SDK requests made from a BaseActivity, which it holds through a weak
 * reference. When isNeedLoading is set, it shows the activity's loading dialog on subscribe and
 * dismisses it on onNext and onComplete. onNext reads the code and message when the value is a
 * Response. SUCCESS goes to onResSuccess; any other code is logged and shown in a dialog picked by
 * code, and onResFail runs when that dialog is cancelled or clicked. onError shows a service-error
 * message and calls onReqError on cancel. If the activity has been collected, failure dialogs are
 * skipped and neither onResFail nor onReqError is called.
 */
package com.velvibex.micasdk.repository.http.response;

import android.content.DialogInterface;

import androidx.annotation.CallSuper;

import com.velvibex.baselib.utils.LogU;
import com.velvibex.baselib.utils.StringU;
import com.velvibex.micasdk.R;
import com.velvibex.micasdk.base.BaseActivity;
import com.velvibex.micasdk.custom.notify.OneBtnNoticeSmallBtnDialog;
import com.velvibex.micasdk.repository.bean.User;
import com.velvibex.micasdk.sdk.InterfaceImpl;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;

public abstract class ObserverImpl<T> implements Observer<T> {
    /**
     * The activity may be garbage-collected while a request is pending, so every use re-checks
     * get() for null.
     */
    private WeakReference<BaseActivity> wrActivity;
    /**
     * Gates showing the loading dialog and its dismissal in onNext and onComplete. Failure paths
     * dismiss it whatever this is.
     */
    private boolean isNeedLoading = true; // 是否需要加载动画

    public ObserverImpl(BaseActivity activity) {
        this(activity, true);
    }

    public ObserverImpl(BaseActivity activity, boolean isNeedLoading) {
        this.wrActivity = new WeakReference<>(activity);
        this.isNeedLoading = isNeedLoading;
    }

    /**
     * Subclasses that override this must call super, or the loading dialog is not shown.
     */
    @CallSuper
    @Override
    public void onSubscribe(Disposable d) {
        if (isNeedLoading && wrActivity != null && wrActivity.get() != null) {
            wrActivity.get().getLoadingDialog().show();
        }

    }

    @CallSuper
    @Override
    public void onNext(T t) {
        if (isNeedLoading && wrActivity != null && wrActivity.get() != null) {
            wrActivity.get().getLoadingDialog().dismiss();
        }
        // Values that are not a Response keep code 0, which equals SUCCESS, so they go straight to
        // onResSuccess.
        int code = 0;
        String msg = "";
        if (t instanceof Response) {
            Response response = (Response) t;
            code = response.getCode();
            msg = response.getMsg();
        }
        // 前端自动处理的错误
        if (code != ResponseCode.SUCCESS) {
            // Dismissed again here even when isNeedLoading is false, so a failure never leaves a
            // loading dialog up.
            if (wrActivity != null && wrActivity.get() != null) {
                wrActivity.get().getLoadingDialog().dismiss();
            }
            // Turns the two-character sequence backslash-n sent in the text into a real line break
            // before it is shown.
            if (StringU.isNotNullOrEmpty(msg) && msg.contains("\\n")) {
                msg = msg.replace("\\n", "\n");
            }
            LogU.e("code = %s\nmsg = %s", code, msg);

            if (wrActivity != null && wrActivity.get() != null) {
                // Shows the token message for 4 seconds, and on cancel logs the user out through
                // InterfaceImpl. This branch does not call onResFail.
                if (code == ResponseCode.TOKEN_INVALID) {
                    wrActivity.get().getMsgDialog().setDurationMillis(4000).show(wrActivity.get().getString(R.string.mts_token_invalid)).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            LogU.e("账户登录信息已失效，注销当前账户");
                            InterfaceImpl.getInstance().normalLogout(wrActivity.get());
                        }
                    });
                } else if (code == ResponseCode.USER_UNFREEZE) {
                    // When the response data is a User, that User builds the dialog; any other
                    // data falls back to a plain 3-second message. Both call onResFail on cancel.
                    Object bean = ((Response) t).getData();
                    if (bean instanceof User) {
                        ((User) bean).unfreezeDialog(wrActivity.get().getMsgDialog(), new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                onResFail(t);
                            }
                        });
                    } else {
                        wrActivity.get().getMsgDialog().setDurationMillis(3000)
                                .show(msg)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        onResFail(t);
                                    }
                                });
                    }
                } else if (code == ResponseCode.USER_NO_TEST_QUALIFICATION || code == ResponseCode.LOGIN_GAME_SERVER_IS_CLOSE) {
                    // These two codes use a one-button dialog with a confirm label, and onResFail
                    // runs when the button is clicked.
                    OneBtnNoticeSmallBtnDialog dialog = new OneBtnNoticeSmallBtnDialog(wrActivity.get());
                    dialog.setContent(msg)
                            .setBtnText(wrActivity.get().getString(R.string.mts_make_sure))
                            .show(new OneBtnNoticeSmallBtnDialog.OnDialogClick() {
                                @Override
                                public void onBtnClick() {
                                    ObserverImpl.this.onResFail(t);
                                }
                            });
                } else {
                    // All other failure codes show the server message for 3 seconds, then call
                    // onResFail on cancel.
                    wrActivity.get().getMsgDialog().setDurationMillis(3000)
                            .show(msg)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    onResFail(t);
                                }
                            });
                }
            }

        } else {
            // 处理结果
            onResSuccess(t);
        }
    }

    /**
     * Covers transport or parsing failures, as opposed to non-success codes. The raw error is
     * logged, and the user sees only the generic service-error string.
     */
    @CallSuper
    @Override
    public void onError(Throwable e) {
        LogU.e("e = " + e.toString());
        e.printStackTrace();
        if (wrActivity != null && wrActivity.get() != null) {
            wrActivity.get().getLoadingDialog().dismiss();
        }
        if (wrActivity != null && wrActivity.get() != null) {
            wrActivity.get().getMsgDialog().setDurationMillis(4000).show(wrActivity.get().getString(R.string.mts_service_error)).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // 处理结果
                    onReqError(e);
                }
            });
        }
    }

    /**
     * Dismisses the loading dialog that onSubscribe showed; onNext has usually dismissed it
     * already.
     */
    @CallSuper
    @Override
    public void onComplete() {
        if (isNeedLoading && wrActivity != null && wrActivity.get() != null) {
            wrActivity.get().getLoadingDialog().dismiss();
        }
    }

    // 处理请求失败的信息
    protected abstract void onReqError(Throwable e);

    // 处理返回失败的信息
    protected abstract void onResFail(T t);

    // 处理返回成功的结果
    protected abstract void onResSuccess(T t);

}
