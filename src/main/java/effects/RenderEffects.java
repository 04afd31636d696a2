package effects;

import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.view.View;

/**
 * Render effects for views (API 31 and up).
 */
public final class RenderEffects {
    private RenderEffects() {
    }

    /** A Gaussian blur with the given radii in pixels; edges clamp. */
    public static RenderEffect blur(float radiusX, float radiusY) {
        return RenderEffect.createBlurEffect(radiusX, radiusY, Shader.TileMode.CLAMP);
    }

    /** Removes any render effect from the view. */
    public static void clear(View view) {
        view.setRenderEffect(null);
    }
}
