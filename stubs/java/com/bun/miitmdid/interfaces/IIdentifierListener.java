package com.bun.miitmdid.interfaces;

/**
 * Stand-in for the MSA OAID SDK's listener (a device-id service, not served here).
 */
public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
