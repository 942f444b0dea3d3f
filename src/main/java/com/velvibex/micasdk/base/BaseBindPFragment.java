/*
 * Binds one presenter from initPresenter to this fragment. The presenter is attached in onCreate
 * after super and detached in onDestroy after super; a null presenter is allowed and skipped.
 */
package com.velvibex.micasdk.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class BaseBindPFragment extends BaseFragment {
    private BasePresenter p;

    public void registerPresenter(){
        p = initPresenter();
        if (p != null){
            p.attachView(this);
        }
    }

    public void unRegisterPresenter(){
        if (p != null){
            p.detachView();
        }
    }

    /**
     * Left empty, because the presenter is registered in onCreate rather than while the view is
     * being created.
     */
    @Override
    protected void onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState, View rootView) {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerPresenter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unRegisterPresenter();
    }

    public abstract BasePresenter initPresenter();
}
