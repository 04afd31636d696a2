/*
 * Abstract full-screen scene that hosts invisible, transparent action buttons at rectangles the
 * subclass supplies, and gives it helpers to draw text and panels. A subclass calls
 * addActionButton, then setActionBounds with each button's rectangle in pixels. onLayout places
 * every registered button at its rounded rectangle and then calls the onSceneLayout hook.
 * dispatchTouchEvent widens buttons smaller than the minimum hit size, so a near miss still
 * reaches the closest one. touchTarget and hitRect hold that routing choice from ACTION_DOWN until
 * the gesture ends.
 */
package app.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class ActionSceneView extends ViewGroup {
    public static final int PANEL_COLOR = Color.rgb(27, 27, 27);
    public static final int PANEL_DARK_COLOR = Color.rgb(19, 19, 19);
    public static final int MUTED_TEXT_COLOR = Color.argb(158, 255, 255, 255);
    public static final int ALERT_COLOR = Color.rgb(219, 80, 66);
    public final UiContract tokens;
    public final ResourceBitmapLoader layoutHelper;
    /**
     * Shared by drawRoundedPanel; its colour and style are reset on every call.
     */
    public final Paint fillPaint = new Paint(3);
    /**
     * Shared by drawText and drawFittedText, which overwrite its size, colour, alignment and
     * typeface on each use.
     */
    public final Paint textPaint = new Paint(1);
    /**
     * Kept in registration order; touch routing walks this order, and on equal distance the
     * earlier button wins.
     */
    public final ArrayList<DrawRegion> actions = new ArrayList<>();
    /**
     * Enlarged hit area of the current touchTarget; it is empty when there is no target.
     */
    public final RectF hitRect = new RectF();
    /**
     * Chosen on ACTION_DOWN and kept for the rest of the gesture; null means events go through
     * normal ViewGroup dispatch.
     */
    public View touchTarget;

    public ActionSceneView(Context context) {
        super(context);
        this.tokens = UiContract.getInstance(context);
        this.layoutHelper = new ResourceBitmapLoader(context);
        setWillNotDraw(false);
        setBackgroundColor(Color.BLACK);
        this.textPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        this.textPaint.setLetterSpacing(0.0f);
    }

    /**
     * Keeps the RGB of color and takes the alpha from Fingerprints.pressedAlpha; a null view
     * counts as not pressed.
     */
    public static int withPressedAlpha(View view, int color) {
        return Color.argb(Fingerprints.pressedAlpha(Color.alpha(color), view != null && view.isPressed()), Color.red(color),
                Color.green(color), Color.blue(color));
    }

    /**
     * A touch that lands outside every action but inside the enlarged minimum hit area of one
     * is routed to the nearest such action, with its coordinates clamped into that action.
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            final float x = event.getX();
            final float y = event.getY();
            // The minimum hit size comes from the token, or 44 dp if the token is absent,
            // converted to pixels by display density.
            final float minimumTouchSize = this.dpToPx(UiContract.readFloat(
                    (I1.t_2) tokens.delegate, 44f, new String[]{"tokens.hitTargets.minimum.width"}));
            View nearest = null;
            RectF nearestHitRect = null;
            float nearestDistance = Float.MAX_VALUE;
            int index = 0;
            int total = actions.size();
            while (index < total) {
                View child = actions.get(index).owner;
                index += 1;
                if (!child.isEnabled() || child.getVisibility() != VISIBLE
                        || child.getWidth() <= 0 || child.getHeight() <= 0) continue;
                float left = child.getLeft();
                float top = child.getTop();
                float right = child.getRight();
                float bottom = child.getBottom();
                // A touch inside any eligible button's real bounds cancels the widened routing,
                // even if a nearer widened match was already found, so normal dispatch handles it.
                if (x >= left && x <= right && y >= top && y <= bottom) {
                    nearest = null;
                    nearestHitRect = null;
                    break;
                }
                // Slop is applied only to a button smaller than the minimum. Example: a minimum of
                // 88 px and a width of 60 px give 14 px on each side; a 100 px wide button gets 0.
                float horizontalSlop =
                        Math.max(0f, minimumTouchSize - child.getWidth()) / 2f;
                float verticalSlop =
                        Math.max(0f, minimumTouchSize - child.getHeight()) / 2f;
                if (x < left - horizontalSlop || x > right + horizontalSlop
                        || y < top - verticalSlop || y > bottom + verticalSlop) continue;
                float centerX = (left + right) / 2f;
                float centerY = (top + bottom) / 2f;
                // Squared distance to the centre is enough for comparison and avoids a square
                // root.
                float distance = (x - centerX) * (x - centerX) + (y - centerY) * (y - centerY);
                if (distance < nearestDistance) {
                    nearest = child;
                    nearestHitRect =
                            new RectF(
                                    left - horizontalSlop,
                                    top - verticalSlop,
                                    right + horizontalSlop,
                                    bottom + verticalSlop);
                    nearestDistance = distance;
                }
            }
            if (nearestHitRect == null) {
                hitRect.setEmpty();
            } else {
                hitRect.set(nearestHitRect);
            }
            touchTarget = nearest;
        }

        View target = touchTarget;
        // Covers a DOWN that missed every widened area, and a DOWN that landed directly on a
        // button.
        if (target == null) return super.dispatchTouchEvent(event);

        // A copy is adjusted so the caller's event keeps its parent coordinates.
        MotionEvent localEvent = MotionEvent.obtain(event);
        if (hitRect.contains(event.getX(), event.getY())) {
            // Inside the widened area, coordinates are clamped into the child's own bounds so that
            // it sees a hit. Example: left 100 and x 95 give -5, clamped to 0. nextDown keeps the
            // value strictly below the width.
            localEvent.setLocation(
                    target.getWidth() <= 0 ? 0f : Math.max(0f, Math.min(Math.nextDown((float) target.getWidth()), event.getX() - target.getLeft())),
                    target.getHeight() <= 0 ? 0f : Math.max(0f, Math.min(Math.nextDown((float) target.getHeight()), event.getY() - target.getTop())));
        } else {
            // Once a drag leaves the widened area, the child gets plain local coordinates, so it
            // can see the pointer leave and drop its pressed state.
            localEvent.offsetLocation(-target.getLeft(), -target.getTop());
        }
        boolean dispatchResult = target.dispatchTouchEvent(localEvent);
        localEvent.recycle();
        // The target is cleared only after the final event has been delivered to it.
        if (event.getActionMasked() == MotionEvent.ACTION_UP ||
                event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            touchTarget = null;
            hitRect.setEmpty();
        }
        return dispatchResult;
    }

    /**
     * The returned button has no position until setActionBounds is called for it.
     */
    public final PressableView addActionButton(String id, String contentDescription, Runnable action) {
        PressableView button = new PressableView(this.getContext(), action);
        button.setTag(id);
        button.setContentDescription(contentDescription);
        button.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        button.setClickable(true);
        button.setFocusable(true);
        button.setBackgroundColor(Color.TRANSPARENT);
        this.addView(button);
        this.actions.add(new DrawRegion(button));
        return button;
    }

    /**
     * Buttons are matched by identity. The rectangle is copied, so the caller may reuse its RectF,
     * and the change takes effect at the next layout.
     */
    public final void setActionBounds(View button, RectF bounds) {
        int index = 0;
        int total = actions.size();
        while (index < total) {
            DrawRegion region = this.actions.get(index);
            index += 1;
            if (region.owner == button) {
                region.bounds.set(bounds);
                return;
            }
        }
        // Only views created by addActionButton are accepted.
        throw new IllegalArgumentException("Unknown scene action node");
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec size is taken whatever the mode is. Children are measured but then placed at
        // their stored bounds, so their measured size does not set their position.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
        int childHeight = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST);
        int index = 0;
        while (index < this.getChildCount()) {
            this.getChildAt(index).measure(childWidth, childHeight);
            index += 1;
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int index = 0;
        int total = actions.size();
        while (index < total) {
            DrawRegion region = this.actions.get(index);
            index += 1;
            float pixelLeft = region.bounds.left;
            float pixelTop = region.bounds.top;
            float pixelRight = region.bounds.right;
            float pixelBottom = region.bounds.bottom;
            // Each edge is rounded on its own. Example: 10.5 rounds to 11 and 20.4 rounds to 20,
            // giving a 9 px wide button.
            int integerLeft = Math.round(pixelLeft);
            int integerTop = Math.round(pixelTop);
            int integerRight = Math.round(pixelRight);
            int integerBottom = Math.round(pixelBottom);
            region.owner.layout(integerLeft, integerTop, integerRight, integerBottom);
        }
        // Runs after the buttons are placed, so a subclass can read their final positions.
        this.onSceneLayout(left, top, right, bottom);
    }

    public void onSceneLayout(int left, int top, int right, int bottom) {
    }

    public void refresh() {
        this.invalidate();
    }

    public final float dpToPx(float value) {
        // Multiplies by display density only; the system font scale is not applied, even to the
        // text sizes in the drawing helpers.
        return value * this.getResources().getDisplayMetrics().density;
    }

    public final void drawText(
            float x,
            float y,
            float textSize,
            int color,
            Canvas canvas,
            Paint.Align alignment,
            String value,
            boolean bold) {
        Paint paint = this.textPaint;
        paint.setTextSize(this.dpToPx(textSize));
        paint.setColor(color);
        paint.setTextAlign(alignment);
        paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        // A null value draws as an empty string.
        canvas.drawText(value == null ? "" : value, x, y, paint);
    }

    public final void drawFittedText(Canvas canvas, String text, float x, float y, float preferredSp, float minimumSp,
                                      float maxWidth, int color, Paint.Align alignment, boolean bold) {
        String value = text == null ? "" : text;
        Paint paint = textPaint;
        paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        float size = preferredSp;
        // Shrinks by 0.5 per step until the text fits maxWidth. Example: preferred 16, minimum 12,
        // text fits at 14, giving the tries 16, 15.5, 15, 14.5 and 14. The minimum size is drawn
        // without being measured, so text that never fits may overflow. If the preferred size is
        // at or below the minimum, it is drawn unchanged.
        while (size > minimumSp) {
            paint.setTextSize(dpToPx(size));
            if (paint.measureText(value) <= maxWidth) break;
            size = Math.max(minimumSp, size - 0.5f);
        }
        drawText(x, y, size, color, canvas, alignment, value, bold);
    }

    public final void drawRoundedPanel(float radius, int color, Canvas canvas, RectF bounds) {
        Paint paint = fillPaint;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        // The radius is given in dp and is used for both corner axes.
        canvas.drawRoundRect(bounds, this.dpToPx(radius), this.dpToPx(radius), paint);
    }
}
