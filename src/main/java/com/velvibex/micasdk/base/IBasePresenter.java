/*
 * Presenter contract with a single load entry point.
 */
package com.velvibex.micasdk.base;

public interface IBasePresenter {
    void load();
}
