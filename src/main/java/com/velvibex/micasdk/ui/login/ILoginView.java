/*
 * Callbacks the login presenter uses to report a successful login with its user, or a final result
 * for the game where null means failure.
 */
package com.velvibex.micasdk.ui.login;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvibex.micasdk.base.IBaseView;
import com.velvibex.micasdk.repository.bean.User;

public interface ILoginView extends IBaseView
{
    void onLoginSuccess(@NonNull User nowUser);
    
    void callBackToGame(@Nullable User user);
}
