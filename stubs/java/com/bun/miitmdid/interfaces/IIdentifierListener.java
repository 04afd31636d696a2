// Stand-in for the device-identifier (OAID) SDK's callback interface: the SDK is not served by any
// registry. Only the member the app implements (DeliveryPublisher) is declared.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void OnSupport(boolean supported, IdSupplier supplier);
}
