/*
 * Wraps a delegate drawable made from the shared state's constant state and draws a ring over it.
 * onStateChange decides whether the ring shows; showing starts animateRing, which drives v from
 * its current value to 1 in 150 ms. draw reads shown, v and the state's sizes on every frame. The
 * state is shared through getConstantState, while delegate, paint and animator belong to this
 * instance.
 */
package com.google.android.material.focus;

import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.StateSet;

import app.focusring.FocusRingState;
import app.focusring.FocusRingValueProperty;
import app.input.AnimatorListenerDispatcher;

/**
 * Draws its wrapped drawable (the state's delegate) and, while the drawable is in one of the
 * state's stateSets (focused by default) and the ring is enabled, a rounded ring around it that
 * fades in. v is the ring's progress, 0 hidden to 1 shown.
 */
public class FocusRingDrawable extends Drawable {
    /** The states in which the ring shows unless the state names others. */
    public static final int[] B = {android.R.attr.state_focused};

    public final FocusRingState state;
    public final Drawable delegate;
    public float v;
    public boolean shown;
    public ObjectAnimator animator;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The alpha last passed to setAlpha, kept apart because draw overwrites the paint's alpha on
     * every frame.
     */
    private int hostAlpha = 255;
    private final RectF ring = new RectF();
    private final float density;

    public FocusRingDrawable(FocusRingState state, Resources resources, Resources.Theme theme) {
        // A null state is replaced with a new FocusRingState(null), so draw and onStateChange
        // never see a null state.
        this.state = state != null ? state : new FocusRingState(null);
        Drawable.ConstantState delegateState = this.state.delegateState;
        if (delegateState == null) {
            delegate = null;
        } else {
            delegate = resources == null ? delegateState.newDrawable() : delegateState.newDrawable(resources, theme);
        }
        // Without resources the system display density is used; it sizes the default 2 dp stroke.
        density = (resources != null ? resources : Resources.getSystem()).getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
    }

    @Override
    public void draw(Canvas canvas) {
        if (delegate != null) {
            delegate.draw(canvas);
        }
        if (!shown || v <= 0f) {
            return;
        }
        Rect bounds = state.bounds != null ? state.bounds : getBounds();
        // Integer.MIN_VALUE marks an unset size. At density 3 with no stroke width set, stroke is
        // 6 px; with no outline inset, inset is 3, so the stroke's outer edge lies on the bounds.
        float stroke = state.strokeWidth != Integer.MIN_VALUE ? state.strokeWidth : 2f * density;
        float inset = (state.outlineInset != Integer.MIN_VALUE ? state.outlineInset : 0) + stroke / 2f;
        ring.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
        // rx is the fixed radius, else a fraction of the ring's width (0.5 of 100 px gives 50),
        // else 0. ry falls back to rx, so one radius gives equal corners.
        float rx = state.radiusX != Integer.MIN_VALUE ? state.radiusX
                : !Float.isNaN(state.radiusXFraction) ? state.radiusXFraction * ring.width() : 0f;
        float ry = state.radiusY != Integer.MIN_VALUE ? state.radiusY
                : !Float.isNaN(state.radiusYFraction) ? state.radiusYFraction * ring.height() : rx;
        float alpha = Float.isNaN(state.strokeAlpha) ? 1f : state.strokeAlpha;
        paint.setStrokeWidth(stroke);
        // Example: hostAlpha 255, stroke alpha 0.8 and v 0.5 give round(102.0) = 102; v above 1 is
        // capped at 1.
        paint.setAlpha(Math.round(hostAlpha * alpha * Math.min(1f, v)));
        canvas.drawRoundRect(ring, rx, ry, paint);
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        boolean changed = delegate != null && delegate.setState(stateSet);
        boolean show = state.ringEnabled && StateSet.stateSetMatches(state.stateSets, stateSet);
        // Only a change in visibility starts an animation, so repeated state updates with the same
        // result don't restart the fade.
        if (show != shown) {
            shown = show;
            animateRing(show);
            changed = true;
        }
        return changed;
    }

    /** Fades the ring in; hiding is immediate. */
    private void animateRing(boolean show) {
        // A running fade is cancelled first, so it cannot keep raising v after the ring is hidden.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (!show) {
            v = 0f;
            invalidateSelf();
            return;
        }
        // The fade starts from the current v, so a ring shown again mid-fade continues from where
        // it was.
        animator = ObjectAnimator.ofFloat(this, new FocusRingValueProperty("ringProgress"), v, 1f);
        animator.setDuration(150L);
        animator.addListener(new AnimatorListenerDispatcher(11, this));
        animator.start();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (delegate != null) {
            delegate.setBounds(bounds);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        hostAlpha = alpha;
        paint.setAlpha(alpha);
        if (delegate != null) {
            delegate.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        if (delegate != null) {
            delegate.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public ConstantState getConstantState() {
        return state;
    }
}
