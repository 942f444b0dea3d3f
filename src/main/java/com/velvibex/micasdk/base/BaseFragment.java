/*
 * Base fragment that inflates layoutRId() without attaching it to the container, records its host
 * BaseActivity and runs subclass hooks in a fixed order: the four-argument onCreateView during
 * view creation, then initViews, setViewsEvent and loadData once the activity is created. Toasts
 * are forwarded to the host activity, and the host's dialogs are dismissed when the view is
 * destroyed.
 */
package com.velvibex.micasdk.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.trello.rxlifecycle3.components.support.RxFragment;

public abstract class BaseFragment extends RxFragment implements IBaseView {

    protected View rootView;
    protected BaseActivity activity;
    protected BaseFragment fragment;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(layoutRId(), container, false);
        fragment = this;
        // A host that is not a BaseActivity only gets a printed stack trace; activity stays null
        // and inflation goes on, so the toast methods need a BaseActivity host.
        if(getActivity() instanceof BaseActivity) {
            activity =  (BaseActivity) getActivity();
        } else {
            try {
                throw new Exception("BaseFragment 需和 BaseActivity配合使用！");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // This subclass hook runs after rootView, fragment and activity are set, so it can use
        // them.
        onCreateView(inflater, container, savedInstanceState, rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are set up before their listeners are attached and before data loads, so loadData
        // fills views that are already prepared.
        initViews();
        setViewsEvent();
        loadData();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // getMsgDialog and getLoadingDialog rebuild a dialog that the activity released, so these
        // checks always pass the null test and then depend on isShowing.
        if(activity != null && activity.getMsgDialog()!=null && activity.getMsgDialog().isShowing()) {
            activity.getMsgDialog().dismiss();
        }
        if(activity != null && activity.getLoadingDialog()!=null && activity.getLoadingDialog().isShowing()) {
            activity.getLoadingDialog().dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    protected abstract int layoutRId();

    @Override
    public void toastI(String text) {
        // Forwarded to the host activity, which shows the toast.
        activity.toastI(text);
    }


    @Override
    public void toastW(String text) {
        activity.toastW(text);
    }

    @Override
    public void toastE(String text) {
        activity.toastE(text);
    }

    @Override
    public void toastI(@StringRes int resId) {
        // The string resource is resolved through the fragment and then sent through the text
        // overload.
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

    /**
     * 初始化其他重写方法
     */
    protected abstract void onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState, View rootView);
    /**
     * 初始化组建等
     */
    protected abstract void initViews();
    protected abstract void setViewsEvent();

    /**
     * 加载数据
     */
    protected abstract void loadData();
}
