/*
 * Callbacks through which a password-reset screen receives request results.
 */
package com.velvibex.micasdk.ui.resetpw;

import com.velvibex.micasdk.base.IBaseView;

public interface IResetPwView extends IBaseView {

    void resetGetVerify();

    void onChangePwSuccess();

    void onChangePwFail();

}
