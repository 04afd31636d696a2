/*
 * Lays out a horizontal strip of filter chips, one for each preset in LutPresets.PRESETS, each
 * showing a thumbnail and whether it is selected. rebuildViews recreates every chip from the
 * presets, the thumbnails map and selectedKey, then sizes the rail to fit. onMeasure and onLayout
 * give each chip a fixed 76 dp cell, side by side, in preset order. Each chip's clicks go through
 * an ActionRunnable bound to this rail and the chip's filter.
 */
package app.editor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class PhotoFilterRail extends ViewGroup {
    public final ViewportListener callbacks;
    public ToolboxTile[] filterViews;
    public List<FilterEntry> filters;
    public Map<String, Bitmap> thumbnails = Collections.emptyMap();
    /**
     * The initial selection is the preset keyed "origin"; a chip shows as selected only while its
     * key equals this value.
     */
    public String selectedKey = "origin";
    public boolean changed;

    public PhotoFilterRail(Activity context, ViewportListener callbacks) {
        super(context);
        this.callbacks = callbacks;
        setWillNotDraw(true);
        setBackgroundColor(Color.TRANSPARENT);
        setTag("photo.editor.filter.rail");
        rebuildViews();
    }

    public static final int translucentWhite = Color.argb(150, 255, 255, 255);

    /**
     * Recycles each bitmap from the old map that is not also a value in the current map and is not
     * already recycled. Bitmaps that both maps share stay usable, and null entries are skipped.
     */
    public static void recycleUnused(Map<String, Bitmap> old, Map<String, Bitmap> current) {
        for (Bitmap bitmap : old.values()) {
            if (bitmap != null && !current.containsValue(bitmap) && !bitmap.isRecycled()) bitmap.recycle();
        }
    }

    public final float dpToPx(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    public final void rebuildViews() {
        // All children are removed first, so a rebuild never leaves chips from an earlier preset
        // list.
        removeAllViews();
        filters = LutPresets.PRESETS;
        filterViews = new ToolboxTile[filters.size()];

        for (int i = 0; i < filters.size(); i++) {
            FilterEntry filter = filters.get(i);
            ToolboxTile chip = new ToolboxTile(
                    this,
                    getContext(),
                    filter,
                    new ActionRunnable(21, this, filter));
            chip.setTag("photo.editor.filter.".concat(filter.key));
            chip.setContentDescription(getContext().getString(filter.labelResId));
            chip.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            chip.setClickable(true);
            chip.setFocusable(true);
            // On the first build the thumbnails map is empty, so every chip is bound with a null
            // bitmap.
            chip.bind(thumbnails.get(filter.key), filter.key.equals(selectedKey), true);
            filterViews[i] = chip;
            addView(chip);
        }

        // The width from BoundsMath.railWidth is set as the minimum width, and also as the layout
        // width when params already exist, so the parent resizes the rail.
        int width = BoundsMath.railWidth(filters.size(), getResources().getDisplayMetrics().density);
        setMinimumWidth(width);
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) params.width = width;
        requestLayout();
        invalidate();
    }

    public final GradientDrawable createRoundedBackground(int fill, float radiusDp, int stroke, int strokeWidthDp) {
        GradientDrawable background = Messages.ShapeFactory.create(fill);
        background.setCornerRadius(dpToPx(radiusDp));
        // The stroke is added only for a positive width. Widths are in dp and rounded to pixels; 1
        // dp at density 2.75 becomes 3 px.
        if (strokeWidthDp > 0) background.setStroke(Math.round(dpToPx(strokeWidthDp)), stroke);
        return background;
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        // Chip i spans i*cell to (i+1)*cell across the full rail height. At density 2.0 a cell is
        // 152 px, so the third chip spans 304 to 456.
        int cellPx = Math.round(dpToPx(76));
        for (int i = 0; i < filterViews.length; i++) {
            View child = filterViews[i];
            int left = i * cellPx;
            child.layout(left, 0, left + cellPx, b - t);
        }
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        int width = BoundsMath.railWidth(filters.size(), getResources().getDisplayMetrics().density);
        // The height is taken from the spec whatever its mode. Every chip is then measured to
        // exactly one cell wide and that tall.
        int height = MeasureSpec.getSize(heightSpec);
        setMeasuredDimension(width, height);

        int childWidth = MeasureSpec.makeMeasureSpec(Math.round(dpToPx(76)), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (ToolboxTile filterView : filterViews) filterView.measure(childWidth, childHeight);
    }
}
