package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

/**
 * Stand-in for the MSA OAID SDK's helper (a device-id service, not served here): this device
 * offers no OAID, so the listener is told "not supported" at once.
 */
public class MdidSdkHelper {

    /**
     * Always returns 0 and never queries the device, unlike the MSA SDK, which asks the device for
     * its identifiers.
     */
    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        if (listener != null) {
            listener.OnSupport(false, null);
        }
        return 0;
    }
}
