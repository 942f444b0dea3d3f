/*
 * Plays the game side for Robolectric tests. The constructor builds and sets up GameMainActivity.
 * init calls MicaSDK.init with a full parameter map and records each callback in events and data
 * in arrival order. The SDK's results reach the main looper, so tests must call waitFor or settle
 * to idle it; startNext then builds whatever activity the SDK started. The stub server is one
 * static instance shared by every run in the JVM.
 */
package com.pelnera.neuralcloud.cn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.ArrayMap;

import com.velvibex.baselib.sdk.constant.MTSCallBackEventType;
import com.velvibex.baselib.sdk.constant.MTSCallbackField;
import com.velvibex.baselib.sdk.constant.MTSInitParamKey;
import com.velvibex.micasdk.sdk.MicaSDK;

import org.robolectric.Robolectric;

import stubserver.SdkServer;

import java.util.ArrayList;
import java.util.List;

/**
 * Does the game's (Unity script's) part for the tests and the start example: starts
 * GameMainActivity, inits MicaSDK against a server and records every MTSCallback event.
 */
public class GameRun {

    public final GameMainActivity game;
    /**
     * events and data grow in step, so index i of one matches index i of the other.
     */
    public final List<MTSCallBackEventType> events = new ArrayList<>();
    public final List<ArrayMap<MTSCallbackField, String>> data = new ArrayList<>();

    private static SdkServer server;

    /** The server replacement, started once on a free loopback port. */
    public static synchronized SdkServer server() {
        if (server == null) {
            try {
                // Port 0 lets the system pick a free port. A start failure becomes an unchecked
                // exception, so callers need no throws clause.
                server = SdkServer.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    public GameRun() {
        game = Robolectric.buildActivity(GameMainActivity.class).setup().get();
    }

    public static ArrayMap<MTSInitParamKey, String> initParams(String baseUrl) {
        ArrayMap<MTSInitParamKey, String> params = new ArrayMap<>();
        params.put(MTSInitParamKey.GAME_NAME, "neuralcloud");
        params.put(MTSInitParamKey.GAME_CHANNEL_ID, "1");
        // Every service shares the one base with its own path appended directly, so baseUrl must
        // end with a slash for the paths to form correctly.
        params.put(MTSInitParamKey.SDK_ACCOUNT_BASE_URL, baseUrl + "account/");
        params.put(MTSInitParamKey.SDK_OTHER_BASE_URL, baseUrl + "other/");
        params.put(MTSInitParamKey.SDK_PAY_BASE_URL, baseUrl + "pay/");
        params.put(MTSInitParamKey.SDK_CONFIG_BASE_URL, baseUrl + "config/");
        params.put(MTSInitParamKey.SDK_COLLECT_RES_CONST_BASE_URL, baseUrl + "res/");
        params.put(MTSInitParamKey.SDK_ANTI_BASE_URL, baseUrl + "anti/");
        params.put(MTSInitParamKey.SDK_STATS_BASE_URL, baseUrl + "stats/");
        params.put(MTSInitParamKey.SDK_CS_BASE_URL, baseUrl + "cs/");
        return params;
    }

    /** MicaSDK.init as the game calls it; waits for INIT_SUCCESS or INIT_FAIL. */
    public MTSCallBackEventType init(String baseUrl) {
        MicaSDK.getInstance().init(game, initParams(baseUrl), (type, fields) -> {
            System.out.println("MTSCallback " + type + " " + fields);
            events.add(type);
            data.add(fields);
        });
        return waitFor(MTSCallBackEventType.INIT_SUCCESS, MTSCallBackEventType.INIT_FAIL);
    }

    /** Runs the main looper (and so the server's answers) until one of the events arrives. */
    public MTSCallBackEventType waitFor(MTSCallBackEventType... types) {
        // Only events after this call count, so an INIT_SUCCESS left over from an earlier init
        // does not satisfy a new wait.
        int seen = events.size();
        // Gives up after 10 seconds and returns null, which callers see as neither event having
        // arrived.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = seen; i < events.size(); i++) {
                for (MTSCallBackEventType type : types) {
                    if (events.get(i) == type) return type;
                }
            }
            // The short sleep lets the server thread answer between looper passes.
            pause(20);
        }
        return null;
    }

    /** Runs the main looper for a while. */
    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The do-while idles at least once, so settle(0) still runs pending main-thread work.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            pause(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Starts the activity the SDK asked for from the given one, as Android would. */
    public static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Returns null when nothing was started or a different activity was, for example when
        // FoundationActivity is asked for but the SDK opened RobotActivity.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) return null;
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared, so callers can
            // still see it.
            Thread.currentThread().interrupt();
        }
    }
}
