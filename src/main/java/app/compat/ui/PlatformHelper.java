/*
 * Thin static wrappers over camera session setup, precomputed-text parameters and display-cutout
 * window layout. The class keeps no state of its own.
 */
package app.compat.ui;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.params.SessionConfiguration;
import android.text.PrecomputedText;
import android.text.TextPaint;
import android.view.WindowManager;

import java.util.ArrayList;

import app.camera.HandlerExecutor;

public abstract class PlatformHelper {

    public static SessionConfiguration createSessionConfiguration(ArrayList arrayList, HandlerExecutor handlerExecutor, CameraCaptureSession.StateCallback stateCallback) {
        // Session type 0 is SessionConfiguration.SESSION_REGULAR. handlerExecutor runs
        // stateCallback.
        return new SessionConfiguration(0, arrayList, handlerExecutor, stateCallback);
    }

    public static PrecomputedText.Params.Builder createParamsBuilder(TextPaint textPaint) {
        return new PrecomputedText.Params.Builder(textPaint);
    }

    public static void buildParams(PrecomputedText.Params.Builder builder) {
        // The built Params object is not returned.
        builder.build();
    }

    public static void enableShortEdgeCutout(WindowManager.LayoutParams layoutParams) {
        // 1 is LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, which lets the window extend into a
        // cutout on the short edges.
        layoutParams.layoutInDisplayCutoutMode = 1;
    }
}
