// The reflective hook of a device-id SDK (not served) that app.device.IdentifierHelper's default type
// reads: the system's identifier provider class, an instance of it and its OAID getter, each null
// where the system has none (as on the JVM host).
package dragging;

import android.content.Context;

import java.lang.reflect.Method;

public final class IdentifierReflection {
    public static Class<?> targetClass;
    public static Object instance;
    public static Method idMethod;

    static {
        try {
            targetClass = Class.forName("com.android.id.impl.IdProviderImpl");
            instance = targetClass.getDeclaredConstructor().newInstance();
            idMethod = targetClass.getMethod("getOAID", Context.class);
        } catch (Throwable absent) {
            // No provider on this system: the getter stays null and no identifier is read.
        }
    }

    private IdentifierReflection() {}
}
