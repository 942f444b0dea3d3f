/*
 * Singleton that hands out fixed default poll configs and writes replacement ones to a private
 * SharedPreferences file, one comma-joined string per key. Each default getter returns a new
 * array, so callers may change it freely. Saving goes through the application context and apply(),
 * so the write is asynchronous and holds no Activity.
 */
package com.velvibex.cs.repository.sharedpf;

import android.content.Context;

import java.util.Arrays;

/**
 * Poll configs of the cs library. Each array: [period_default ms, period_up ms, period_up_up ms,
 * up_limit, up_up_limit].
 */
public class SharedPfCS {

    private static final String FILE_NAME = "file_mts_cs_save";
    private static final String KEY_POLL_PROBLEM_CONFIGS = "poll_problem_configs";
    private static final String KEY_POLL_MSG_LIST_CONFIGS = "poll_msg_list_configs";

    private SharedPfCS() {
    }

    private static class Singleton {
        private static final SharedPfCS INSTANCE = new SharedPfCS();
    }

    public static SharedPfCS getInstance() {
        return Singleton.INSTANCE;
    }

    public long[] getDefaultPollProblemConfigs() {
        return new long[]{10000L, 30000L, 60000L, 6L, 12L};
    }

    public long[] getDefaultPollMsgListConfigs() {
        return new long[]{5000L, 15000L, 30000L, 6L, 12L};
    }

    public void setPollProblemConfigs(Context context, long[] configs) {
        save(context, KEY_POLL_PROBLEM_CONFIGS, configs);
    }

    public void setPollMsgListConfigs(Context context, long[] configs) {
        save(context, KEY_POLL_MSG_LIST_CONFIGS, configs);
    }

    // stored as "a,b,c,d,e"
    private void save(Context context, String key, long[] configs) {
        // Arrays.toString gives "[10000, 30000]"; the regex strips the brackets and spaces,
        // leaving "10000,30000". A null array is stored as "null".
        String value = Arrays.toString(configs).replaceAll("[\\[\\] ]", "");
        context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
                .edit().putString(key, value).apply();
    }
}
