/*
 * Runs the full start by hand rather than checking it, and asserts nothing. It inits against the
 * server named by the mts.server property, or the default, then calls login. It lets the main
 * looper run for two seconds and prints which SDK page, if any, the login opened.
 */
package com.pelnera.neuralcloud.cn;

import com.velvibex.micasdk.sdk.MicaSDK;
import com.velvibex.micasdk.ui.FoundationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the game under Robolectric against a running server replacement
 * (-Dmts.server=http://127.0.0.1:8080/). Inits MicaSDK, then login(); GameRun prints every event.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStartExample {

    @Test
    public void start() {
        GameRun run = new GameRun();
        run.init(System.getProperty("mts.server", "http://127.0.0.1:8080/"));
        MicaSDK.getInstance().login();
        run.settle(2000);
        FoundationActivity page = GameRun.startNext(run.game, FoundationActivity.class);
        System.out.println("SDK page: " + (page == null ? "none" : page.fragBackTool.getCurrentShowFragment()));
    }
}
