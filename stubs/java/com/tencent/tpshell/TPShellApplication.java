package com.tencent.tpshell;

import android.app.Application;

/**
 * Stand-in for the Tencent app shell (a protector application with no public API): a plain
 * Application.
 */
public class TPShellApplication extends Application {
}
