// Stand-in for the device-identifier (OAID) SDK's identifier supplier: the SDK is not served by
// any registry. Only the members the app calls are declared.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    boolean isSupported();

    String getOAID();
}
