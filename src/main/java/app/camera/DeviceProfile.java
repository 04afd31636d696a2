/*
 * Holds the device's make, model, SDK level and per-app memory class in MB. load reads these from
 * Build and the ActivityManager.
 */
package app.camera;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

/** What the camera screen needs to know about the device: make, model, SDK and memory class. */
public final class DeviceProfile {
    public final String manufacturer;
    public final String model;
    public final int sdk;
    public final int memoryClassMb;

    public DeviceProfile(String manufacturer, String model, int sdk, int memoryClassMb) {
        this.manufacturer = manufacturer;
        this.model = model;
        this.sdk = sdk;
        this.memoryClassMb = memoryClassMb;
    }

    public static DeviceProfile load(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // When no ActivityManager is available the memory class becomes 0 instead of failing, so 0
        // stands for an unknown value.
        int memory = manager == null ? 0 : manager.getMemoryClass();
        return new DeviceProfile(Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT, memory);
    }
}
