/*
 * Receives a heartbeat outcome: onKickOut for positive codes, onPass otherwise.
 */
package com.velvibex.micasdk.sdk.antiAddiction;

public interface OnAntiAddictionHeartCallback {
    void onKickOut(int code, String msg);
    void onPass();
}
