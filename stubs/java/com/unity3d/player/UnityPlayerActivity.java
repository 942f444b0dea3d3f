package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player activity (the engine is not rebuilt here): a plain Activity, so that
 * the game's activity starts and forwards its lifecycle to the SDK.
 */
public class UnityPlayerActivity extends Activity {
}
