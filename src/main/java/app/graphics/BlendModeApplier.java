package app.graphics;

import android.graphics.BlendMode;
import android.graphics.Paint;

/** Sets a paint's blend mode (API 29 and later); the design renderer picks one per layer. */
public final class BlendModeApplier {
    private BlendModeApplier() {}

    public static void applyMultiply(Paint paint) {
        paint.setBlendMode(BlendMode.MULTIPLY);
    }

    public static void applyScreen(Paint paint) {
        paint.setBlendMode(BlendMode.SCREEN);
    }

    public static void applyOverlay(Paint paint) {
        paint.setBlendMode(BlendMode.OVERLAY);
    }

    public static void applySoftLight(Paint paint) {
        paint.setBlendMode(BlendMode.SOFT_LIGHT);
    }

    public static void applySrcOver(Paint paint) {
        paint.setBlendMode(BlendMode.SRC_OVER);
    }
}
