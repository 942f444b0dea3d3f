/*
 * Keeps a process-wide list of activities held only through weak references, reached through one
 * lazily built instance; activities are added one at a time and the whole list is dropped at once.
 */
package com.velvibex.baselib.base.app;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Weak references to the SDK's own activities, so none is kept alive by the cache.
 */
public class SDKActivityCache {

    private final List<WeakReference<Activity>> wrActivities = new ArrayList<>();

    private SDKActivityCache() {
    }

    private static class SingleHolder {
        private static final SDKActivityCache INSTANCE = new SDKActivityCache();
    }

    public static SDKActivityCache getInstance() {
        return SingleHolder.INSTANCE;
    }

    /**
     * Compares by identity, so adding the same activity twice keeps one entry; entries whose
     * activity was collected are not pruned here.
     */
    public void addActivity(Activity activity) {
        for (WeakReference<Activity> wr : wrActivities) {
            if (wr.get() == activity) {
                return;
            }
        }
        wrActivities.add(new WeakReference<>(activity));
    }

    public void clearWrActivities() {
        wrActivities.clear();
    }
}
