package com.bun.miitmdid.interfaces;

/**
 * Stand-in for the MSA OAID SDK's id supplier (a device-id service, not served here).
 */
public interface IdSupplier {
    boolean isSupported();

    String getOAID();
}
