package app.window;

import android.view.Window;
import android.view.WindowManager;

/**
 * Window calls of the full-screen camera layout that need API level 29 or higher
 * (CameraPhotoUtils.setContentViewFullscreen gates them on SDK_INT).
 */
public final class BlendModeApplier {

    private BlendModeApplier() {
    }

    /** Lets the content draw into the short-edge display cutout. */
    public static void applyCutoutMode(Window window) {
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(attributes);
    }

    /** Lets the window extend under the status and navigation bars. */
    public static void applyLayoutNoLimits(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }
}
