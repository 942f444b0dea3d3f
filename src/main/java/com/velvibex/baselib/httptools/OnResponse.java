/*
 * Defines the callback type HttpUrlConnectionU answers through, carrying a weak link to the
 * activity that made the request.
 */
package com.velvibex.baselib.httptools;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Callbacks of HttpUrlConnectionU, delivered on the main thread.
 */
public class OnResponse {

    private OnResponse() {
    }

    public abstract static class OnResponseString {

        // the page the request belongs to, held weakly so a pending request does not keep it
        protected WeakReference<Activity> wrActivity;

        /**
         * The reference may be cleared by the time a callback runs, so wrActivity.get() can return
         * null there; ActivityU.isActivityValid checks for both null and a dead activity.
         */
        public OnResponseString(Activity activity) {
            wrActivity = new WeakReference<>(activity);
        }

        /**
         * The body of a 2xx answer.
         */
        public abstract void onResponse(String response);

        /**
         * Any other HTTP code with the error body (or status message), or -1 with the exception's
         * message when no answer came.
         */
        public abstract void onFailure(int code, String msg);
    }
}
