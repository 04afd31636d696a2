/*
 * Draws a horizontal strip of collage template previews. Each item has a child view 70 dp wide and
 * 54 dp tall, placed after a 12 dp left margin. The strip paints every preview itself in onDraw: a
 * rounded cell, a page rectangle fitted to the template's aspect ratio and filled with its first
 * palette color, and the template's cell rectangles outlined, with the selected key highlighted.
 * layoutPending makes invalidateLayout post a task after a layout pass or a width change.
 */
package com.mm.camera.editor;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import app.camera.MultiCallback;
import app.camera.ViewTaskRunnable;

import app.editor.CollageTemplates;
import app.editor.NormalizedRect;
import app.editor.TemplateInfo;

import app.graphics.RectMath;

public final class ImageStudioStripView extends ViewGroup {
    public static final int ACCENT_COLOR = Color.rgb(235, 87, 69);

    public final MultiCallback listener;
    /**
     * One Paint is reused for every item; its style is reset to FILL at the end of each item, so
     * the next cell starts filled.
     */
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Indexed together with items in onDraw, so it needs at least as many entries as items or the
     * lookup throws.
     */
    public final ArrayList itemViews = new ArrayList<>();
    public ArrayList items = new ArrayList<>();
    public ArrayList layerStrokes = new ArrayList<>();
    public String selectedKey;
    public boolean needsRedraw;
    public boolean layoutPending;

    public ImageStudioStripView(Activity activity, MultiCallback listener) {
        super(activity);
        this.listener = listener;
        // A ViewGroup skips onDraw unless this flag is cleared.
        setWillNotDraw(false);
        setClipChildren(false);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int index = 0; index < items.size(); index++) {
            final View view = (View) itemViews.get(index);
            final TemplateInfo item = (TemplateInfo) items.get(index);
            final boolean active = item.id.equals(selectedKey);
            // Each cell sits 1 dp inside its child's left and right edges and spans the strip's
            // full height.
            final RectF cell = new RectF(
                    view.getLeft() + dpToPx(1),
                    0,
                    view.getRight() - dpToPx(1),
                    getMeasuredHeight());
            fillPaint.setStyle(Paint.Style.FILL);
            // The selected cell uses a stronger white fill than the others.
            fillPaint.setColor(active ? 0x36FFFFFF : 0x12FFFFFF);
            canvas.drawRoundRect(cell, dpToPx(5), dpToPx(5), fillPaint);
            // The preview is inset 8 dp on each side, 5 dp at the top and 11 dp at the bottom,
            // which leaves extra room below.
            final RectF preview = new RectF(
                    cell.left + dpToPx(8),
                    cell.top + dpToPx(5),
                    cell.right - dpToPx(8),
                    cell.bottom - dpToPx(11));
            final int[] pageSize = CollageTemplates.pageSizeFor(item);
            // Fits the page inside the preview and centers it. For example, a 100 by 60 preview
            // with a 3:4 page (aspect 0.75) gives fitWidth = min(100, 45) = 45 and a height of 60.
            // A null page size keeps the plain inset rectangle.
            if (pageSize != null) {
                final float aspect = pageSize[0] / (float) pageSize[1];
                final float fitWidth = Math.min(preview.width(), preview.height() * aspect);
                final float centerX = preview.centerX();
                final float centerY = preview.centerY();
                preview.set(
                        centerX - (fitWidth / 2f),
                        centerY - ((fitWidth / aspect) / 2f),
                        centerX + (fitWidth / 2f),
                        centerY + ((fitWidth / aspect) / 2f));
            }
            fillPaint.setColor(CollageTemplates.paletteFor(item)[0]);
            canvas.drawRect(preview, fillPaint);
            // The cell layout is computed from layerStrokes and its size, and each cell is drawn
            // inside the preview rectangle.
            final ArrayList rects = CollageTemplates.layoutCells(
                    item,
                    layerStrokes.size(),
                    layerStrokes);
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(dpToPx(1));
            fillPaint.setColor(active ? ACCENT_COLOR : 0xAAFFFFFF);
            for (int otherIndex = 0, count = rects.size(); otherIndex < count; otherIndex++) {
                final NormalizedRect rect = (NormalizedRect) rects.get(otherIndex);
                canvas.drawRect(
                        RectMath.mapX((float) rect.left, preview.left, preview),
                        RectMath.mapY((float) rect.top, preview.top, preview),
                        RectMath.mapX((float) (rect.left + rect.width), preview.left, preview),
                        RectMath.mapY((float) (rect.top + rect.height), preview.top, preview),
                        fillPaint);
            }
            fillPaint.setStyle(Paint.Style.FILL);
        }
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children are placed side by side from a 12 dp left margin; at density 2 their left edges
        // fall at 24, 164 and 304.
        int currentLeft = Math.round(dpToPx(12));
        final int width = Math.round(dpToPx(70));
        for (Object entry : itemViews) {
            final View item = (View) entry;
            item.layout(currentLeft, 0, currentLeft + width, getMeasuredHeight());
            currentLeft += width;
        }
        // Called after every layout pass, but it posts a task only when layoutPending is set.
        invalidateLayout();
    }

    public final void invalidateLayout() {
        // Posting defers the work until after the current layout pass.
        if (!layoutPending) return;
        post(new ViewTaskRunnable(18, this));
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The natural width is 12 dp on each side plus 70 dp per item, so three items need 234 dp.
        final int naturalWidth = Math.round(dpToPx(24 + Math.max(0, items.size()) * 70));
        final int naturalHeight = Math.round(dpToPx(54));
        // resolveSize lets the parent's measure specs cap or override these natural sizes.
        setMeasuredDimension(
                resolveSize(naturalWidth, widthMeasureSpec),
                resolveSize(naturalHeight, heightMeasureSpec));
        final int width = Math.round(dpToPx(70));
        final int height = Math.round(dpToPx(54));
        for (Object entry : itemViews) {
            final View item = (View) entry;
            item.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Only a width change arms layoutPending.
        if (width != oldWidth) {
            layoutPending = true;
            invalidateLayout();
        }
    }

    /**
     * Returns an unrounded float; callers round where they need whole pixels.
     */
    public final float dpToPx(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
