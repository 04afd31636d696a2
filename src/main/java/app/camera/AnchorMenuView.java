/*
 * Draws a full-window overlay that dims the screen and shows a rounded popup menu next to an
 * anchor rectangle, one row per item. computeLayout fits the menu inside the inset bounds and
 * splits it into rows. onMeasure and onLayout then place one child view over each action row, and
 * onDraw paints the scrim, the menu surface, section labels, icons, labels, check marks and
 * separators. Animations go through runAnimation, which drives the shared progress and scale
 * fields. dismiss either animates closed or calls reset at once and notifies the scene in
 * dismissListener. While showing, every touch is consumed, and a press that begins and ends
 * outside the menu dismisses it.
 */
package app.camera;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;

import com.mm.camera.CameraPickerActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AnchorMenuView extends ViewGroup {
    /**
     * Items of KIND_SECTION get a short label row and no child view. Items of KIND_ACTION get a
     * full row with a matching child in actionViews.
     */
    private static final int KIND_SECTION = 1;
    private static final int KIND_ACTION = 2;
    /**
     * All dimension constants below are in dp and are multiplied by density before use. The shadow
     * value widens the alpha layer on every side of the menu.
     */
    private static final int SHADOW_BLUR = 20;
    /**
     * Scale the menu shrinks toward while closing, used only when animations are enabled.
     */
    private static final float CLOSE_SCALE = 0.97f;
    private static final int SUBMENU_GAP = 8;
    private static final int SUBMENU_PADDING = 12;
    private static final int MENU_PADDING_Y = 7;
    private static final int ITEM_HEIGHT = 46;
    private static final int SECTION_HEIGHT = 27;
    private static final int MENU_RADIUS = 14;
    private static final int MENU_WIDTH = 250;
    public static final PathInterpolator OPEN_INTERPOLATOR = new PathInterpolator(0.20f, 0.80f, 0.20f, 1.0f);
    public static final PathInterpolator CLOSE_INTERPOLATOR = new PathInterpolator(0.40f, 0.00f, 1.00f, 1.0f);
    public static final int MENU_SURFACE = 0xff2b2b2d;
    public static final int MENU_STROKE = Color.argb(34, 255, 255, 255);
    public static final int SECTION_TEXT = Color.argb(145, 255, 255, 255);
    public static final int DISABLED_TEXT = Color.argb(76, 255, 255, 255);
    public static final int SELECTED_TEXT = 0xffff453a;
    public static final int SEPARATOR_STROKE = Color.argb(30, 255, 255, 255);

    public final ViewInsetsListener host;
    public final float density;
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path checkPath = new Path();
    public final RectF iconRect = new RectF();
    /**
     * Holds one child per KIND_ACTION item, in item order. onMeasure, onLayout and onDraw all find
     * the child for a row by counting action items, so this list must match those items one for
     * one.
     */
    public final ArrayList<View> actionViews = new ArrayList<>();
    /**
     * Holds one rectangle per item, at the same index as in items. computeLayout rebuilds the list
     * on every measure and layout pass.
     */
    public final ArrayList<RectF> rowRects = new ArrayList<>();
    public List<ActionEvent> items = Collections.emptyList();
    public boolean showing;
    public boolean closing;
    /**
     * dismiss sets this together with closing. Once it is set, finishAnimation refuses to snap the
     * menu back open.
     */
    public boolean closeCommitted;
    public boolean open;
    public boolean pendingOpenAnimation;
    public boolean touchInside;
    public int insetLeft;
    public int insetTop;
    public int insetRight;
    public int insetBottom;
    public RectSpec anchorRect;
    /**
     * The anchor field holds the menu rectangle, and scaleX/scaleY hold the pivot used to scale it
     * while animating.
     */
    public ScalePoint menuLayout;
    /**
     * Runs from 0 to 1. It sets the scrim alpha (0 to 54) and the alpha of the whole menu layer (0
     * to 255).
     */
    public float progress;
    public float scale = 1.0f;
    public ValueAnimator animator;
    public PromptState dismissListener;
    public RectSpec boundsRect;

    public AnchorMenuView(CameraPickerActivity activity, ViewInsetsListener host) {
        super(activity);
        this.host = host;
        density = activity.getResources().getDisplayMetrics().density;
        // A ViewGroup skips onDraw by default, so this call is needed for the menu to paint
        // itself.
        setWillNotDraw(false);
        setBackground(null);
        setTag("camera.picker.anchorMenu");
        // Being clickable and focusable lets the overlay take touches and focus away from the
        // views beneath it.
        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setElevation(24f * density);
        setVisibility(GONE);
        textPaint.setLetterSpacing(0);
    }

    /**
     * Cancels any running animator before clearing state, so no later update or completion
     * callback works on a half-reset view. It then drops the child views and hides the overlay.
     */
    public final void reset() {
        if (animator != null) animator.cancel();
        animator = null;
        showing = false;
        closing = false;
        closeCommitted = false;
        open = false;
        pendingOpenAnimation = false;
        touchInside = false;
        progress = 0f;
        scale = 1f;
        anchorRect = null;
        boundsRect = null;
        menuLayout = null;
        dismissListener = null;
        items = Collections.emptyList();
        rowRects.clear();
        removeAllViews();
        actionViews.clear();
        setVisibility(GONE);
    }

    /**
     * Snaps an opening or interrupted animation to the fully open state. This does nothing when
     * the menu is hidden or a close is already committed.
     */
    public final void finishAnimation() {
        if (!showing || closeCommitted) return;
        if (animator != null) animator.cancel();
        animator = null;
        pendingOpenAnimation = false;
        closing = false;
        progress = 1f;
        scale = 1f;
        invalidate();
    }

    /**
     * Counts action rows and label rows to size the menu, then clamps its size and position to the
     * inset bounds less a margin. For example, at density 2 with three actions and one section
     * label, the height is (14 + 138 + 27) × 2 = 358 px and the width is 500 px.
     */
    public final void computeLayout(int width, int height) {
        if (!showing || anchorRect == null || width <= 0 || height <= 0) return;
        int actions = 0;
        int labels = 0;
        for (ActionEvent item : items) {
            if (item.kind == KIND_ACTION) actions++; else labels++;
        }
        // Keeps the bounds at least 1 px wide and tall even when the insets exceed the view size.
        boundsRect = new RectSpec(insetLeft, insetTop, Math.max(insetLeft + 1, width - insetRight), Math.max(insetTop + 1, height - insetBottom));
        RectSpec anchor = anchorRect;
        float preferredWidth = density * (float) MENU_WIDTH;
        float contentHeight = MENU_PADDING_Y * 2f + actions * (float) ITEM_HEIGHT + labels * (float) SECTION_HEIGHT;
        float preferredHeight = Math.max(0f, density) * contentHeight;
        RectSpec bounds = boundsRect;
        float availableWidth = Math.max(1f, bounds.right - bounds.left);
        float availableHeight = Math.max(1f, bounds.bottom - bounds.top);
        float margin = Math.max(0f, SUBMENU_PADDING * density);
        float gap = Math.max(0f, SUBMENU_GAP * density);
        // The menu never exceeds the room left after a margin on both sides, and it never drops
        // below 1 px.
        float menuWidth = Math.min(Math.max(1f, preferredWidth), Math.max(1f, availableWidth - margin * 2f));
        float menuHeight = Math.min(Math.max(1f, preferredHeight), Math.max(1f, availableHeight - margin * 2f));

        float minLeft = bounds.left + margin;
        float maxLeft = bounds.right - margin - menuWidth;
        float preferredLeft = (anchor.left + anchor.right) * 0.5f - menuWidth * 0.5f;
        // The menu starts centred on the anchor and is then clamped. For example, with bounds
        // 0–1080, a margin of 24 and a width of 500, an anchor centred at 1000 gives a preferred
        // left of 750. That is clamped to maxLeft = 556. If the menu is wider than the room
        // between the margins, it is pinned to the left margin.
        float left = maxLeft < minLeft ? minLeft : Math.max(minLeft, Math.min(maxLeft, preferredLeft));
        float aboveBottom = anchor.top - gap;
        float belowTop = anchor.bottom + gap;
        float minTop = bounds.top + margin;
        float maxBottom = bounds.bottom - margin;
        float spaceAbove = aboveBottom - minTop;
        // Open above when it fits there or there is at least as much room above as below
        boolean showAbove = spaceAbove >= menuHeight
                || spaceAbove >= maxBottom - belowTop;
        // For example, an anchor top of 1500 with a gap of 16 gives aboveBottom = 1484. With
        // minTop = 24 the space above is 1460, which is at least 358, so the menu opens above with
        // its top at 1126.
        float top = showAbove ? aboveBottom - menuHeight : belowTop;
        float maxTop = maxBottom - menuHeight;
        // The vertical clamp can push the menu over the anchor when neither side has room for it.
        top = maxTop < minTop ? minTop : Math.max(minTop, Math.min(maxTop, top));
        RectSpec menu = new RectSpec(left, top, left + menuWidth, top + menuHeight);
        float originX = (anchor.left + anchor.right) * 0.5f;
        float minOriginX = menu.left + margin;
        float maxOriginX = menu.right - margin;
        // The pivot sits under the anchor's centre but stays at least one margin inside the menu's
        // left and right edges. For example, with a menu spanning 556–1056, 1000 lies in 580–1032
        // and is kept.
        originX = maxOriginX < minOriginX
                ? minOriginX
                : Math.max(minOriginX, Math.min(maxOriginX, originX));
        // The pivot is on the menu edge nearest the anchor, so the menu grows out of and shrinks
        // back into the anchor's side.
        float originY = showAbove ? menu.bottom : menu.top;
        menuLayout = new ScalePoint(originX, originY, menu);
        rowRects.clear();
        // Rows stack down from the top padding and each spans the full menu width. Section rows
        // are 27 dp tall and all other kinds are 46 dp.
        float y = menuLayout.anchor.top + MENU_PADDING_Y * density;
        for (ActionEvent item : items) {
            float rowHeight = (item.kind == KIND_SECTION ? SECTION_HEIGHT : ITEM_HEIGHT) * density;
            rowRects.add(new RectF(menuLayout.anchor.left, y, menuLayout.anchor.right, y + rowHeight));
            y += rowHeight;
        }
    }

    /**
     * The animator always runs 0 to 1 over animation.timestamp milliseconds. The update listener
     * receives the from and to progress values plus the sample, and the completion goes to the end
     * listener. The previous animator is cancelled first, so only one animation writes progress
     * and scale at a time.
     */
    public final void runAnimation(final float fromProgress, final float toProgress, OrientationSample animation, PathInterpolator interpolator, final Runnable completion) {
        if (animator != null) animator.cancel();
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
        animator = valueAnimator;
        valueAnimator.setDuration(animation.timestamp);
        valueAnimator.setInterpolator(interpolator);
        valueAnimator.addUpdateListener(new ViewAnimationUpdater(this, fromProgress, toProgress, animation));
        valueAnimator.addListener(new CancelAwareAnimatorListener(this, completion, 0));
        valueAnimator.start();
    }

    /**
     * Does nothing if the menu is hidden or already closing. Both flags are set first, so touches
     * are swallowed from here on and finishAnimation cannot reopen the menu.
     */
    public final void dismiss() {
        if (!showing || closing) return;
        closing = true;
        closeCommitted = true;
        boolean animate = CameraMediaUtils.areAnimationsEnabled();
        long duration = animate ? 140L : 0L;
        // Used only when animating: the close runs 140 ms and shrinks toward CLOSE_SCALE. With
        // animations off, the duration is 0 and the scale stays 1.
        OrientationSample animation = new OrientationSample(duration, 1f, animate ? CLOSE_SCALE : 1f);
        if (duration == 0L) {
            // The listener is read before reset because reset sets dismissListener to null.
            PromptState handler = dismissListener;
            reset();
            if (handler != null) {
                CameraPickerScene scene = (CameraPickerScene) handler.secondary;
                scene.anchorState.backLensId = null;
                scene.requestFocus();
            }
        } else {
            // Runs progress from 1 back to 0. CanvasTask(this, 0) is called when the animation
            // finishes.
            runAnimation(1f, 0f, animation, CLOSE_INTERPOLATOR, new CanvasTask(this, 0));
        }
    }

    /**
     * The overlay always takes the full size it is offered. Each child is measured exactly to its
     * row: the n-th child maps to the n-th KIND_ACTION item. For example, with items [section,
     * action, action], child 1 takes rowRects[2]. If no row matches, the rectangle stays empty and
     * the child is measured 1×1.
     */
    @Override public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        computeLayout(width, height);
        for (View child : actionViews) {
            int index = actionViews.indexOf(child);
            RectF bounds = new RectF();
            if (index >= 0) {
                int actionIndex = 0;
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).kind == KIND_ACTION) {
                        if (actionIndex++ == index && i < rowRects.size()) {
                            bounds = rowRects.get(i);
                            break;
                        }
                    }
                }
            }
            child.measure(
                    MeasureSpec.makeMeasureSpec(Math.max(1, Math.round(bounds.width())), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(1, Math.round(bounds.height())), MeasureSpec.EXACTLY)
            );
        }
    }

    @Override public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // This relies on actionViews holding one child per action item, because both the row list
        // and the child list are indexed without bounds checks.
        computeLayout(right - left, bottom - top);
        int actionIndex = 0;
        for (int index = 0; index < items.size(); index++) {
            if (items.get(index).kind != KIND_ACTION) continue;
            RectF bounds = rowRects.get(index);
            View child = actionViews.get(actionIndex++);
            child.layout(Math.round(bounds.left), Math.round(bounds.top), Math.round(bounds.right), Math.round(bounds.bottom));
        }
        // The flag is cleared before posting, so the task runs once after the first layout that
        // has a computed menuLayout.
        if (pendingOpenAnimation) {
            pendingOpenAnimation = false;
            post(new CanvasTask(this, 1));
        }
    }

    /**
     * While closing, every touch is swallowed. Otherwise a down outside the menu rectangle makes
     * this view take the gesture, and one inside goes on to the children.
     */
    @Override public final boolean onInterceptTouchEvent(MotionEvent event) {
        if (!showing || menuLayout == null) return false;
        // finishAnimation clears closing, so a new down during an uncommitted animation falls
        // through to normal handling below.
        if (closing && !closeCommitted && event.getActionMasked() == MotionEvent.ACTION_DOWN) finishAnimation();
        if (closing) return true;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchInside = UiUtils.contains(event.getX(), event.getY(), menuLayout.anchor);
            // The inside/outside decision made on the down governs every later event of the same
            // gesture.
            return !touchInside;
        }
        return !touchInside;
    }

    /**
     * Consumes every event while showing, so nothing underneath receives touches. A press that
     * starts and ends outside the menu dismisses it.
     */
    @Override public final boolean onTouchEvent(MotionEvent event) {
        if (!showing) return false;
        if (closing && !closeCommitted && event.getActionMasked() == MotionEvent.ACTION_DOWN) finishAnimation();
        if (closing) return true;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // With no layout yet, the touch counts as inside, so the up that follows cannot
            // dismiss.
            touchInside = menuLayout == null || UiUtils.contains(event.getX(), event.getY(), menuLayout.anchor);
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            // A dismiss needs both the down and the up to land outside the menu rectangle. A press
            // that starts inside and slides out does not close it.
            boolean confirm = !touchInside && menuLayout != null && !UiUtils.contains(event.getX(), event.getY(), menuLayout.anchor);
            touchInside = false;
            if (confirm) dismiss();
            return true;
        }
        if (action == MotionEvent.ACTION_CANCEL) touchInside = false;
        return true;
    }

    @Override public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!showing || menuLayout == null) return;
        fillPaint.setStyle(Paint.Style.FILL);
        // The screen dim fades in with progress, up to alpha 54 out of 255.
        fillPaint.setColor(Color.argb(Math.round(progress * 54f), 0, 0, 0));
        canvas.drawRect(0, 0, getWidth(), getHeight(), fillPaint);
        RectF rect = new RectF(menuLayout.anchor.left, menuLayout.anchor.top, menuLayout.anchor.right, menuLayout.anchor.bottom);
        // Drawing the menu into one alpha layer fades its surface, text and icons together. The
        // layer reaches 20 dp past each edge.
        int save = canvas.saveLayerAlpha(
                rect.left - SHADOW_BLUR * density,
                rect.top - SHADOW_BLUR * density,
                rect.right + SHADOW_BLUR * density,
                rect.bottom + SHADOW_BLUR * density,
                Math.max(0, Math.min(255, Math.round(progress * 255f)))
        );
        // The scale is applied around the pivot from computeLayout, so the animation shrinks
        // toward the anchor side.
        canvas.scale(scale, scale, menuLayout.scaleX, menuLayout.scaleY);
        fillPaint.setColor(MENU_SURFACE);
        canvas.drawRoundRect(rect, MENU_RADIUS * density, MENU_RADIUS * density, fillPaint);
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(Math.max(1f, density * 0.5f));
        fillPaint.setColor(MENU_STROKE);
        canvas.drawRoundRect(rect, MENU_RADIUS * density, MENU_RADIUS * density, fillPaint);
        fillPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < items.size(); i++) {
            ActionEvent item = items.get(i);
            RectF row = rowRects.get(i);
            if (item.kind == KIND_SECTION) {
                textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                textPaint.setTextSize(11f * density);
                textPaint.setColor(SECTION_TEXT);
                textPaint.setTextAlign(Paint.Align.LEFT);
                // Section text is drawn 16 dp from the left edge with its baseline 6 dp above the
                // row bottom.
                canvas.drawText(item.label == null ? "" : item.label, row.left + 16f * density, row.bottom - 6f * density, textPaint);
                continue;
            }
            // Find the child view that belongs to this action row
            View button = null;
            int actionIndex = 0;
            for (int j = 0; j < items.size(); j++) {
                if (items.get(j).kind == KIND_ACTION) {
                    if (j == i) {
                        button = actionViews.get(actionIndex);
                        break;
                    }
                    actionIndex++;
                }
            }
            // A pressed child view gets a light highlight over its row. The child itself draws
            // nothing visible here.
            if (button != null && button.isPressed()) {
                fillPaint.setColor(Color.argb(32, 255, 255, 255));
                canvas.drawRect(row, fillPaint);
            }
            // Any non-empty icon path moves the label to 50 dp instead of 16 dp, even if no icon
            // ends up drawn.
            boolean asset = item.iconPath != null && !item.iconPath.isEmpty();
            float labelX = row.left + density * (asset ? 50f : 16f);
            // Symbol icons are drawn as vectors and other paths are loaded as bitmaps through the
            // host. Both fill a 26 dp square inset MENU_RADIUS dp from the left, drawn at alpha 82
            // when the item is disabled.
            if (UiUtils.isSymbolIcon(item.iconPath)) {
                float size = 26f * density;
                iconRect.set(row.left + MENU_RADIUS * density, row.centerY() - size * 0.5f, row.left + MENU_RADIUS * density + size, row.centerY() + size * 0.5f);
                fillPaint.setAlpha(item.enabled ? 255 : 82);
                UiUtils.drawSymbol(canvas, fillPaint, iconRect, UiUtils.symbolId(item.iconPath), density);
                fillPaint.setAlpha(255);
            } else if (asset && host != null) {
                Bitmap bitmap = host.view.loadBitmap(0, item.iconPath);
                if (bitmap != null) {
                    float size = 26f * density;
                    iconRect.set(row.left + MENU_RADIUS * density, row.centerY() - size * 0.5f, row.left + MENU_RADIUS * density + size, row.centerY() + size * 0.5f);
                    fillPaint.setAlpha(item.enabled ? 255 : 82);
                    canvas.drawBitmap(bitmap, null, iconRect, fillPaint);
                    fillPaint.setAlpha(255);
                }
            }
            // Disabled takes priority over highlighted, which takes priority over plain white. The
            // check mark uses the same colour.
            int color = !item.enabled ? DISABLED_TEXT : item.highlighted ? SELECTED_TEXT : Color.WHITE;
            textPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            textPaint.setTextSize(16f * density);
            textPaint.setColor(color);
            textPaint.setTextAlign(Paint.Align.LEFT);
            // Since ascent is negative, subtracting half of (ascent + descent) from the row centre
            // places the text's vertical middle on that centre.
            float baseline = row.centerY() - (textPaint.ascent() + textPaint.descent()) * 0.5f;
            canvas.drawText(item.label == null ? "" : item.label, labelX, baseline, textPaint);
            if (item.checked) {
                float cx = row.right - 20f * density;
                float cy = row.centerY();
                fillPaint.setStyle(Paint.Style.STROKE);
                fillPaint.setStrokeCap(Paint.Cap.ROUND);
                fillPaint.setStrokeJoin(Paint.Join.ROUND);
                fillPaint.setStrokeWidth(2f * density);
                fillPaint.setColor(color);
                checkPath.reset();
                checkPath.moveTo(cx - 5f * density, cy);
                checkPath.lineTo(cx - 1.5f * density, cy + 3.5f * density);
                checkPath.lineTo(cx + 6f * density, cy - 4.5f * density);
                canvas.drawPath(checkPath, fillPaint);
                fillPaint.setStyle(Paint.Style.FILL);
            }
            // A separator is drawn only when the next item is also an action. There is no line
            // above a section label or under the last row.
            int index = items.indexOf(item);
            if (index >= 0 && index + 1 < items.size() && items.get(index + 1).kind == KIND_ACTION) {
                fillPaint.setColor(SEPARATOR_STROKE);
                canvas.drawRect(labelX, row.bottom - Math.max(1f, density * 0.5f), row.right - 12f * density, row.bottom, fillPaint);
            }
        }
        canvas.restoreToCount(save);
    }
}
