/*
 * Runs the anti-addiction heartbeat on a java.util.Timer. start checks a chain of preconditions,
 * cancels any running timer and schedules a task on the timer thread. That task calls
 * AntiAddictionHeartReportClient.report at once and then every minute. A kick-out reply cancels
 * the timer before it reaches the caller's callback, while passes are forwarded on every tick. The
 * activity is held only weakly, and isStart reports whether mTimer and mTimerTask are both
 * non-null.
 */
package com.velvibex.micasdk.sdk.antiAddiction;

import android.app.Activity;

import com.velvibex.baselib.sdk.constant.MTSInitParamKey;
import com.velvibex.baselib.utils.ActivityU;
import com.velvibex.baselib.utils.LogU;
import com.velvibex.baselib.utils.StringU;
import com.velvibex.micasdk.repository.bean.User;
import com.velvibex.micasdk.repository.sharedpf.ConfigsHelper;
import com.velvibex.micasdk.repository.sharedpf.UserHelper;
import com.velvibex.micasdk.sdk.InterfaceImpl;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class AntiAddictionHeartReportPoll {

    /**
     * 60000 ms between ticks, matching the interval value of 60 that each tick passes to the
     * client.
     */
    public static final long PERIOD = 60000;//1min
    private static final long DELAY = 0;
    private Timer mTimer;
    private TimerTask mTimerTask;
    private WeakReference<Activity> wrAct;

    private AntiAddictionHeartReportPoll() {
    }

    private static class SingleHolder {
        private static final AntiAddictionHeartReportPoll INSTANCE = new AntiAddictionHeartReportPoll();
    }

    public static AntiAddictionHeartReportPoll getInstance() {
        return AntiAddictionHeartReportPoll.SingleHolder.INSTANCE;
    }

    /**
     * Returns with only a debug log unless the activity is valid, ConfigsHelper requires
     * anti-addiction, a base URL is set, a user is stored and the login flag is on.
     */
    public void start(Activity activity, OnAntiAddictionHeartCallback onAntiAddictionHeartCallback) {
        if (!ActivityU.isActivityValid(activity)) {
            LogU.d("start isActivityValid false");
            return;
        }
        if (!ConfigsHelper.getInstance().isMustAntiAddiction()) {
            LogU.d("start isMustAntiAddiction false");
            return;
        }
        String url = InterfaceImpl.getInstance().getInitParams().get(MTSInitParamKey.SDK_ANTI_BASE_URL);
        if (StringU.isNullOrEmpty(url)) {
            LogU.d("SDK_ANTI_BASE_URL isNullOrEmpty  false");
            return;
        }
        User user = UserHelper.getInstance().getUser(activity);
        if (user == null) {
            LogU.d("user is null  false");
            return;
        }
        boolean isOnLoginState = UserHelper.getInstance().getIsOnLoginState();
        if (!isOnLoginState) {
            LogU.d("IsOnLoginState is false");
            return;
        }
        // An account user marked adult with no pi is skipped; guests and non-adult account users
        // continue even without a pi.
        if (!user.isGuest() && user.isAdult() && StringU.isNullOrEmpty(user.getPi())) {
            LogU.d("不是游客（账号登录的用户） ；且已成年，但是没有pi，不执行");
            return;
        }
        wrAct = new WeakReference<>(activity);
        LogU.d("AntiAddictionHeartReportPoll release mTimer pre start");
        // Cancels the previous timer first, so repeated start calls never leave two heartbeats
        // running.
        release();
        LogU.d("AntiAddictionHeartReportPoll start mTimer");
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // An invalid activity skips this tick but keeps the timer alive.
                if (ActivityU.isActivityValid(wrAct)) {
                    AntiAddictionHeartReportClient.report(wrAct.get(), 60, new OnAntiAddictionHeartCallback() {
                        @Override
                        public void onKickOut(int code, String message) {
                            if (mTimer != null) {
                                mTimer.cancel();
                            }
                            if (mTimerTask != null) {
                                mTimerTask.cancel();
                            }
                            // Clearing the fields makes isStart false, so a later start can begin
                            // again.
                            mTimer = null;
                            mTimerTask = null;
                            onAntiAddictionHeartCallback.onKickOut(code, message);
                        }

                        @Override
                        public void onPass() {
                            onAntiAddictionHeartCallback.onPass();
                        }
                    });
                }
            }
        };
        mTimer.schedule(mTimerTask, DELAY, PERIOD);
    }

    public void stop(Activity activity) {
        // With an invalid activity, stop does nothing and the timer keeps running.
        if (!ActivityU.isActivityValid(activity)) {
            return;
        }
        LogU.d("AntiAddictionHeartReportPoll stop");
        release();
    }

    public boolean isStart() {
        return mTimerTask != null && mTimer != null;
    }

    private void release() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        mTimer = null;
        mTimerTask = null;
    }
}
