/*
 * Constant state for ClipDrawable2 that adds the rectangle to exclude from drawing. newDrawable
 * builds the drawable, attaches this state itself (the drawable's constructor leaves its state
 * field unset) and then invalidates it.
 */
package app.input;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import app.device.ShapeConstantState;
import app.device.ShapeAppearance;

public final class ClipDrawableState extends ShapeConstantState {

    public final RectF bounds;

    public ClipDrawableState(ShapeAppearance shapeModelWrapper, RectF rectF) {
        super(shapeModelWrapper);
        this.bounds = rectF;
    }

    public ClipDrawableState(ClipDrawableState clipDrawableState) {
        super(clipDrawableState);
        this.bounds = clipDrawableState.bounds;
    }

    @Override
    public final Drawable newDrawable() {
        ClipDrawable2 clipDrawable = new ClipDrawable2(this);
        clipDrawable.state = this;
        clipDrawable.invalidateSelf();
        return clipDrawable;
    }
}
