/*
 * Static holder of the server base URL and user token, which start records before launching
 * RobotActivity and which ApiClient reads for every request. Each start overwrites the previous
 * values. One shared Gson instance serves all parsing in the library.
 */
package com.velvibex.cs.sdk;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.velvibex.cs.ui.robot.RobotActivity;

/**
 * Entry of the customer-service library: keeps the server's base URL and the user's token, and
 * opens the robot page.
 */
public class CSLib {

    public static final Gson GSON = new Gson();

    private static String baseUrl;
    private static String token;

    private CSLib() {
    }

    public static void start(Activity activity, String baseUrl, String token) {
        CSLib.baseUrl = baseUrl;
        CSLib.token = token;
        activity.startActivity(new Intent(activity, RobotActivity.class));
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static String getToken() {
        return token;
    }
}
