/*
 * Screen callbacks for real-name verification: a verified user, a failure that asks for a fresh
 * login, and the result handed back to the game.
 */
package com.velvibex.micasdk.ui.realname;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvibex.micasdk.base.IBaseView;
import com.velvibex.micasdk.repository.bean.User;

public interface IRealNameView extends IBaseView {

    /**
     * @param user 通知用户已实名成功
     */
    void onRealNameSuccess(@NonNull User user);

    /**
     * 通知用户实名失败，需要重新尝试登录
     */
    void onRealNameFailNotifyToReLogin();

    /**
     * @param user 回调给游戏方
     */
    void callBackToGame(@Nullable User user);
}
