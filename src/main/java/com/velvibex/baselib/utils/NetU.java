/*
 * Answers questions about the network and the device: connectivity, a per-install random id cached
 * in memory and in SharedPreferences, the Wi-Fi MAC, the Android id and a local IPv4 address. The
 * lookups return an empty string rather than null, and the MAC and IP lookups log and swallow
 * their exceptions.
 */
package com.velvibex.baselib.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.UUID;

/**
 * Network state and device ids. The ids are best-effort: "" when not to be had.
 */
public class NetU {

    private static final String SP_FILE_UUID = "file_mts_uuid_save";
    private static final String SP_KEY_UUID = "app_uuid";

    // the id once read or made, also for callers without a context
    private static String appUUID;

    private NetU() {
    }

    /**
     * true when a network is connected; false for a null context.
     */
    public static boolean isNetOK(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // getActiveNetworkInfo is null when there is no default network; isConnected means
        // connections can be made now, not merely that one is being set up.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * A random id made once and kept in SharedPreferences, so it stays the same for this install.
     * Without a context: the id already known in this process, else "".
     */
    public static synchronized String getAppUUID(Context context) {
        // Synchronized so two first calls cannot make two different ids; after the first success
        // the cached value is returned even for a null context.
        if (appUUID != null) {
            return appUUID;
        }
        // Returning "" here leaves appUUID null, so a later call with a context still loads or
        // makes the id.
        if (context == null) {
            return "";
        }
        // The application context gives the same prefs file whichever context was passed.
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(SP_FILE_UUID, Context.MODE_PRIVATE);
        String saved = sp.getString(SP_KEY_UUID, null);
        if (StringU.isNullOrEmpty(saved)) {
            saved = UUID.randomUUID().toString();
            // apply writes in the background; the value is cached below at once, so this process
            // never makes a second id.
            sp.edit().putString(SP_KEY_UUID, saved).apply();
        }
        appUUID = saved;
        return appUUID;
    }

    /**
     * The Wi-Fi MAC address (wlan0), else the one WifiManager reports, else "".
     */
    @SuppressLint("HardwareIds")
    public static String getMAC(Context context) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only the wlan0 interface is read; when it has no hardware address the loop stops
                // and the WifiManager value is tried.
                if (!"wlan0".equalsIgnoreCase(ni.getName())) {
                    continue;
                }
                byte[] mac = ni.getHardwareAddress();
                if (mac == null || mac.length == 0) {
                    break;
                }
                StringBuilder sb = new StringBuilder();
                // Each byte becomes two lower-case hex digits joined by ':', e.g. {0x0A, 0xFF}
                // gives "0a:ff".
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    sb.append(String.format("%02x", b & 0xFF));
                }
                return sb.toString();
            }
            if (context != null) {
                WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wm == null ? null : wm.getConnectionInfo();
                // Any non-null string WifiManager gives is returned as it is, in its own format.
                String mac = wifiInfo == null ? null : wifiInfo.getMacAddress();
                if (mac != null) {
                    return mac;
                }
            }
        } catch (Exception e) {
            // Failures are logged only while LogU is on, then fall through to "".
            LogU.e("getMAC fail: " + e);
        }
        return "";
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Settings can give null; callers always get a String.
        return id == null ? "" : id;
    }

    /**
     * The first IPv4 address of an interface that is up and not loopback, else "".
     */
    public static String getIPAddress(Context context) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Skips down and loopback interfaces; the first IPv4 match in enumeration order
                // wins, so with several interfaces up the result depends on that order.
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            LogU.e("getIPAddress fail: " + e);
        }
        return "";
    }
}
