/*
 * A single static helper; the private constructor keeps the class from being instantiated.
 */
package app.camera;

import android.view.Surface;

/** Display rotation helpers. */
public final class OrientationMath {
    private OrientationMath() {
    }

    /** Surface.ROTATION_0..270 as degrees; anything else counts as 0. */
    public static int toDegrees(int rotation) {
        // For example, Surface.ROTATION_270 (constant 3) returns 270.
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }
}
