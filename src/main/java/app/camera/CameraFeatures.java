/*
 * Keeps a per-camera "save negative" flag in a private SharedPreferences file, and reads or writes
 * it only for cameras whose profile exists and is not marked "unsupported". For any other camera
 * id, reads return false and writes do nothing, so a value stored under such an id has no effect.
 */
package app.camera;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.LinkedHashSet;

public final class CameraFeatures {

    static {
        LinkedHashSet<String> modelIds = new LinkedHashSet<>();
        CameraModel[] profiles = CameraMediaUtils.cameraProfiles;
        for (int i = 0; i < 38; i++) {
            CameraModel configuration = profiles[i];
            if (!"unsupported".equals(configuration.supportLevel)) {
                modelIds.add(configuration.id);
            }
        }
        Collections.unmodifiableSet(modelIds);
    }

    public final SharedPreferences prefs;

    public CameraFeatures(final LocalizedActivity c) {
        final Context ctx = c.getApplicationContext();
        // getApplicationContext can return null; in that case the activity itself opens the
        // preferences. Mode 0 is MODE_PRIVATE.
        final Context ctx2 = (ctx != null) ? ctx : c;
        this.prefs = ctx2.getSharedPreferences("mm-camera-negative-settings-v1", 0);
        // Every new instance deletes the stored flag for this one id, so that id reads false until
        // it is set again.
        this.prefs.edit().remove("saveNegative.mm_camera_m3d").apply();
    }

    public static boolean isSupportedFormat(final String cameraId) {
        final CameraModel cfg = CameraMediaUtils.findCameraProfile(cameraId);
        // A profile with a null supportLevel counts as supported, because equals is called on the
        // literal.
        return cfg != null && !"unsupported".equals(cfg.supportLevel);
    }

    public final boolean isSaveNegative(final String cameraId) {
        if (!isSupportedFormat(cameraId)) {
            return false;
        }
        // The key is the id with a prefix; for example, id "x" is stored as "saveNegative.x". A
        // missing key reads false.
        return this.prefs.getBoolean("saveNegative." + cameraId, false);
    }

    public final void setSaveNegative(final String cameraId, final boolean enabled) {
        if (!isSupportedFormat(cameraId)) {
            return;
        }
        this.prefs.edit().putBoolean("saveNegative." + cameraId, enabled).apply();
    }
}
