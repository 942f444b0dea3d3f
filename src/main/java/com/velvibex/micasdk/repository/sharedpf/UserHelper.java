/*
 * Keeps the current user and token in atomic in-memory references in front of SharedPfUser, so
 * storage is read only while the cache is empty. It also holds a login-state flag that is never
 * persisted. Writes update memory first and storage second; the account-list calls pass straight
 * through without caching.
 */
package com.velvibex.micasdk.repository.sharedpf;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvibex.micasdk.repository.bean.User;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class UserHelper {

    private AtomicBoolean isOnLoginState = new AtomicBoolean(false);
    private AtomicReference<User> userMemory = new AtomicReference<>();
    private AtomicReference<String> tokenMemory = new AtomicReference<>();

    private static class Singleton {
        private static final UserHelper INSTANCE = new UserHelper();
    }

    public static UserHelper getInstance() {
        return Singleton.INSTANCE;
    }

    public void saveUser(Context context, @NonNull User user) {
        userMemory.set(user);
        tokenMemory.set(user.getToken());
        SharedPfUser.getInstance().saveUser(context, user);
    }

    @Nullable
    public User getUser(Context context) {
        if (userMemory.get() != null) {
            return userMemory.get();
        }
        // A null from storage is not cached, so each call reads storage again until a user is
        // saved.
        User user = SharedPfUser.getInstance().getUser(context);
        if (user != null) {
            userMemory.set(user);
        }
        return user;
    }

    @NonNull
    public String getToken(Context context) {
        if (tokenMemory.get() != null) {
            return tokenMemory.get();
        }
        String token = SharedPfUser.getInstance().getToken(context);
        // An empty token is cached as well, so storage is read at most once until saveUser or
        // clearUser replaces the value.
        tokenMemory.set(token);
        return token;
    }

    public void clearUser(Context context) {
        userMemory.set(null);
        // Set to an empty string rather than null, so getToken returns an empty string without
        // reading storage.
        tokenMemory.set("");
        SharedPfUser.getInstance().clearUser(context);
    }

    @NonNull
    public List<User> getUserList(Context context) {
        return SharedPfUser.getInstance().getUserList(context);
    }

    public void delItemInUserList(Context context, User delUser) {
        SharedPfUser.getInstance().delItemInUserList(context, delUser);
    }

    public void setIsOnLoginState(boolean isOnLoginState) {
        this.isOnLoginState.set(isOnLoginState);
    }

    public boolean getIsOnLoginState() {
        return this.isOnLoginState.get();
    }
}
