/*
 * Stores the current user, its token and a list of saved non-guest accounts as JSON strings in one
 * private SharedPreferences file, using Gson. saveUser writes the current user and token and
 * merges account users into the list. getUserList reads the list back with the newest login first,
 * and delItemInUserList drops one entry from it. Each method holds the lock of the single
 * instance, and the read-modify-write methods call getUserList inside that same lock, so a merge
 * and a delete cannot interleave.
 */
package com.velvibex.micasdk.repository.sharedpf;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velvibex.micasdk.repository.bean.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class SharedPfUser {
    private static final String KEY_USER = "key_user";
    private static final String KEY_USER_LIST = "key_user_arr";
    private static final String KEY_TOKEN = "key_token";
    private static final String FILE_NAME = "file_mts_users_save";
    public static final Gson gson = new Gson();

    private SharedPfUser() {
    }

    private static class Singleton {
        private static final SharedPfUser INSTANCE = new SharedPfUser();
    }

    /**
     * Package-private, so only code in this package can reach it; the holder class creates the
     * instance through class loading the first time this is called.
     */
    static SharedPfUser getInstance() {
        return SharedPfUser.Singleton.INSTANCE;
    }

    private SharedPreferences getSP(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    void saveUser(Context context, @NonNull User user) {
        synchronized (this) {
            // The current user and token go into one editor, so a single apply below commits them,
            // together with the list for account users.
            SharedPreferences.Editor editor = getSP(context).edit()
                    .putString(KEY_USER, gson.toJson(user))
                    .putString(KEY_TOKEN, user.getToken());

            // Guests never enter the account list; for them only the current user and token are
            // written.
            if (!user.isGuest()) {
                List<User> userList = getUserList(context);
                if (!userList.isEmpty()) {
                    boolean isSameUserInArr = false;
                    for (int i = 0; i < userList.size(); i++) {
                        User tempU = userList.get(i);
                        // An entry matches by phone number when it is a phone user, otherwise by
                        // email when it is an email user. The first match is replaced in place, so
                        // logging in again refreshes that entry instead of adding a second one.
                        // With no match, the user is appended.
                        if (tempU.isPhoneUser() && tempU.getPhoneNum().equals(user.getPhoneNum())) {
                            userList.set(i, user);
                            isSameUserInArr = true;
                            break;
                        }
                        if (tempU.isEmailUser() && tempU.getEmail().equals(user.getEmail())) {
                            userList.set(i, user);
                            isSameUserInArr = true;
                            break;
                        }
                    }
                    if (!isSameUserInArr) {
                        userList.add(user);
                    }
                } else {
                    userList = new ArrayList<>();
                    userList.add(user);
                }

                String userListStr = gson.toJson(userList);
                editor.putString(KEY_USER_LIST, userListStr).apply();
            } else {
                editor.apply();
            }
        }
    }

    @Nullable
    synchronized User getUser(Context context) {
        String userStr = getSP(context).getString(KEY_USER, null);
        if (userStr == null) {
            return null;
        }
        return gson.fromJson(userStr, User.class);
    }

    @NonNull
    synchronized String getToken(Context context) {
        String token = getSP(context).getString(KEY_TOKEN, "");
        if (token == null) {
            token = "";
        }
        return token;
    }

    synchronized void clearUser(Context context) {
        // Overwrites the token and user with empty strings instead of removing the keys; the
        // account list is kept.
        getSP(context).edit().putString(KEY_TOKEN, "").putString(KEY_USER, "").apply();
    }

    /**
     * 根据上次登录时间降序
     */
    @NonNull
    synchronized List<User> getUserList(Context context) {
        // A missing key yields an empty list. Every call builds a new list, so callers such as
        // saveUser may change it.
        String userListStr = getSP(context).getString(KEY_USER_LIST, null);
        if (userListStr == null) {
            return new ArrayList<>();
        }
        ArrayList<User> list = gson.fromJson(userListStr, new TypeToken<ArrayList<User>>() {
        }.getType());
        if (list != null && !list.isEmpty()) {
            Collections.sort(list, new Comparator<User>() {
                @Override
                public int compare(User u1, User u2) {
                    // The arguments are swapped to sort in descending order: last login times 100,
                    // 300, 200 come back as 300, 200, 100.
                    return Long.compare(u2.getLastLoginTime(), u1.getLastLoginTime());
                }
            });
        }
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }

    void delItemInUserList(Context context, User delUser) {
        synchronized (this) {
            List<User> userList = getUserList(context);
            // getUserList never returns null; an empty list returns here without writing anything.
            if (userList == null || userList.isEmpty()) {
                return;
            }
            for (Iterator<User> i = userList.iterator(); i.hasNext(); ) {
                User tempU = i.next();
                if (tempU.isPhoneUser() && tempU.getPhoneNum().equals(delUser.getPhoneNum())) {
                    i.remove();
                    break;
                }
                if (tempU.isEmailUser() && tempU.getEmail().equals(delUser.getEmail())) {
                    i.remove();
                    break;
                }
            }
            // The list is written back even when no entry matched, in the order that getUserList
            // sorted it.
            String userListStr = gson.toJson(userList);
            getSP(context).edit().putString(KEY_USER_LIST, userListStr).apply();
        }
    }
}
