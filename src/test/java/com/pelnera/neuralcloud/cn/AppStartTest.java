/*
 * Boots the game activity under Robolectric, inits the SDK against the shared stub server, and
 * checks the exit flow that the back key opens. Cancelling keeps the game running. Confirming
 * sends EXIT_GAME as the last callback event and finishes the activity.
 */
package com.pelnera.neuralcloud.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.velvibex.baselib.sdk.constant.MTSCallBackEventType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void gameStartsAndBackAsksBeforeLeaving() {
        GameRun run = new GameRun();
        assertTrue(run.game.getApplication() instanceof GameApplication);
        assertEquals(MTSCallBackEventType.INIT_SUCCESS, run.init(GameRun.server().baseUrl()));

        // Back goes to the SDK's exit flow: cancel keeps the game, confirm leaves it
        run.game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // settle(0) still idles the main looper once, so the work the click posted runs before the
        // check.
        run.settle(0);
        assertFalse(run.game.isFinishing());

        // The second attempt goes through onBackPressed, so both the key event and the back call
        // reach the same dialog.
        run.game.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.settle(0);
        assertEquals(MTSCallBackEventType.EXIT_GAME, run.events.get(run.events.size() - 1));
        assertTrue(run.game.isFinishing());
        // the status-bar helper reads the framework's dimension
        assertTrue(run.game.GetStatusHeight() > 0);
    }
}
