/*
 * Builds a scrollable panel where the user picks frame, border and other effect options for one
 * camera model. Every control is drawn on the canvas, while invisible action buttons created in
 * the constructor take the taps and the accessibility focus. The constructor turns each option key
 * of the model into gallery items, one per value or one per toggle, plus an optional slider view.
 * layoutItems places those items by setting row positions, bounds and visibility, and onDraw reads
 * the same state and the current settings to paint them. Drags and flings change a single scroll
 * offset, and each change triggers a new layout before the next draw.
 */
package app.camera;

import com.mm.camera.R;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.PathInterpolator;
import android.widget.OverScroller;

import app.camera.task.CameraTask;
import app.strings.StringResources;

import com.mm.camera.CameraPickerActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class FocusedEffectsView extends ActionSceneView {
    public static final int COLOR_BACKGROUND = Color.rgb(17, 17, 17);
    public static final int COLOR_FRAME_BG = Color.rgb(41, 41, 41);
    public static final int COLOR_INACTIVE = Color.rgb(89, 89, 92);
    public static final int COLOR_ACCENT = Color.rgb(219, 79, 64);
    public static final PathInterpolator INTERPOLATOR = new PathInterpolator(0.22f, 1f, 0.36f, 1f);
    public final PressableView doneButton;
    public final Runnable listener;
    public final RecipeOptions settings;
    public final CameraModel mode;
    public final String subtitle;
    /**
     * Loads icon bitmaps by asset path for onDraw and is released when the view leaves the window.
     */
    public final BitmapLoader bitmapCache;
    /**
     * Option keys for the model in display order; the constructor and layoutItems both walk this
     * order, so the created items and the laid-out sections line up.
     */
    public final List<String> keys;
    /**
     * One entry per choice in creation order; item.path holds the option key and item.key the
     * value, or null for a toggle, and grids place values left to right in this order.
     */
    public final ArrayList<GalleryItem> items = new ArrayList<>();
    /**
     * Label baseline for each section, cleared and rebuilt on every layout; toggle keys never get
     * an entry, so onDraw draws no section label for them.
     */
    public final LinkedHashMap<String, Float> rowYPositions = new LinkedHashMap<>();
    /**
     * Knob position per toggle key, 1 when the stored value is on and 0 otherwise; onDraw prefers
     * this over the setting, and a value between 0 and 1 places the knob partway and blends the
     * track color.
     */
    public final LinkedHashMap<String, Float> toggleLevels = new LinkedHashMap<>();
    public final View lightLeakSlider;
    /**
     * Touch area of the slider row in scrolled view coordinates, set by layoutItems and given to
     * the slider view in onSceneLayout.
     */
    public final RectF scrollClip = new RectF();
    /**
     * Thin track inside scrollClip that onDraw fills in proportion to the stored percentage.
     */
    public final RectF sliderRect = new RectF();
    /**
     * contentTop, dividerY and imageTitleY are scrolled y positions recomputed from scrollOffset
     * on each layout and read by onDraw.
     */
    public float contentTop;
    public float dividerY;
    public float imageTitleY;
    /**
     * Pixels the content is moved up; every writer clamps it to the range 0 to maxScrollOffset.
     */
    public float scrollOffset;
    /**
     * Largest allowed offset from the last layout; 0 means the content fits, and then both touch
     * handlers step aside.
     */
    public float maxScrollOffset;
    public final OverScroller scroller;
    public final int touchSlop;
    public final int minFlingVelocity;
    /**
     * Down position used for the slop and direction test when deciding whether to intercept.
     */
    public float touchDownX;
    public float touchDownY;
    /**
     * Y of the previous touch event, so each move scrolls by its own delta rather than the total
     * from the down point.
     */
    public float lastTouchY;
    /**
     * Obtained lazily when touches arrive and recycled on up, cancel or detach, so it is null
     * between gestures.
     */
    public VelocityTracker velocityTracker;
    /**
     * Insets in pixels subtracted from the view edges by both layoutItems and onDraw, so positions
     * and painting agree.
     */
    public int insetTop;
    public int insetRight;
    public int insetBottom;
    public int insetLeft;

    public FocusedEffectsView(CameraPickerActivity context, CameraModel mode, String subtitle, RecipeOptions settings,
                       Runnable listener, Runnable doneListener) {
        super(context);
        this.mode = mode;
        this.subtitle = subtitle;
        this.settings = settings;
        this.listener = listener;
        this.bitmapCache = new BitmapLoader(this, layoutHelper);
        this.keys = CameraPhotoUtils.getCameraOptionKeys(mode.modelId);
        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        // Transparent so that only the rounded panel painted in onDraw shows.
        setBackgroundColor(Color.TRANSPARENT);
        setTag("camera.settings.focusedEffects");
        doneButton = addActionButton(
            "camera.settings.focusedEffects.done",
            context.getString(R.string.action_done),
            doneListener
        );
        // Slider keys (kind 4) create no items; they only request the single slider view, so
        // several such keys would still give one slider.
        boolean lightLeak = false;
        for (String key : keys) {
            int kind = CameraPhotoUtils.getOptionKind(key);
            if (kind == 4) {
                lightLeak = true;
            } else if (kind == 3) {
                addItem(key, null);
                toggleLevels.put(key, isOn(key) ? 1f : 0f);
            } else {
                // Any other kind gets one item per allowed value, in the order the value list
                // returns them.
                for (String value : (List<String>) CameraPhotoUtils.getOptionValues(mode.modelId, key)) {
                    addItem(key, value);
                }
            }
        }
        if (lightLeak) {
            // The slider is a real child view so it can take touches and focus; its bounds come
            // from scrollClip in onSceneLayout.
            View slider = new View(context);
            slider.setTag("camera.settings.focusedEffects.light_leak_percentage");
            slider.setFocusable(true);
            slider.setClickable(true);
            slider.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            slider.setOnTouchListener(new Animations.OptionTouchListener(1, this));
            addView(slider);
            lightLeakSlider = slider;
        } else {
            lightLeakSlider = null;
        }
        // Runs after every item exists, so each button gets its label and selected state from the
        // current settings.
        updateAccessibility();
    }

    /**
     * Advances a running fling by clamping the scroller's y into range and laying out again only
     * when the offset actually changes.
     */
    @Override
    public final void computeScroll() {
        if (!scroller.computeScrollOffset()) {
            return;
        }
        float next = Math.max(0f, Math.min(maxScrollOffset, scroller.getCurrY()));
        if (next != scrollOffset) {
            scrollOffset = next;
            requestLayout();
            invalidate();
        }
        // Posted even when the clamped value stays the same, so a fling pushing past either end
        // keeps polling until the scroller reports it has finished.
        postInvalidateOnAnimation();
    }

    /**
     * Places the slider child over scrollClip, rounding the float rect to whole pixels; with no
     * slider there is nothing to place.
     */
    @Override
    public final void onSceneLayout(int left, int top, int right, int bottom) {
        if (lightLeakSlider == null) {
            return;
        }
        lightLeakSlider.layout(
            Math.round(scrollClip.left),
            Math.round(scrollClip.top),
            Math.round(scrollClip.right),
            Math.round(scrollClip.bottom)
        );
    }

    /**
     * Maps an option key to a localized section label, with several frame-related keys sharing one
     * label; an unknown key is shown as the raw key.
     */
    public final String format(String key) {
        switch (key) {
            case "frame_mode":
            case "frame_type":
            case "frame_style":
            return getContext().getString(R.string.focused_frame_label);
            case "border":
            return getContext().getString(R.string.focused_border_label);
            case "frame_spacing":
            return getContext().getString(R.string.focused_spacing_label);
            case "hole_type":
            case "perforation":
            return getContext().getString(R.string.focused_perforation_label);
            case "background_type":
            return getContext().getString(R.string.focused_background_label);
            case "mask_type":
            return getContext().getString(R.string.focused_mask_label);
            case "pattern":
            return getContext().getString(R.string.focused_pattern_label);
            case "light_leak_percentage":
            return getContext().getString(R.string.focused_light_leak_label);
            case "logo":
            return getContext().getString(R.string.focused_logo_label);
            case "grain":
            return getContext().getString(R.string.focused_grain_label);
            case "borderless":
            return getContext().getString(R.string.effect_borderless);
            case "random_angle":
            return getContext().getString(R.string.effect_random_angle);
            default:
            return key;
        }
    }

    /**
     * Text for one choice: the key label alone for a toggle (null value), otherwise the key label,
     * a space and the formatted value.
     */
    public final String format(String key, String value) {
        if (value == null) {
            return format(key);
        }
        return format(key) + " " + formatOption(key, value);
    }

    /**
     * Creates one choice and its action button. The button tag joins key and value, so toggle key
     * grain tags as camera.settings.focusedEffects.grain and value 2 of pattern as
     * camera.settings.focusedEffects.pattern.2. The button is kept on the item as decoder, which
     * layout positions and onDraw checks for visibility and pressed state.
     */
    public final void addItem(String key, String value) {
        GalleryItem item = new GalleryItem(value, key);
        item.decoder = addActionButton(
            "camera.settings.focusedEffects." + key + (value == null ? "" : "." + value),
            format(key, value),
            new CameraTask(15, this, item)
        );
        items.add(item);
    }

    /**
     * Picks the icon path for a frame type, frame style or pattern value; a non-numeric value
     * counts as index 0. A null return makes onDraw draw its fallback glyph or nothing.
     */
    public final String resolveAssetPath(String key, String value) {
        int index;
        try {
            index = Integer.parseInt(value);
        } catch (RuntimeException e) {
            index = 0;
        }
        if ("frame_type".equals(key)) {
            // For the first two model checks, index 0 falls through to null, so that choice shows
            // the fallback glyph instead of an icon.
            if (mode.modelId.startsWith("mm_camera_instant_") && index > 0) {
                return "UIAssets/Settings/CameraSpecific/InstantShared/icon_instant_shared_frame_"
                    + index
                    + ".png";
            }
            if ("mm_camera_mslide".equals(mode.modelId) && index > 0) {
                return "UIAssets/Settings/CameraSpecific/MSlide/icon_dslide_frame"
                    + index
                    + ".png";
            }
            if ("mm_camera_m67".equals(mode.modelId)) {
                return "UIAssets/Settings/CameraSpecific/M67/icon_m67_frame_"
                    + index
                    + ".png";
            }
            if ("mm_camera_135n".equals(mode.modelId)) {
                // This model's files are numbered from 1, so value 0 loads file 1, which matches
                // the number that formatOption shows for it.
                return "UIAssets/Settings/CameraSpecific/N135/icon_n135_frame_"
                    + (index + 1)
                    + ".png";
            }
        } else if ("frame_style".equals(key)) {
            return "UIAssets/Settings/CameraSpecific/MonoClassic/icon_mono_classic_frame_"
                + index
                + ".png";
        } else if ("pattern".equals(key)) {
            return "UIAssets/Settings/CameraSpecific/Wide135/icon_w135_pattern_"
                + index
                + ".png";
        }
        return null;
    }

    /**
     * Turns a stored value into the caption on its cell; a non-numeric value counts as 0
     * throughout.
     */
    public final String formatOption(String key, String value) {
        int index;
        try {
            index = Integer.parseInt(value);
        } catch (RuntimeException e) {
            index = 0;
        }
        switch (key) {
            case "pattern":
            // Patterns and frame styles show one-based numbers, so value 0 reads as number 1.
            return getContext().getString(R.string.focused_pattern_number, index + 1);
            case "frame_mode":
            case "frame_style":
            return getContext().getString(R.string.focused_number_value, index + 1);
            case "background_type":
            // Value 0 is white, 1 is black and any other value is transparent; onDraw uses the
            // same meanings to pick the swatch.
            return getContext().getString(
                index == 0 ? R.string.effect_background_white : index == 1 ? R.string.effect_background_black : R.string.effect_background_transparent
            );
            case "frame_type":
            // For these model ids, 0 shows the off label and any other value shows its own number.
            // The two ids on the next line show value plus 1, and all other models show the raw
            // index.
            if (mode.modelId.startsWith("mm_camera_instant_") || "mm_camera_mslide".equals(mode.modelId)) {
                return index == 0 ? getContext().getString(R.string.effect_off) : getContext().getString(R.string.focused_number_value, index);
            }
            return getContext().getString(R.string.focused_number_value, "mm_camera_m67".equals(mode.modelId) || "mm_camera_135n".equals(mode.modelId) ? index + 1 : index);
            case "hole_type":
            return getContext().getString(
                index == 0 ? R.string.effect_background_white : index == 1 ? R.string.effect_background_black : R.string.effect_round
            );
            case "mask_type":
            // 0 shows R and any other number shows S; a non-numeric value parses as 0 and so shows
            // R.
            return index == 0 ? "R" : "S";
            case "frame_spacing":
            // Reformats the parsed number, so a non-numeric spacing value shows as 0.
            return Integer.toString(index);
        }
        // Other keys show the stored value unchanged.
        return value;
    }

    /**
     * Scales the bitmap uniformly to fit inside bounds shrunk by inset on each side, centered in
     * bounds. Example: bounds 100x60, inset 5 and bitmap 200x100 give room 90x50 and scale
     * min(0.45, 0.5) = 0.45, so the bitmap is drawn at 90x45. The room is floored at 1 px, so a
     * tiny bounds never gives a zero or negative scale.
     */
    public final void drawBitmapFit(Canvas canvas, Bitmap bitmap, RectF bounds, float inset) {
        float width = Math.max(1f, bounds.width() - inset * 2f);
        float height = Math.max(1f, bounds.height() - inset * 2f);
        float scale = Math.min(width / bitmap.getWidth(), height / bitmap.getHeight());
        float drawWidth = bitmap.getWidth() * scale;
        float drawHeight = bitmap.getHeight() * scale;
        canvas.drawBitmap(
            bitmap,
            null,
            new RectF(
                bounds.centerX() - drawWidth / 2f,
                bounds.centerY() - drawHeight / 2f,
                bounds.centerX() + drawWidth / 2f,
                bounds.centerY() + drawHeight / 2f
            ),
            fillPaint
        );
    }

    /**
     * True only for the exact stored string on; null or any other value counts as off.
     */
    public final boolean isOn(String key) {
        return "on".equals(settings.getOptionValue(mode.modelId, key));
    }

    @Override
    public final void onDetachedFromWindow() {
        // Stops any fling, frees cached bitmaps and returns the velocity tracker before the
        // superclass detach runs.
        scroller.abortAnimation();
        bitmapCache.release();
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Paints from the positions layoutItems last computed: first the fixed header, then a clipped
     * region with the model header, divider, section labels, each visible item drawn by its kind,
     * and the slider. The save before clipRect is paired with the final restore, and the item
     * branch that saves again restores itself.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float x = insetLeft;
        float right = getWidth() - insetRight;
        float top = insetTop;
        float centerX = (x + right) / 2f;
        float y = top + dpToPx(72f);
        float bottom = getHeight() - insetBottom;
        // The background extends 20dp below the view, so its bottom rounded corners fall outside
        // and only the top corners show.
        drawRoundedPanel(16f, COLOR_BACKGROUND, canvas, new RectF(0f, 0f, getWidth(), getHeight() + dpToPx(20f)));
        // Small grey bar centered near the top edge, 38dp wide and 5dp tall.
        drawRoundedPanel(
            3f,
            Color.rgb(92, 92, 92),
            canvas,
            new RectF(centerX - dpToPx(19f), top + dpToPx(8f), centerX + dpToPx(19f), top + dpToPx(13f))
        );
        drawText(centerX, top + dpToPx(51f), 17f, Color.WHITE, canvas, Paint.Align.CENTER, StringResources.localize(getContext(), "\u8fb9\u6846\u6837\u5f0f"), true);
        drawText(right - dpToPx(20f), top + dpToPx(51f), 15f, Color.WHITE, canvas, Paint.Align.RIGHT, getContext().getString(R.string.action_done), true);
        canvas.save();
        // Clips everything below the 72dp header, so scrolled content slides under it and never
        // covers the title or the done text.
        canvas.clipRect(x, y, right, bottom);
        // Model thumbnail, 72dp square, placed from contentTop so it scrolls with the content.
        RectF thumbnail = new RectF(x + dpToPx(24f), contentTop + dpToPx(20f), x + dpToPx(96f), contentTop + dpToPx(92f));
        Bitmap bitmap = bitmapCache.loadBitmap(CameraMediaUtils.getCameraIconPath(mode.modelId));
        if (bitmap != null) {
            drawBitmapFit(canvas, bitmap, thumbnail, dpToPx(2f));
        }
        drawText(x + dpToPx(112f), contentTop + dpToPx(48f), 22f, Color.WHITE, canvas, Paint.Align.LEFT, mode.name, true);
        drawText(x + dpToPx(112f), contentTop + dpToPx(72f), 13f, MUTED_TEXT_COLOR, canvas, Paint.Align.LEFT, subtitle == null ? "" : subtitle, false);
        // Reset pill; its label switches to the profile reset text when the mode is an
        // ExtendedRecipe.
        RectF resetBounds = new RectF(right - dpToPx(74f), contentTop + dpToPx(44f), right - dpToPx(24f), contentTop + dpToPx(68f));
        drawRoundedPanel(12f, Color.WHITE, canvas, resetBounds);
        drawText(
            resetBounds.centerX(),
            resetBounds.centerY() + dpToPx(4f),
            10f,
            Color.BLACK,
            canvas,
            Paint.Align.CENTER,
            getContext().getString(mode instanceof ExtendedRecipe ? R.string.effect_reset_profile : R.string.action_reset),
            true
        );
        fillPaint.setColor(Color.argb(26, 255, 255, 255));
        fillPaint.setStrokeWidth(dpToPx(1f));
        // Faint divider between the model header and the option sections, at the y computed in
        // layoutItems.
        canvas.drawLine(x + dpToPx(18f), dividerY, right - dpToPx(18f), dividerY, fillPaint);
        drawText(x + dpToPx(24f), imageTitleY, 22f, Color.WHITE, canvas, Paint.Align.LEFT, StringResources.localize(getContext(), "\u6210\u50cf"), true);
        // Section labels are drawn only for keys that layoutItems gave a row position; toggle rows
        // carry their own label.
        for (String key : keys) {
            Float rowY = rowYPositions.get(key);
            if (rowY == null) {
                continue;
            }
            String label = format(key);
            drawText(x + dpToPx(24f), rowY, 15f, MUTED_TEXT_COLOR, canvas, Paint.Align.LEFT, label, true);
            // The slider section also shows its stored value as a percentage at the right edge.
            if ("light_leak_percentage".equals(key)) {
                String value = settings.getOptionValue(mode.modelId, key) + "%";
                drawText(right - dpToPx(24f), rowY, 18f, Color.WHITE, canvas, Paint.Align.RIGHT, value, true);
            }
        }
        // Items that layoutItems marked invisible lie outside the visible area and are skipped.
        for (GalleryItem item : items) {
            if (item.decoder.getVisibility() != VISIBLE) {
                continue;
            }
            String path = item.path;
            int kind = CameraPhotoUtils.getOptionKind(path);
            RectF bounds = item.bounds;
            
            // Toggle row: label at the left, switch at the right. The track color blends each
            // channel linearly from the inactive grey to the accent by the clamped level; at level
            // 0.5 the red channel is 89 + (219 - 89) * 0.5 = 154.
            if (kind == 3) {
                drawText(bounds.left, bounds.centerY() + dpToPx(6f), 17, Color.WHITE, canvas, Paint.Align.LEFT, format(path), true);
                // Uses the stored level when there is one, otherwise derives it from the setting.
                float level = toggleLevels.containsKey(path) ? toggleLevels.get(path) : isOn(path) ? 1f : 0f;
                float trackHeight = dpToPx(28f);
                RectF track = new RectF(bounds.right - dpToPx(62.333336f), bounds.centerY() - trackHeight / 2f, bounds.right, bounds.centerY() + trackHeight / 2f);
                float clamped = Math.max(0f, Math.min(1f, level));
                int trackColor = Color.rgb(
                    Math.round(Color.red(COLOR_INACTIVE) + (Color.red(COLOR_ACCENT) - Color.red(COLOR_INACTIVE)) * clamped),
                    Math.round(Color.green(COLOR_INACTIVE) + (Color.green(COLOR_ACCENT) - Color.green(COLOR_INACTIVE)) * clamped),
                    Math.round(Color.blue(COLOR_INACTIVE) + (Color.blue(COLOR_ACCENT) - Color.blue(COLOR_INACTIVE)) * clamped)
                );
                drawRoundedPanel(14f, trackColor, canvas, track);
                float thumbWidth = dpToPx(36.333336f);
                float thumbHeight = dpToPx(24f);
                float thumbInset = dpToPx(2f);
                // The knob follows the unclamped level; only the track color is clamped.
                float thumbX = track.left + thumbInset + (track.width() - thumbWidth - thumbInset * 2f) * level;
                drawRoundedPanel(
                    12f, Color.WHITE, canvas,
                    new RectF(thumbX, track.top + thumbInset, thumbX + thumbWidth, track.top + thumbInset + thumbHeight)
                );
            } else if (kind == 2) {
                // Segmented choice: a light fill with black text when selected, dark with white
                // text otherwise.
                boolean selected = item.key.equals(settings.getOptionValue(mode.modelId, path));
                drawRoundedPanel(5f, Color.rgb(selected ? 235 : 48, selected ? 235 : 48, selected ? 237 : 51), canvas, bounds);
                drawText(bounds.centerX(), bounds.centerY() + dpToPx(5f), 13f, selected ? Color.BLACK : Color.WHITE, canvas, Paint.Align.CENTER, formatOption(path, item.key), true);
            } else if ("background_type".equals(path)) {
                // Background swatch card: value 2 shows the transparent icon, and 0 or 1 shows a
                // white or black shape.
                boolean selected = item.key.equals(settings.getOptionValue(mode.modelId, path));
                drawRoundedPanel(6f, selected ? Color.argb(56, 255, 255, 255) : Color.argb(18, 255, 255, 255), canvas, bounds);
                int background;
                try {
                    background = Integer.parseInt(item.key);
                } catch (RuntimeException e) {
                    background = 0;
                }
                float centerX2 = bounds.centerX();
                float centerY = bounds.top + dpToPx(25f);
                if (background == 2) {
                    Bitmap transparent = bitmapCache.loadBitmap("UIAssets/Settings/EffectControls/icon_background_transparent.png");
                    if (transparent != null) {
                        drawBitmapFit(canvas, transparent, new RectF(centerX2 - dpToPx(15f), centerY - dpToPx(15f), centerX2 + dpToPx(15f), centerY + dpToPx(15f)), 0f);
                    }
                } else {
                    boolean instantCamera = mode.modelId.startsWith("mm_camera_instant_");
                    // Models whose id has this prefix get a hexagon and others a circle; the black
                    // shape gets a faint outline so it stays visible on the dark card.
                    if (instantCamera) {
                        float radius = dpToPx(15f);
                        int fillColor = background == 0 ? Color.WHITE : Color.BLACK;
                        boolean showStroke = background == 1;
                        Path hexagon = new Path();
                        for (int i = 0; i < 6; i++) {
                            // Angles step 60 degrees starting at minus 90, so the first vertex
                            // points straight up and the hexagon stands on a point.
                            double angle = i * (Math.PI / 3.0) - Math.PI / 2.0;
                            float px = centerX2 + radius * (float) Math.cos(angle);
                            float py = centerY + radius * (float) Math.sin(angle);
                            if (i == 0) {
                                hexagon.moveTo(px, py);
                            } else {
                                hexagon.lineTo(px, py);
                            }
                        }
                        hexagon.close();
                        fillPaint.setColor(fillColor);
                        fillPaint.setStyle(Paint.Style.FILL);
                        canvas.drawPath(hexagon, fillPaint);
                        if (showStroke) {
                            fillPaint.setStyle(Paint.Style.STROKE);
                            fillPaint.setStrokeWidth(dpToPx(1f));
                            fillPaint.setColor(Color.argb(102, 255, 255, 255));
                            canvas.drawPath(hexagon, fillPaint);
                            fillPaint.setStyle(Paint.Style.FILL);
                        }
                    } else {
                        fillPaint.setColor(background == 0 ? Color.WHITE : Color.BLACK);
                        canvas.drawCircle(centerX2, centerY, dpToPx(15f), fillPaint);
                        if (background == 1) {
                            fillPaint.setStyle(Paint.Style.STROKE);
                            fillPaint.setStrokeWidth(dpToPx(1f));
                            fillPaint.setColor(Color.argb(89, 255, 255, 255));
                            canvas.drawCircle(centerX2, centerY, dpToPx(15f), fillPaint);
                            fillPaint.setStyle(Paint.Style.FILL);
                        }
                    }
                }
                drawText(centerX2, bounds.bottom - dpToPx(10f), 13f, Color.WHITE, canvas, Paint.Align.CENTER, formatOption(path, item.key), true);
            } else if ("pattern".equals(path)) {
                // Pattern card: only the icon, inset 8dp, with no caption.
                boolean selected = item.key.equals(settings.getOptionValue(mode.modelId, path));
                drawRoundedPanel(6f, selected ? Color.argb(56, 255, 255, 255) : Color.argb(18, 255, 255, 255), canvas, bounds);
                Bitmap pattern = bitmapCache.loadBitmap(resolveAssetPath(path, item.key));
                if (pattern != null) {
                    drawBitmapFit(canvas, pattern, bounds, dpToPx(8f));
                }
            } else {
                // Frame card for the remaining grid keys. It shrinks 3% while its button is
                // pressed and shows the icon or a fallback glyph, a value caption and, when
                // selected, a check badge. The save here is undone by the restore at the end of
                // the branch, so the press scale does not carry over to later items.
                boolean selected = item.key.equals(settings.getOptionValue(mode.modelId, path));
                canvas.save();
                if (item.decoder.isPressed()) {
                    canvas.scale(0.97f, 0.97f, bounds.centerX(), bounds.centerY());
                }
                drawRoundedPanel(6f, selected ? Color.argb(51, 255, 255, 255) : Color.argb(18, 255, 255, 255), canvas, bounds);
                fillPaint.setStyle(Paint.Style.STROKE);
                fillPaint.setStrokeWidth(dpToPx(selected ? 2f : 1f));
                fillPaint.setColor(selected ? Color.WHITE : Color.argb(31, 255, 255, 255));
                canvas.drawRoundRect(bounds, dpToPx(6f), dpToPx(6f), fillPaint);
                fillPaint.setStyle(Paint.Style.FILL);
                RectF frame = new RectF(bounds.left + dpToPx(8f), bounds.top + dpToPx(8f), bounds.right - dpToPx(8f), bounds.bottom - dpToPx(26f));
                drawRoundedPanel(4f, COLOR_FRAME_BG, canvas, frame);
                Bitmap image = bitmapCache.loadBitmap(resolveAssetPath(path, item.key));
                if (image != null) {
                    drawBitmapFit(canvas, image, frame, dpToPx(7f));
                } else {
                    float left = frame.centerX() - dpToPx(13f);
                    float right2 = frame.centerX() + dpToPx(13f);
                    float topLine = frame.centerY() - dpToPx(8f);
                    float bottomLine = frame.centerY() + dpToPx(8f);
                    fillPaint.setStyle(Paint.Style.STROKE);
                    fillPaint.setStrokeWidth(dpToPx(2.3f));
                    fillPaint.setStrokeCap(Paint.Cap.ROUND);
                    fillPaint.setColor(Color.WHITE);
                    Path lines = new Path();
                    lines.moveTo(left, topLine);
                    lines.cubicTo(frame.centerX() - dpToPx(2f), topLine, frame.centerX() + dpToPx(2f), bottomLine, right2, bottomLine);
                    lines.moveTo(left, bottomLine);
                    lines.cubicTo(frame.centerX() - dpToPx(2f), bottomLine, frame.centerX() + dpToPx(2f), topLine, right2, topLine);
                    lines.moveTo(right2 - dpToPx(5f), topLine - dpToPx(4f));
                    lines.lineTo(right2, topLine);
                    lines.lineTo(right2 - dpToPx(5f), topLine + dpToPx(4f));
                    lines.moveTo(right2 - dpToPx(5f), bottomLine - dpToPx(4f));
                    lines.lineTo(right2, bottomLine);
                    lines.lineTo(right2 - dpToPx(5f), bottomLine + dpToPx(4f));
                    canvas.drawPath(lines, fillPaint);
                    // Cap and style are reset because fillPaint is shared by all drawing in this
                    // view.
                    fillPaint.setStrokeCap(Paint.Cap.BUTT);
                    fillPaint.setStyle(Paint.Style.FILL);
                }
                drawText(bounds.centerX(), bounds.bottom - dpToPx(9f), 12f, Color.WHITE, canvas, Paint.Align.CENTER, formatOption(path, item.key), true);
                if (selected) {
                    float badgeX = bounds.right - dpToPx(15f);
                    float badgeY = bounds.top + dpToPx(15f);
                    fillPaint.setColor(Color.WHITE);
                    canvas.drawCircle(badgeX, badgeY, dpToPx(9.5f), fillPaint);
                    fillPaint.setStyle(Paint.Style.STROKE);
                    fillPaint.setStrokeWidth(dpToPx(2f));
                    fillPaint.setStrokeCap(Paint.Cap.ROUND);
                    fillPaint.setColor(Color.BLACK);
                    Path check = new Path();
                    check.moveTo(badgeX - dpToPx(4f), badgeY);
                    check.lineTo(badgeX - dpToPx(1f), badgeY + dpToPx(3f));
                    check.lineTo(badgeX + dpToPx(5f), badgeY - dpToPx(4f));
                    canvas.drawPath(check, fillPaint);
                    fillPaint.setStrokeCap(Paint.Cap.BUTT);
                    fillPaint.setStyle(Paint.Style.FILL);
                }
                canvas.restore();
            }
        }
        // Slider: a grey track, white fill up to the percentage and a knob at its end that grows
        // while pressed. Example: a 300 px track at 40 percent fills 120 px. A non-numeric stored
        // value counts as 0.
        if (lightLeakSlider != null && lightLeakSlider.getVisibility() == VISIBLE) {
            drawRoundedPanel(3f, Color.rgb(68, 68, 68), canvas, sliderRect);
            int percentage;
            try {
                percentage = Integer.parseInt(settings.getOptionValue(mode.modelId, "light_leak_percentage"));
            } catch (RuntimeException e) {
                percentage = 0;
            }
            float filledRight = sliderRect.left + sliderRect.width() * percentage / 100f;
            drawRoundedPanel(3f, Color.WHITE, canvas, new RectF(sliderRect.left, sliderRect.top, filledRight, sliderRect.bottom));
            fillPaint.setColor(Color.WHITE);
            canvas.drawCircle(filledRight, sliderRect.centerY(), dpToPx(lightLeakSlider.isPressed() ? 13f : 11f), fillPaint);
        }
        // Matches the save made before clipRect.
        canvas.restore();
    }

    /**
     * Takes a gesture from the child buttons only once it moves vertically past touch slop and
     * more than it moves sideways. With nothing to scroll it never intercepts.
     */
    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        if (maxScrollOffset <= 0f) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.abortAnimation();
                touchDownX = event.getX();
                touchDownY = event.getY();
                lastTouchY = touchDownY;
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                }
                velocityTracker.addMovement(event);
                // Returns false so the child button still gets the down and taps keep working;
                // only the start point and velocity are recorded.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                }
                velocityTracker.addMovement(event);
                float dx = Math.abs(event.getX() - touchDownX);
                float dy = Math.abs(event.getY() - touchDownY);
                // Example with slop 24 px: 30 px down and 10 px across intercepts, while 30 px
                // down and 30 px across does not.
                return dy > touchSlop && dy > dx;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Runs layoutItems before the superclass layout, so item bounds and scrollClip are current
     * when super.onLayout runs.
     */
    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutItems(false);
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Drags scroll by the finger's movement since the last event, clamped to the range, and a fast
     * enough lift starts a fling. Example: offset 100, lastTouchY 500 and the finger now at 460
     * move the offset to 140.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (maxScrollOffset <= 0f) {
            return super.onTouchEvent(event);
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.abortAnimation();
                touchDownX = event.getX();
                touchDownY = event.getY();
                lastTouchY = touchDownY;
                // Returning true claims the gesture, so later moves and the up come here.
                return true;
            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                float next = Math.max(0f, Math.min(maxScrollOffset, scrollOffset + lastTouchY - y));
                if (next != scrollOffset) {
                    scrollOffset = next;
                    requestLayout();
                    invalidate();
                }
                lastTouchY = y;
                return true;
            case MotionEvent.ACTION_UP:
                if (velocityTracker != null) {
                    // Velocity is in pixels per second, capped at the system maximum. It is
                    // negated because an upward finger has a negative y velocity but must raise
                    // the offset.
                    velocityTracker.computeCurrentVelocity(1000, ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity());
                    int velocityY = Math.round(velocityTracker.getYVelocity());
                    if (Math.abs(velocityY) >= minFlingVelocity) {
                        // The fling runs from the current offset with y limited to 0 through
                        // maxScrollOffset and x fixed at 0; computeScroll applies it each frame.
                        scroller.fling(0, Math.round(scrollOffset), 0, -velocityY, 0, 0, 0, Math.round(maxScrollOffset));
                        postInvalidateOnAnimation();
                    }
                }
                // Falls through to release the tracker.
            case MotionEvent.ACTION_CANCEL:
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
        }
        return true;
    }

    /**
     * Computes every position from the top inset down, subtracting scrollOffset, then records the
     * scroll range. Sections follow the order of keys: kind 1 is a grid, kind 2 an evenly split
     * row, kind 3 one toggle row and kind 4 the slider row. Each section sets the bounds and
     * visibility of its items and advances y.
     */
    public final void layoutItems(boolean afterScrollAdjust) {
        float x = insetLeft;
        float right = getWidth() - insetRight;
        float top = insetTop;
        float start = top + dpToPx(72f);
        float bottom = getHeight() - insetBottom;
        // The done button sits in the fixed header and does not move with scrolling.
        setActionBounds(doneButton, new RectF(right - dpToPx(78f), top + dpToPx(20f), right - dpToPx(12f), top + dpToPx(66f)));
        rowYPositions.clear();
        // Content starts right under the 72dp header and moves up by the offset; the divider sits
        // 112dp lower, below the model header.
        contentTop = start - scrollOffset;
        dividerY = contentTop + dpToPx(112f);
        float y = dividerY + dpToPx(24f);
        imageTitleY = y + dpToPx(22f);
        y += dpToPx(44f);
        for (String key : keys) {
            int kind = CameraPhotoUtils.getOptionKind(key);
            if (kind == 1) {
                rowYPositions.put(key, y + dpToPx(15f));
                y += dpToPx(28f);
                ArrayList<GalleryItem> group = itemsFor(key);
                int columns;
                if ("frame_style".equals(key)) {
                    columns = 4;
                } else if ("frame_type".equals(key) && "mm_camera_135n".equals(mode.modelId)) {
                    columns = 2;
                } else {
                    columns = 3;
                }
                float gap = dpToPx(10f);
                // Example at density 3 with a 1080 px usable width and 3 columns: (1080 - 144 - 2
                // * 30) / 3 = 292 px per cell.
                float cellWidth = (right - x - dpToPx(48f) - gap * (columns - 1)) / columns;
                // Cells are 58dp tall for patterns, 72dp for backgrounds and 110dp for frame
                // cards.
                float cellHeight = dpToPx("pattern".equals(key) || "background_type".equals(key) ? "pattern".equals(key) ? 58 : 72 : 110);
                float columnSpace = cellWidth + gap;
                float rowSpace = cellHeight + gap;
                for (int i = 0; i < group.size(); i++) {
                    int row = i / columns;
                    int column = i % columns;
                    float left = x + dpToPx(24f) + column * columnSpace;
                    float top2 = y + row * rowSpace;
                    layoutItem(group.get(i), left, top2, left + cellWidth, top2 + cellHeight, start, bottom);
                }
                // Rounds up so a partly filled last row still counts, and always reserves at least
                // one row, so an empty group keeps its height. Example: 7 items in 3 columns gives
                // 3 rows, taking 3 cell heights plus 2 gaps plus dpToPx(20).
                int rows = Math.max(1, (group.size() + columns - 1) / columns);
                y += rows * cellHeight + Math.max(0, rows - 1) * gap + dpToPx(20f);
            } else if (kind == 2) {
                rowYPositions.put(key, y + dpToPx(15f));
                y += dpToPx(28f);
                ArrayList<GalleryItem> group = itemsFor(key);
                float left = x + dpToPx(24f);
                // Splits the row width evenly among the values; Math.max avoids dividing by zero
                // for an empty group.
                float cellWidth = (right - x - dpToPx(48f)) / Math.max(1, group.size());
                for (int i = 0; i < group.size(); i++) {
                    layoutItem(group.get(i), left + i * cellWidth, y, left + (i + 1) * cellWidth, y + dpToPx(34f), start, bottom);
                }
                y += dpToPx(54f);
            } else if (kind == 3) {
                // Uses the first item for the key; the constructor makes exactly one item per
                // toggle key.
                GalleryItem found = null;
                for (GalleryItem c : items) {
                    if (key.equals(c.path)) {
                        found = c;
                        break;
                    }
                }
                if (found != null) {
                    layoutItem(found, x + dpToPx(24f), y, right - dpToPx(24f), y + dpToPx(54f), start, bottom);
                }
                // Advances even when no item was found, so later sections keep their place.
                y += dpToPx(58f);
            } else if (kind == 4) {
                rowYPositions.put(key, y + dpToPx(20f));
                // The slider touch area spans 52dp starting 30dp below the section top. The slider
                // stays visible while any part of that area overlaps the visible region.
                scrollClip.set(x + dpToPx(24f), y + dpToPx(30f), right - dpToPx(24f), y + dpToPx(82f));
                sliderRect.set(scrollClip.left + dpToPx(2f), scrollClip.top + dpToPx(24f), scrollClip.right - dpToPx(2f), scrollClip.top + dpToPx(30f));
                boolean visible = scrollClip.bottom > start && scrollClip.top < bottom;
                if (lightLeakSlider != null) {
                    lightLeakSlider.setVisibility(visible ? VISIBLE : INVISIBLE);
                }
                y += dpToPx(102f);
            }
        }
        // y is in scrolled coordinates, so adding scrollOffset back gives the content's unscrolled
        // bottom. The maximum then does not depend on the current offset. Example at density 3:
        // contentBottom 1500 px, bottom 1000 px, dpToPx(24) = 72 px, so maxOffset = 1500 + 72 - 1000 =
        // 572 px. If the content fits, this is 0, which also turns off the custom touch handling.
        float contentBottom = y + scrollOffset;
        float maxOffset = Math.max(0f, contentBottom + dpToPx(24f) - bottom);
        maxScrollOffset = maxOffset;
        float next = Math.max(0f, Math.min(maxOffset, scrollOffset));
        // A clamp triggers one more pass with the corrected offset, and the flag stops further
        // recursion. Example: if the content shrinks so the maximum falls to 300 while scrolled at
        // 500, the offset becomes 300 and everything is placed again.
        if (!afterScrollAdjust && next != scrollOffset) {
            scrollOffset = next;
            layoutItems(true);
        }
    }

    /**
     * Items for one key in creation order, which is the value order from the constructor; a new
     * list is built on each call.
     */
    public final ArrayList<GalleryItem> itemsFor(String key) {
        ArrayList<GalleryItem> group = new ArrayList<>();
        for (GalleryItem item : items) {
            if (key.equals(item.path)) {
                group.add(item);
            }
        }
        return group;
    }

    /**
     * Stores the bounds on the item and moves its button there. The button is hidden when the cell
     * lies wholly above the header edge or below the bottom inset, and partly visible cells stay
     * visible. onDraw skips hidden buttons.
     */
    public final void layoutItem(GalleryItem item, float left, float top, float right, float bottom, float visibleTop, float visibleBottom) {
        item.bounds.set(left, top, right, bottom);
        setActionBounds(item.decoder, item.bounds);
        item.decoder.setVisibility(bottom > visibleTop && top < visibleBottom ? VISIBLE : INVISIBLE);
    }

    /**
     * Sets each button's selected flag and spoken label from the settings at the time of the call.
     * Toggles are compared against on and other items against their own value.
     */
    public final void updateAccessibility() {
        for (GalleryItem item : items) {
            boolean selected;
            if (item.key == null) {
                selected = isOn(item.path);
            } else {
                selected = item.key.equals(settings.getOptionValue(mode.modelId, item.path));
            }
            item.decoder.setSelected(selected);
            item.decoder.setContentDescription(format(item.path, item.key) + (selected ? ", " + getContext().getString(R.string.a11y_selected) : ""));
        }
        if (lightLeakSlider != null) {
            // Speaks the slider as its label followed by the stored percentage.
            lightLeakSlider.setContentDescription(format("light_leak_percentage") + " " + settings.getOptionValue(mode.modelId, "light_leak_percentage") + "%");
        }
    }
}
