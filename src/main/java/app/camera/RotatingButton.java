package app.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.Button;

/**
 * A {@link Button} that draws its content rotated around its centre.
 *
 * <p>A non-finite rotation resets to 0°, and changes smaller than 0.0001° are
 * ignored to avoid redundant invalidations.</p>
 */
public final class RotatingButton extends Button {

    public float rotation;
    public LabelDrawable controller;

    public RotatingButton(Context context) {
        super(context);
    }

    public final void setIconRotation(float rotation) {
        if (!Float.isFinite(rotation)) {
            rotation = 0f;
        }
        // Changes under 0.0001 degrees are skipped to avoid a redundant redraw.
        if (Math.abs(this.rotation - rotation) < 1.0E-4f) {
            return;
        }
        this.rotation = rotation;
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // restoreToCount returns the canvas to its saved state even if super.onDraw leaves extra
        // saves. The rotation is in degrees around the view centre.
        int saved = canvas.save();
        canvas.rotate(this.rotation, (float) getWidth() / 2.0f, (float) getHeight() / 2.0f);
        super.onDraw(canvas);
        canvas.restoreToCount(saved);
    }
}
