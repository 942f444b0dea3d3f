/*
 * Callbacks a registration view implements so its presenter can report code reset, registration
 * and guest-binding outcomes.
 */
package com.velvibex.micasdk.ui.register;

import androidx.annotation.NonNull;

import com.velvibex.micasdk.base.IBaseView;
import com.velvibex.micasdk.repository.bean.User;

public interface IRegisterView extends IBaseView {

    void resetGetVerify();

    void onRegisterSuccess();

    void onRegisterFail();

    void onGuestBindSuccess(@NonNull User user);

    void onGuestBindFail();
}
