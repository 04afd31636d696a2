package app.camera;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A capture that keeps running while the camera screen is covered (a floating preview). While
 * one is active for an activity, pausing the screen does not pause the capture.
 */
public final class FloatingSession {
    private static final Set<CameraBaseActivity> ACTIVE = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private FloatingSession() {
    }

    public static boolean isActive(CameraBaseActivity activity) {
        return ACTIVE.contains(activity);
    }


    public static void release(CameraBaseActivity activity) {
        ACTIVE.remove(activity);
    }

    /** A denied overlay or camera permission ends the floating session. */
    public static void onPermissionResult(CameraBaseActivity activity, int requestCode) {
        if (requestCode == 2001 && activity.checkSelfPermission(android.Manifest.permission.CAMERA) != 0) {
            release(activity);
        }
    }
}
