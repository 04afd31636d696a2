/*
 * Draws a shape with a rectangular hole: when the state's bounds are non-empty, the shape is
 * painted everywhere except inside that rectangle. The constructor does not set the state field.
 * ClipDrawableState.newDrawable assigns it, and setRectBounds, drawShape and mutate all read it.
 */
package app.input;

import android.graphics.Canvas;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Build;

import app.compat.ui.ApiHelper;
import app.device.ShapeConstantState;
import app.device.DiagnosticEvent;

public final class ClipDrawable2 extends DiagnosticEvent {
    public ClipDrawableState state;

    public ClipDrawable2(ShapeConstantState shapeConstantState) {
        super(shapeConstantState);
    }

    public final void setRectBounds(float left, float top, float right, float bottom) {
        // Unchanged bounds return early, so no redundant invalidate is scheduled.
        if (left == this.state.bounds.left && top == this.state.bounds.top &&
                right == this.state.bounds.right && bottom == this.state.bounds.bottom) {
            return;
        }
        this.state.bounds.set(left, top, right, bottom);
        invalidateSelf();
    }

    @Override
    public final void drawShape(Canvas canvas) {
        // Empty bounds mean there is no hole, and the shape is drawn unclipped.
        if (state.bounds.isEmpty()) {
            super.drawShape(canvas);
            return;
        }

        // save/restore limits the clip to this shape, so later drawing on the same canvas is not
        // cut. API 26 and later use clipOutRect; older versions use clipRect with DIFFERENCE,
        // which cuts out the same region.
        canvas.save();

        if (Build.VERSION.SDK_INT >= 26) {
            ApiHelper.clipOutRect(canvas, state.bounds);
        } else {
            canvas.clipRect(state.bounds, Region.Op.DIFFERENCE);
        }

        super.drawShape(canvas);
        canvas.restore();
    }


    @Override
    public final Drawable mutate() {
        this.state = new ClipDrawableState(this.state);
        return this;
    }

    static {
        INITIAL_VALUE = 0;
    }

    public static final int INITIAL_VALUE;
}
