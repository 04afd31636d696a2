// Stand-in for the device-identifier (OAID) SDK's entry point: the SDK and the phone maker's
// identifier service behind it are not available here, so every device answers "not supported".
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

public final class MdidSdkHelper {
    private MdidSdkHelper() {
    }

    /** Reports at once that this device has no identifier service; returns a non-zero status. */
    public static int InitSdk(Context context, boolean logging, IIdentifierListener listener) {
        if (listener != null) {
            listener.OnSupport(false, null);
        }
        return -1;
    }
}
