/*
 * Keeps the attached view and derives page objects from it. getFragment casts the view when it is
 * a BaseFragment. getActivity goes through that fragment's getActivity and returns the result only
 * if it is a BaseActivity. So a view that is not a BaseFragment, or a fragment not attached to an
 * activity, yields null from getActivity.
 */
package com.velvibex.micasdk.base;

import androidx.fragment.app.FragmentActivity;

/**
 * Presenter of one page. The view is the page's BaseFragment, attached while the fragment lives;
 * the fragment and its activity are read from it, so both are null once detached.
 */
public abstract class BasePresenter<V> implements IBasePresenter {

    private V view;

    public void attachView(V view) {
        this.view = view;
    }

    public void detachView() {
        view = null;
    }

    public V getView() {
        return view;
    }

    public BaseFragment getFragment() {
        return view instanceof BaseFragment ? (BaseFragment) view : null;
    }

    public BaseActivity getActivity() {
        BaseFragment fragment = getFragment();
        FragmentActivity activity = fragment == null ? null : fragment.getActivity();
        return activity instanceof BaseActivity ? (BaseActivity) activity : null;
    }
}
