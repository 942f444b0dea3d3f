/*
 * Callbacks a guest-login presenter makes on its view; the two methods differ in whether the User
 * they carry may be null.
 */
package com.velvibex.micasdk.ui.guest;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvibex.micasdk.base.IBaseView;
import com.velvibex.micasdk.repository.bean.User;

/**
 * View side of the guest login: success, or the game told (null user = failure).
 */
public interface IGuestLoginView extends IBaseView {

    void onGuestLoginSuccess(@NonNull User user);

    void guestLoginCallbackGame(@Nullable User user);
}
