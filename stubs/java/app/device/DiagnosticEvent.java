// Material's MaterialShapeDrawable (com.google.android.material.shape, served) under the name that the app's
// shape drawable state (app.device.ShapeConstantState) creates: a thin class handing on to it. The state's
// shape, fill and stroke tints, tint mode, alpha, paint style and padding are applied to the served drawable,
// which draws the shape; drawShape is the whole drawing, which the app's cutout drawable (app.input.ClipDrawable2)
// clips.
package app.device;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import java.lang.reflect.Method;

public class DiagnosticEvent extends MaterialShapeDrawable {

    /** Set on a drawable that its state's newDrawable made. */
    public boolean fromConstantState;
    /** Set by the state's newDrawable: the new drawable's state-dependent paints are still to be updated. */
    public boolean needsStateUpdate;

    public DiagnosticEvent(ShapeConstantState state) {
        super(state.shape != null ? state.shape.model : new ShapeAppearanceModel());
        setFillColor(state.fillTint);
        setStrokeColor(state.strokeTint);
        if (state.tintMode != null) {
            setTintMode(state.tintMode);
        }
        setAlpha(state.alpha);
        setPaintStyle(state.paintStyle);
        Rect padding = state.padding;
        if (padding != null) {
            setPadding(padding.left, padding.top, padding.right, padding.bottom);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        drawShape(canvas);
    }

    /** Draws the shape: its fill, stroke and shadow, as the served drawable does. */
    public void drawShape(Canvas canvas) {
        super.draw(canvas);
    }

    /** How far the stroke reaches inside the shape's edge: half the stroke width, 0 without a stroke. */
    public float getOffset() {
        try {
            Method inset = MaterialShapeDrawable.class.getDeclaredMethod("getStrokeInsetLength");
            inset.setAccessible(true);
            return (Float) inset.invoke(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("MaterialShapeDrawable.getStrokeInsetLength", e);
        }
    }
}
