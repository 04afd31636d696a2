/*
 * Shows one block of legal text, taken from a string resource id, with the same text set as its
 * accessibility description. Height comes from the wrapped line count at 27 per line, plus 64 for
 * padding.
 */
package app.camera;

import android.graphics.Canvas;
import android.graphics.Color;

import com.mm.camera.ProActivity;

public final class LegalSceneView extends CameraControlView {
    public final int level;

    public LegalSceneView(ProActivity activity, int level) {
        super(activity);
        this.level = level;
        setTag("settings.legal.scene");
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setContentDescription(getStringById(level));
    }

    /**
     * The text width is the view width minus 48 for the 24 inset on each side, and at least 1;
     * three lines give 3 × 27 + 64 = 145.
     */
    @Override public final float measureHeight(float width) { return measureLineCount(getStringById(level), dpToPx(Math.max(1f, width - 48f)), 16f) * 27 + 64; }
    /**
     * The text is drawn at a 24 dp inset with a 27 line height, in white at alpha 194.
     */
    @Override public final void onDraw(Canvas canvas) { super.onDraw(canvas); drawText(canvas, getStringById(level), dpToPx(24), dpToPx(24), getWidth() - dpToPx(48), 16f, Color.argb(194, 255, 255, 255), 27f); }
}
