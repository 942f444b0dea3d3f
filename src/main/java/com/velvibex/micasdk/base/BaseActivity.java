/*
 * Base for the SDK's activities: at creation it builds a loading dialog and a message dialog, then
 * runs the subclass hooks initLayout and initViews in that order. The dialogs are dismissed on
 * stop, dropped on destroy and rebuilt on demand by their getters. Every IBaseView toast call
 * shows a long toast, and touches that reach the activity hide the soft keyboard. There are two
 * finish paths, and only finishActByUser reports SDK_CLOSED to the SDK callback.
 */
package com.velvibex.micasdk.base;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.velvibex.baselib.base.kit.FragBackTool;
import com.velvibex.baselib.sdk.constant.MTSCallBackEventType;
import com.velvibex.micasdk.custom.notify.LoadingDialog;
import com.velvibex.micasdk.custom.notify.MsgDialog;
import com.velvibex.micasdk.sdk.InterfaceImpl;
import com.velvibex.micasdk.sdk.utils.CallbackDataCreateU;
import com.trello.rxlifecycle3.components.support.RxFragmentActivity;

public abstract class BaseActivity extends RxFragmentActivity implements IBaseView {

    private LoadingDialog loadingDialog;
    private MsgDialog msgDialog;
    public FragBackTool fragBackTool;

    /**
     * Built in the constructor so fragBackTool exists before onCreate runs; clear() sets it back
     * to null when the activity is destroyed.
     */
    public BaseActivity(){
        fragBackTool = new FragBackTool(getSupportFragmentManager(),true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialogs are made before the hooks so initLayout and initViews can already use them.
        loadingDialog = new LoadingDialog(this);
        msgDialog = new MsgDialog(this);
        initLayout();
        initViews();

        // On API 26 and above, the whole window view tree and all its descendants are excluded
        // from autofill.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The dialogs are only dismissed here, not released, so the same instances can be shown
        // again after the activity restarts.
        if(loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if(msgDialog != null) {
            msgDialog.dismiss();
        }
    }


    /**
     * 布局及样式相关
     */
    public abstract void initLayout();
    /**
     * 初始化组建等
     */
    public abstract void initViews();


    @Override
    protected void onDestroy() {
        clear();
        super.onDestroy();
    }


    /**
     * 页面销毁时，回收一些占用内存较多的对象
     */
    private void clear(){
        if(loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if(msgDialog != null) {
            msgDialog.dismiss();
            msgDialog = null;
        }

        if(fragBackTool != null) {
            fragBackTool = null;
        }
    }

    @Override
    public void toastI(String text) {
        // toastI, toastW and toastE all show the same LENGTH_LONG toast, and nothing in the toast
        // marks which level was used.
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }


    @Override
    public void toastW(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    @Override
    public void toastE(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    @Override
    public void toastI(@StringRes int resId) {
        toastI(getResources().getString(resId));
    }

    @Override
    public void toastE(@StringRes int resId) {
        toastE(getResources().getString(resId));
    }

    @Override
    public void toastW(@StringRes int resId) {
        toastW(getResources().getString(resId));
    }

    public LoadingDialog getLoadingDialog() {
        // Recreates the dialog if clear() has nulled it, so a caller after onDestroy still gets an
        // instance.
        if(loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        return loadingDialog;
    }

    @NonNull
    public MsgDialog getMsgDialog() {
        if(msgDialog == null) {
            msgDialog = new MsgDialog(this);
        }
        return msgDialog;
    }


    /**
     * 触碰隐藏软键盘
     *
     * */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The activity only gets touches that no view consumed; when a view has focus, the event
        // ends here and returns the result of hideSoftInputFromWindow instead of going to super.
        if(getCurrentFocus()!=null){
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            //隐藏软键盘
            return inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

    public void finishActNormal(){
        fragBackTool.clear();
        finish();
    }

    public void finishActByUser(){
        fragBackTool.clear();
        // Notifies the SDK callback before finishing; finishActNormal skips this step.
        InterfaceImpl.getInstance().getSdkCallback().onBack(MTSCallBackEventType.SDK_CLOSED, CallbackDataCreateU.emptyData());
        finish();
    }

}
