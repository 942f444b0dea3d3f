/*
 * Binds several presenters from initPresenter to this fragment. Each non-null entry is attached
 * while the view is being created and detached in onDestroy, and then the list is emptied.
 */
package com.velvibex.micasdk.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public abstract class BaseMultiplePFragment extends BaseFragment {

    private List<BasePresenter> pList;

    public void registerPresenter(){
        pList = initPresenter();
        if (pList != null && pList.size() > 0){
            for (int i = 0; i < pList.size(); i++){
                if (pList.get(i) != null){
                    pList.get(i).attachView(this);
                }
            }
        }
    }

    public void unRegisterPresenter(){
        if (pList != null && pList.size() > 0){
            for (int i = 0; i < pList.size(); i++){
                if (pList.get(i) != null){
                    pList.get(i).detachView();
                }
            }
            // The list returned by initPresenter must support clear(); a null or empty list skips
            // this step.
            pList.clear();
        }
    }

    @Override
    protected void onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState, View rootView) {
        // Registration sits in the view-creation hook, so it runs again each time the fragment's
        // view is created.
        registerPresenter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unRegisterPresenter();
    }

    public abstract List<BasePresenter> initPresenter();

}
