/*
 * Lays out preset thumbnails in one left-to-right row. rebuildPresets chooses ids from
 * BeautyPresets by presetGroup and gender, creates one ThumbnailItemView per id and calls
 * refreshItems, which sizes, labels and colours each item from selectedPreset and previewBitmaps.
 * onMeasure and onLayout give every item the same fixed width, 64 dp for the beauty group and 54
 * dp otherwise. presetNames and presetItems are parallel, so after presetGroup or gender changes,
 * rebuildPresets must run before refreshItems. A change to selectedPreset or previewBitmaps only
 * needs refreshItems.
 */
package app.editor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Horizontal rail of portrait preset thumbnails with their labels.
 */
public final class PortraitPresetStrip extends ViewGroup {
    public final ViewportListener listener;
    /**
     * Ids shown, in order; index i matches presetItems[i].
     */
    public List<String> presetNames = Collections.emptyList();
    public ThumbnailItemView[] presetItems = new ThumbnailItemView[0];
    public String presetGroup = "portraitBeautyPreset";
    public String selectedPreset = "off";
    public String gender = "female";
    /**
     * Preview images keyed by preset id, consulted only for the beauty group.
     */
    public Map<String, Bitmap> previewBitmaps = Collections.emptyMap();

    public PortraitPresetStrip(Activity activity, ViewportListener listener) {
        super(activity);
        this.listener = listener;
        setClipChildren(false);
        setTag("photo.editor.portrait.presets");
        rebuildPresets();
    }

    /**
     * Scales channels from 0 to 1 into 0 to 255 with rounding: toRgb(0.74, 0.52, 0.45) gives
     * rgb(189, 133, 115).
     */
    public static int toRgb(double r, double g, double b) {
        return Color.rgb(
                (int) Math.round(r * 255),
                (int) Math.round(g * 255),
                (int) Math.round(b * 255));
    }

    /**
     * Recycles each old bitmap that is not among next's values and not already recycled, so
     * bitmaps carried into the new map stay usable; null entries are skipped.
     */
    public static void recycleUnused(Map<?, Bitmap> previous, Map<?, Bitmap> next) {
        for (Bitmap bitmap : previous.values()) {
            if (bitmap != null && !next.containsValue(bitmap) && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    public float dp(float value) {
        // Returns unrounded pixels; callers round where they need an integer size.
        return value * getResources().getDisplayMetrics().density;
    }

    public void rebuildPresets() {
        // Removes the previous items first, so the child list matches the new presetItems.
        removeAllViews();
        List<String> names;
        if ("portraitMakeupPreset".equals(presetGroup)) {
            names = BeautyPresets.makeupPresetIds;
        } else if ("portraitSkinTonePreset".equals(presetGroup)) {
            names = BeautyPresets.skinTonePresetIds;
        } else {
            List<String> filtered = new ArrayList<>();
            for (String presetId : (List<String>) BeautyPresets.beautyPresetIds) {
                boolean malePreset = presetId.startsWith("male");
                // off is always kept. Other ids are kept when their male prefix agrees with
                // gender, so gender male keeps only male-prefixed ids and any other gender keeps
                // the rest.
                if ("off".equals(presetId) || "male".equals(gender) == malePreset) {
                    filtered.add(presetId);
                }
            }
            names = Collections.unmodifiableList(filtered);
        }
        presetNames = names;
        presetItems = new ThumbnailItemView[names.size()];
        for (int i = 0; i < presetNames.size(); i++) {
            String preset = presetNames.get(i);
            // Each item gets its own ActionRunnable carrying its preset id.
            ThumbnailItemView item = new ThumbnailItemView(this, getContext(), new ActionRunnable(25, this, preset));
            item.setTag("photo.editor.portrait.preset." + presetGroup + "." + preset);
            item.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            presetItems[i] = item;
            addView(item);
        }
        refreshItems();
        requestLayout();
    }

    public void refreshItems() {
        // Sizing differs by group: beauty items have a 56 dp image, a 16 dp title and no top
        // margin; other groups have a 31 dp image, a 20 dp title and a 9 dp top margin.
        boolean beautyGroup = "portraitBeautyPreset".equals(presetGroup);
        for (int i = 0; i < presetItems.length; i++) {
            String preset = presetNames.get(i);
            ThumbnailItemView item = presetItems[i];
            String label = BeautyPresets.getDisplayName(getContext(), presetGroup, preset);
            Bitmap image = beautyGroup ? previewBitmaps.get(preset) : null;
            boolean selected = preset.equals(selectedPreset);

            int outer = item.toPixels(beautyGroup ? 56f : 31f);
            // The container is 4 dp larger than the image it holds.
            int swatch = item.toPixels(4f) + outer;
            int topMargin = beautyGroup ? 0 : item.toPixels(9f);
            FrameLayout.LayoutParams outerParams =
                    (FrameLayout.LayoutParams) item.imageContainer.getLayoutParams();
            outerParams.width = swatch;
            outerParams.height = swatch;
            outerParams.topMargin = topMargin;
            item.imageContainer.setLayoutParams(outerParams);

            FrameLayout.LayoutParams innerParams =
                    (FrameLayout.LayoutParams) item.imageView.getLayoutParams();
            innerParams.width = outer;
            innerParams.height = outer;
            item.imageView.setLayoutParams(innerParams);

            FrameLayout.LayoutParams textParams =
                    (FrameLayout.LayoutParams) item.titleView.getLayoutParams();
            textParams.height = item.toPixels(beautyGroup ? 16f : 20f);
            item.titleView.setLayoutParams(textParams);

            // Every item is set disabled; selection changes only the bold title and the container
            // background.
            item.setEnabled(false);
            item.setSelected(selected);
            item.setContentDescription(label);
            item.titleView.setTextSize(beautyGroup ? 10f : 11f);
            item.titleView.setText(label);
            item.titleView.setTextColor(Color.argb(70, 255, 255, 255));
            item.titleView.setTypeface(Typeface.create(
                    "sans-serif",
                    selected ? Typeface.BOLD : Typeface.NORMAL));
            // Selected items pass white and 2 to createBackground; the others pass a faint white
            // at alpha 45 and 1.
            item.imageContainer.setBackground(item.createBackground(
                    0,
                    selected ? Color.WHITE : Color.argb(45, 255, 255, 255),
                    selected ? 2 : 1));

            // A preview bitmap is used only if it is present and not recycled; otherwise the item
            // falls back to the placeholder below.
            if (image != null && !image.isRecycled()) {
                item.imageView.setImageBitmap(image);
                item.imageView.setBackgroundColor(0);
            } else {
                if ("off".equals(preset)) {
                    // The off icon is cached on the item and redrawn only when it is missing,
                    // recycled or a different width, as after switching between the 56 dp and 31
                    // dp groups. The old bitmap is recycled first.
                    if (item.bitmap == null || item.bitmap.isRecycled() ||
                            item.bitmap.getWidth() != outer) {
                        if (item.bitmap != null && !item.bitmap.isRecycled()) {
                            item.bitmap.recycle();
                        }
                        Bitmap bitmap = Bitmap.createBitmap(
                                outer,
                                outer,
                                Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        paint.setColor(Color.rgb(33, 33, 33));
                        // Draws a dark filled circle crossed by a diagonal stroke from bottom-left
                        // to top-right, inset 9 dp from the edges.
                        canvas.drawCircle(outer / 2f, outer / 2f, outer / 2f, paint);
                        paint.setColor(Color.argb(210, 255, 255, 255));
                        paint.setStrokeWidth(item.host.dp(2));
                        canvas.drawLine(
                                item.host.dp(9),
                                outer - item.host.dp(9),
                                outer - item.host.dp(9),
                                item.host.dp(9),
                                paint);
                        item.bitmap = bitmap;
                    }
                }
                // Only off shows a bitmap; every other preset clears the image and relies on the
                // background colour set below.
                item.imageView.setImageBitmap("off".equals(preset) ? item.bitmap : null);
                int color;
                if (beautyGroup) {
                    // The shade uses the index in the full beautyPresetIds list, and an unknown id
                    // counts as 0. Index 3 gives 57 and rgb(57, 46, 41); index 13 gives 107,
                    // clamped to 105, and rgb(105, 94, 89).
                    int index = Math.max(0, BeautyPresets.beautyPresetIds.indexOf(preset));
                    int value = 42 + index * 5;
                    value = Math.max(38, Math.min(105, value));
                    color = Color.rgb(value, Math.max(28, value - 11), Math.max(25, value - 16));
                } else {
                    // Makeup and skin-tone ids map to fixed colours; any id not listed gets the
                    // same dark grey as the off circle.
                    color = "natural".equals(preset) ? toRgb(0.74, 0.52, 0.45)
                            : "rose".equals(preset)
                            ? toRgb(0.71, 0.25, 0.38)
                            : "coral".equals(preset)
                            ? toRgb(0.80, 0.34, 0.28)
                            : "berry".equals(preset)
                            ? toRgb(0.50, 0.15, 0.29)
                            : "nude".equals(preset)
                            ? toRgb(0.62, 0.34, 0.29)
                            : "peach".equals(preset)
                            ? toRgb(0.86, 0.43, 0.35)
                            : "plum".equals(preset)
                            ? toRgb(0.44, 0.12, 0.29)
                            : "mocha".equals(preset)
                            ? toRgb(0.48, 0.25, 0.20)
                            : "sunset".equals(preset)
                            ? toRgb(0.78, 0.25, 0.21)
                            : "coolSmoke".equals(preset)
                            ? toRgb(0.30, 0.27, 0.39)
                            : "classicRed".equals(preset)
                            ? toRgb(0.76, 0.055, 0.08)
                            : "champagne".equals(preset)
                            ? toRgb(0.76, 0.58, 0.35)
                            : "teaRose".equals(preset)
                            ? toRgb(0.69, 0.31, 0.38)
                            : "apricot".equals(preset)
                            ? toRgb(0.83, 0.42, 0.30)
                            : "wine".equals(preset)
                            ? toRgb(0.39, 0.075, 0.18)
                            : "cocoaGlow".equals(preset)
                            ? toRgb(0.52, 0.29, 0.23)
                            : "moonlight".equals(preset)
                            ? toRgb(0.60, 0.34, 0.45)
                            : "copper".equals(preset)
                            ? toRgb(0.66, 0.30, 0.20)
                            : "cherryGloss".equals(preset)
                            ? toRgb(0.82, 0.055, 0.12)
                            : "softTaupe".equals(preset)
                            ? toRgb(0.57, 0.35, 0.32)
                            : "fair".equals(preset)
                            ? toRgb(0.94, 0.81, 0.76)
                            : "pinkWhite".equals(preset)
                            ? toRgb(0.94, 0.71, 0.72)
                            : "ivory".equals(preset)
                            ? toRgb(0.91, 0.84, 0.78)
                            : "neutralBeige".equals(preset)
                            ? toRgb(0.78, 0.64, 0.53)
                            : "wheat".equals(preset)
                            ? toRgb(0.70, 0.47, 0.29)
                            : "honey".equals(preset)
                            ? toRgb(0.67, 0.43, 0.24)
                            : "olive".equals(preset)
                            ? toRgb(0.56, 0.43, 0.30)
                            : "bronze".equals(preset)
                            ? toRgb(0.43, 0.25, 0.16)
                            : "cocoa".equals(preset)
                            ? toRgb(0.32, 0.19, 0.13) : Color.rgb(33, 33, 33);
                }
                item.imageView.setBackground(item.createBackground(color, 0, 0));
            }
            // The image is drawn at 42 percent opacity whatever the selection or image source.
            item.imageView.setAlpha(0.42f);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Desired width is the item count times the item width. With density 3 and six beauty
        // items that is 6 × 192 = 1152 px, which resolveSize may replace with the parent's size.
        int itemWidth = Math.round(dp("portraitBeautyPreset".equals(presetGroup) ? 64f : 54f));
        int itemHeight = Math.round(dp(76f));
        setMeasuredDimension(
                resolveSize(presetNames.size() * itemWidth, widthMeasureSpec),
                resolveSize(itemHeight, heightMeasureSpec));
        // Every child is measured exactly at the shared item size, whatever its own preferences.
        for (ThumbnailItemView item : presetItems) {
            item.measure(
                    MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Must match the width computed in onMeasure, since items are placed at consecutive
        // multiples of it from x = 0.
        int itemWidth = Math.round(dp("portraitBeautyPreset".equals(presetGroup) ? 64f : 54f));
        int x = 0;
        for (View item : presetItems) {
            // Each item spans the strip's full measured height.
            item.layout(x, 0, x + itemWidth, getMeasuredHeight());
            x += itemWidth;
        }
    }
}
