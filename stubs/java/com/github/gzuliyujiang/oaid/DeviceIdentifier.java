// Stand-in for the Android-OAID library's entry point (not served by any registry reached here).
// The phone makers' identifier services behind it are not available, so no OAID is ever found.
package com.github.gzuliyujiang.oaid;

import android.app.Application;
import android.content.Context;

public final class DeviceIdentifier {
    private DeviceIdentifier() {
    }

    /** Nothing to register with: there is no identifier service on this device. */
    public static void register(Application application) {
    }

    /** Returns the OAID, or an empty string when the device has none (always, here). */
    public static String getOAID(Context context) {
        return "";
    }
}
