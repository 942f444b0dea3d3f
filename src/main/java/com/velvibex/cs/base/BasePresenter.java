/*
 * Holds the view between attachView and detachView. getView and getActivity return null outside
 * that span, and getActivity also returns null when the view is not an Activity. Subclasses start
 * their work in load.
 */
package com.velvibex.cs.base;

import android.app.Activity;

/**
 * Presenter of one cs page. The view is the page's Activity, attached while it lives.
 */
public abstract class BasePresenter<V> {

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

    public Activity getActivity() {
        return view instanceof Activity ? (Activity) view : null;
    }

    public abstract void load();
}
