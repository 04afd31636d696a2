/*
 * Holds the shareable drawing settings behind FocusRingDrawable, as the Drawable.ConstantState
 * Android uses to create drawables that share one state. Numeric settings start at
 * Integer.MIN_VALUE or Float.NaN, and several come as an integer paired with a float fraction. The
 * copy constructor duplicates another state, giving the copy its own Rect, its own state array and
 * a rebuilt ShapeAppearanceModel while sharing the delegate state. Both newDrawable methods hand
 * this object to a new FocusRingDrawable, and getChangingConfigurations merges the delegate's
 * flags with changingFlags.
 */
package app.focusring;

import com.google.android.material.shape.ShapeAppearanceModel;

import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.google.android.material.focus.FocusRingDrawable;

import java.util.Arrays;

public final class FocusRingState extends Drawable.ConstantState {
    /**
     * Integer.MIN_VALUE here and in the other int settings, and NaN in the float ones, are the
     * starting values; a copy carries them over unchanged.
     */
    public int outlineOffset = Integer.MIN_VALUE;
    public int changingFlags = 0;
    public boolean ringEnabled = false;
    public int insetLeft = Integer.MIN_VALUE;
    public boolean innerRingEnabled = false;
    public int insetTop = Integer.MIN_VALUE;
    public int insetRight = Integer.MIN_VALUE;
    public int insetBottom = Integer.MIN_VALUE;
    public int radiusX = Integer.MIN_VALUE;
    /**
     * radiusX pairs with radiusXFraction, and likewise radiusY, outlineInset and outlineWidth with
     * their Fraction fields; the constructor copies both halves of each pair.
     */
    public float radiusXFraction = Float.NaN;
    public int radiusY = Integer.MIN_VALUE;
    public float radiusYFraction = Float.NaN;
    public int outlineInset = Integer.MIN_VALUE;
    public float outlineInsetFraction = Float.NaN;
    public int outlineWidth = Integer.MIN_VALUE;
    public float outlineWidthFraction = Float.NaN;
    public int strokeInset = Integer.MIN_VALUE;
    public float strokeAlpha = Float.NaN;
    public int strokeWidth = Integer.MIN_VALUE;
    public ShapeAppearanceModel shapeAppearance = null;
    public int shapeRadius = Integer.MIN_VALUE;
    public Rect bounds = null;
    /**
     * Starts by referring to FocusRingDrawable.B; the copy constructor gives each copy its own
     * array, so changing one state's entries leaves another's alone.
     */
    public int[] stateSets = FocusRingDrawable.B;
    /**
     * Copied by reference, so copies share one delegate; its configuration flags feed into
     * getChangingConfigurations.
     */
    public Drawable.ConstantState delegateState;

    /**
     * With a null argument every field keeps its starting value and delegateState stays null.
     */
    public FocusRingState(FocusRingState focusRingState) {
        if (focusRingState != null) {
            this.delegateState = focusRingState.delegateState;
            this.changingFlags = focusRingState.changingFlags;
            this.ringEnabled = focusRingState.ringEnabled;
            this.insetLeft = focusRingState.insetLeft;
            this.innerRingEnabled = focusRingState.innerRingEnabled;
            this.insetTop = focusRingState.insetTop;
            this.insetRight = focusRingState.insetRight;
            this.insetBottom = focusRingState.insetBottom;
            this.radiusX = focusRingState.radiusX;
            this.radiusXFraction = focusRingState.radiusXFraction;
            this.radiusY = focusRingState.radiusY;
            this.radiusYFraction = focusRingState.radiusYFraction;
            this.outlineInset = focusRingState.outlineInset;
            this.outlineInsetFraction = focusRingState.outlineInsetFraction;
            this.outlineWidth = focusRingState.outlineWidth;
            this.outlineWidthFraction = focusRingState.outlineWidthFraction;
            this.strokeInset = focusRingState.strokeInset;
            this.strokeAlpha = focusRingState.strokeAlpha;
            this.strokeWidth = focusRingState.strokeWidth;
            this.shapeRadius = focusRingState.shapeRadius;
            this.outlineOffset = focusRingState.outlineOffset;
            ShapeAppearanceModel shapeAppearance = focusRingState.shapeAppearance;
            // The appearance is rebuilt into a new object; null stays null.
            if (shapeAppearance != null) {
                this.shapeAppearance = shapeAppearance.toBuilder().build();
            } else {
                this.shapeAppearance = shapeAppearance;
            }
            // A fresh Rect, so moving one state's bounds leaves the source's untouched; a null
            // source keeps bounds null.
            if (focusRingState.bounds != null) {
                this.bounds = new Rect(focusRingState.bounds);
            }
            // The source's stateSets must not be null, because its length is read for the copy.
            int[] sourceStateSets = focusRingState.stateSets;
            this.stateSets = Arrays.copyOf(sourceStateSets, sourceStateSets.length);
        }
    }

    @Override
    public final int getChangingConfigurations() {
        int i;
        Drawable.ConstantState constantState = this.delegateState;
        if (constantState != null) {
            i = constantState.getChangingConfigurations();
        } else {
            i = 0;
        }
        // Example: a delegate reporting 0x4 and changingFlags 0x1 give 0x5; with no delegate only
        // changingFlags is returned.
        return i | this.changingFlags;
    }

    @Override
    public final Drawable newDrawable() {
        // Passes this state itself, not a copy, with no Resources.
        return new FocusRingDrawable(this, null, null);
    }

    @Override
    public final Drawable newDrawable(Resources resources) {
        return new FocusRingDrawable(this, resources, null);
    }
}
