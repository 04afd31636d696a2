/*
 * Draws a bottom-sheet picker of camera styles grouped by scene tag, entirely on a Canvas, and
 * handles its gestures. layoutSheet computes the header, chip strip and card grid geometry from
 * the current scroll offsets and rebuilds tagItems, the list of tappable regions, while onDraw
 * paints the same geometry, so the two must stay in step. onTouchEvent routes each gesture into
 * dragging the sheet down, scrolling the grid or the chip strip with rubber-band overshoot, or
 * tapping a region, and computeScroll advances flings and snap-backs. Tag data comes from a
 * bundled JSON index or, failing that, from the tags on the built-in styles. Hidden styles live in
 * the catalog's hiddenIds and are toggled by card taps, and card icons load on a two-thread
 * executor.
 */
package app.camera;

import com.mm.camera.R;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import app.catalog.CameraCatalog;
import app.camera.task.CameraTask;
import app.strings.StringResources;
import app.camera.mapping.ButtonIdMapper;
import app.input.AnimatorUpdateDispatcher;
import app.sheet.DispatchRunnable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public final class SceneTagSheetView extends View {
    public static final int ACCENT_COLOR = Color.rgb(81, 220, 235);
    public static final int CARD_COLOR = Color.rgb(17, 17, 17);
    public static final int CHIP_COLOR = Color.rgb(26, 26, 26);
    public static final int CHIP_STROKE_COLOR = Color.argb(36, 255, 255, 255);
    public static final int COUNT_COLOR = Color.argb(128, 255, 255, 255);

    public final Activity activity;
    public final FilterPresetSelector tagStore;
    public final MediaExporter callback;
    public final PromptState tagIndex;
    /**
     * Two worker threads decode card icons; drawCardImage stops scheduling onto it once destroyed
     * is set, and handles rejected submissions.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Asset paths with a load already queued, so each missing icon is submitted once however many
     * frames draw it; a synchronized set so it can be read and changed from more than one thread.
     */
    public final Set pendingLoads = Collections.synchronizedSet(new LinkedHashSet());
    /**
     * Shared by every shape and bitmap draw; methods that change its style, cap or alpha put them
     * back to filled, butt-capped and opaque before returning.
     */
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Typeface mediumTypeface;
    public final Typeface boldTypeface;
    public final Typeface roundedTypeface;
    /**
     * Hit regions rebuilt by every layoutSheet call: kinds 1 and 2 are the left and right header
     * areas, 3 the filter chips (label holds the tag, null for the all chip) and 4 the visible
     * cards (style holds the model).
     */
    public final ArrayList tagItems = new ArrayList();
    public final RectF sheetRect = new RectF();
    public final RectF gridRect = new RectF();
    /**
     * Handle zone, 96dp wide and 30dp tall at the top centre; a touch that lands here drags the
     * whole sheet instead of scrolling.
     */
    public final RectF headerRect = new RectF();
    public final ResourceBitmapLoader bitmapCache;
    public final int touchSlop;
    public final int minFlingVelocity;
    public final int maxFlingVelocity;
    public final OverScroller scrollerY;
    public final OverScroller scrollerX;

    /**
     * Styles shown in the first and second groups, recomputed through filterTags whenever
     * selectedTag changes.
     */
    public List primaryTags = Collections.emptyList();
    public List secondaryTags = Collections.emptyList();
    /**
     * Tag of the selected filter chip; null means the all chip, which shows every style.
     */
    public String selectedTag;

    public int leftPadding;
    public int topPadding;
    public int rightPadding;
    public int bottomPadding;

    public float headerTop;
    public float headerBottom;
    /**
     * Scroll offsets in pixels; during a drag they may leave the range 0 to max by the rubber-band
     * amount, and the release handler snaps them back.
     */
    public float scrollY;
    public float maxScrollY;
    public float scrollX;
    public float maxScrollX;
    /**
     * Finger position and scroll offsets at ACTION_DOWN; move handling measures deltas from these
     * rather than from the previous event.
     */
    public float touchDownX;
    public float touchDownY;
    public float downScrollY;
    public float downScrollX;
    // 1 idle, 2 dragging the sheet by its handle, 3 vertical scroll, 4 horizontal chip scroll
    public int touchMode = 1;
    /**
     * Set once the finger passes touchSlop and the gesture is locked to one axis; a release with
     * it still false counts as a tap.
     */
    public boolean directionDecided;
    public VelocityTracker velocityTracker;
    public ValueAnimator translationAnimator;
    public boolean destroyed;

    public SceneTagSheetView(
            Activity activity,
            FilterPresetSelector tagStore,
            MediaExporter callback
    ) {
        super(activity);
        this.activity = activity;
        this.tagStore = tagStore;
        this.callback = callback;
        this.tagIndex = loadTags(CameraMediaUtils.cameraPresets, CameraMediaUtils.cameraProfiles);

        // selectedTag is still null here, so both groups start with every profile and preset.
        this.primaryTags = filterTags(CameraMediaUtils.cameraProfiles);
        this.secondaryTags = filterTags(CameraMediaUtils.cameraPresets);

        this.bitmapCache = new ResourceBitmapLoader(activity);

        ViewConfiguration configuration = ViewConfiguration.get(activity);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        scrollerY = new OverScroller(activity);
        scrollerX = new OverScroller(activity);

        Typeface base = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        mediumTypeface = base;
        boldTypeface = Typeface.create("sans-serif", Typeface.BOLD);
        roundedTypeface = Typeface.create("sans-serif-rounded", Typeface.BOLD);

        setBackgroundColor(Color.TRANSPARENT);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setContentDescription(activity.getString(R.string.camera_chip_tag));
        textPaint.setLetterSpacing(0.0f);
    }

    // Falls back to the tags declared on the built-in styles when the bundled JSON can't be read.
    private PromptState loadTags(ExtendedRecipe[] cameraPresets, CameraModel[] cameraProfiles) {
        // Reads the whole JSON asset into memory in 4 KB chunks and hands the UTF-8 text to
        // PromptState.parseSceneTags; any exception on the way switches to the fallback.
        try (InputStream stream = ProtectedResources.openResource(activity, ResourceBitmapLoader.toCachePath("Recipes/camera_scene_tags.json"))) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
            return PromptState.parseSceneTags(new String(output.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception exception) {
            // Fallback index: primary is the de-duplicated union of every style's tags in
            // first-seen order, profiles before presets, and secondary maps each style's tagKey to
            // its own tag list, a later style with the same tagKey replacing the earlier list.
            Set primary = new LinkedHashSet();
            LinkedHashMap secondary = new LinkedHashMap();
            ArrayList styles = new ArrayList();
            Collections.addAll(styles, cameraProfiles);
            Collections.addAll(styles, cameraPresets);
            for (Object entry : styles) {
                CameraModel style = (CameraModel) entry;
                ArrayList tags = new ArrayList();
                Collections.addAll(tags, style.tags);
                primary.addAll(tags);
                secondary.put(style.tagKey, tags);
            }
            return new PromptState(new ArrayList(primary), secondary);
        }
    }

    /**
     * Keeps input order; with no selected tag every item passes, otherwise only items whose tag
     * list in tagIndex.secondary contains the tag, and an item missing from the index is dropped.
     */
    public final ArrayList filterTags(CameraModel[] items) {
        ArrayList filtered = new ArrayList();
        for (CameraModel item : items) {
            if (selectedTag != null) {
                List itemTags = (List) ((Map) tagIndex.secondary).get(item.tagKey);
                if (itemTags == null) {
                    itemTags = Collections.emptyList();
                }
                if (!itemTags.contains(selectedTag)) {
                    continue;
                }
            }
            filtered.add(item);
        }
        return filtered;
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        layoutSheet(width, height);
    }

    public final void layoutSheet(int width, int height) {
        // Skipped until the view has a real size, since every rectangle below is derived from it.
        if (width <= 0 || height <= 0) {
            return;
        }
        headerTop = Math.max(dp(10.0F), (float) topPadding);
        // The sheet runs 20dp past the bottom edge so only its top corners show rounded.
        sheetRect.set(leftPadding, headerTop, width - rightPadding, height + dp(20.0F));
        headerBottom = headerTop + dp(68.0F);
        gridRect.set(leftPadding, headerBottom, width - rightPadding, Math.max(headerBottom, height - bottomPadding));

        float center = width / 2.0F;
        headerRect.set(Math.max(leftPadding, center - dp(48.0F)), headerTop, Math.min(width - rightPadding, center + dp(48.0F)), headerTop + dp(30.0F));

        tagItems.clear();
        // Header hit areas: kind 1 spans 100dp on the left under the Reset label, kind 2 spans
        // 80dp on the right under Done.
        tagItems.add(new RegionLabel(1, new RectF(leftPadding + dp(8.0F), headerTop + dp(25.0F), leftPadding + dp(108.0F), headerBottom), null, null));
        tagItems.add(new RegionLabel(2, new RectF(width - rightPadding - dp(88.0F), headerTop + dp(25.0F), width - rightPadding - dp(8.0F), headerBottom), null, null));

        // Chips occupy the first 36dp of the scrolled content and also shift by scrollX; contentX
        // tracks the same run without scrolling so the strip's full width is known.
        float chipTop = headerBottom - scrollY;
        float chipX = leftPadding + dp(20.0F) - scrollX;
        float contentX = leftPadding + dp(20.0F);
        ArrayList filterTags = new ArrayList();
        // A null entry comes first and stands for the all chip.
        filterTags.add(null);
        filterTags.addAll((List) tagIndex.primary);
        for (Object filter : filterTags) {
            String tag = (String) filter;
            String label = tag == null ? activity.getString(R.string.tag_all) : StringResources.localize(getContext(), tag);
            float chipWidth = Math.max(dp(48.0F), textWidth(label, 13.0F, mediumTypeface) + dp(22.0F));
            tagItems.add(new RegionLabel(3, new RectF(chipX, chipTop + dp(3.0F), chipX + chipWidth, chipTop + dp(33.0F)), tag, null));
            chipX += chipWidth + dp(7.0F);
            contentX += chipWidth + dp(7.0F);
        }
        // Full strip width with a 20dp margin at each end, minus the visible right edge. At
        // density 1, no padding and a 360px view, ten 60px chips give 20 + 10 × 67 − 7 + 20 = 703,
        // so maxScrollX is 343.
        maxScrollX = Math.max(0.0F, contentX - dp(7.0F) + dp(20.0F) - (width - rightPadding));

        float primaryBottom = layoutPrimaryGroup(primaryTags, headerBottom + dp(54.0F) - scrollY, width, height);
        float secondaryBottom = layoutPrimaryGroup(secondaryTags, primaryBottom + dp(18.0F), width, height);
        // Adding scrollY back cancels the offset used during layout, giving the content height
        // from the grid top plus a 28dp bottom margin, so maxScrollY stays the same as the user
        // scrolls.
        float totalHeight = secondaryBottom + scrollY + dp(28.0F) - headerBottom;
        maxScrollY = Math.max(0.0F, totalHeight - Math.max(0.0F, gridRect.height()));
    }

    /**
     * Mirrors drawGroup's geometry but records hit regions instead of painting, so a change to one
     * must be copied to the other or taps will miss the drawn cards. Cards go three to a row:
     * index / 3 gives the row, index % 3 the column, and only cards within 8dp of the visible grid
     * get a region. For 7 tags, (7 + 2) / 3 = 3 rows, so the returned bottom is gridTop + 3 ×
     * 148dp + 2 × 10dp = gridTop + 464dp.
     */
    public final float layoutPrimaryGroup(List tags, float y, int width, int height) {
        float gridTop = y + dp(35.0F);
        if (tags.isEmpty()) {
            return gridTop + dp(90.0F);
        }
        // Three equal columns after 16dp side margins and two 10dp gaps; at density 1 a 360px view
        // gives (360 − 52) / 3 ≈ 102.7px per card.
        float cardWidth = (width - leftPadding - rightPadding - dp(32.0F) - dp(20.0F)) / 3.0F;
        for (int index = 0; index < tags.size(); index++) {
            int column = index / 3;
            int row = index % 3;
            float left = leftPadding + dp(16.0F) + row * (cardWidth + dp(10.0F));
            float top = gridTop + column * dp(158.0F);
            RectF rect = new RectF(left, top, left + cardWidth, top + dp(148.0F));
            if (rect.bottom >= gridRect.top - dp(8.0F) && rect.top <= height - bottomPadding + dp(8.0F)) {
                tagItems.add(new RegionLabel(4, rect, null, (CameraModel) tags.get(index)));
            }
        }
        return gridTop + ((tags.size() + 2) / 3) * dp(148.0F) + Math.max(0, ((tags.size() + 2) / 3) - 1) * dp(10.0F);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawSheet(canvas);
        drawHeader(canvas);
        // Sheet and header are drawn unclipped; chips and groups are clipped to gridRect so
        // scrolled content disappears under the header.
        int saved = canvas.save();
        canvas.clipRect(gridRect);
        drawFilters(canvas);
        // Starts at the same offset layoutSheet uses, and the second group follows the first
        // group's returned bottom plus 18dp, matching the hit regions.
        float y = headerBottom + dp(54.0F) - scrollY;
        y = drawGroup(canvas, activity.getString(R.string.scene_tags), primaryTags, y);
        drawGroup(canvas, activity.getString(R.string.also_in), secondaryTags, y + dp(18.0F));
        canvas.restoreToCount(saved);
    }

    private void drawSheet(Canvas canvas) {
        fillPaint.setColor(Color.BLACK);
        canvas.drawRoundRect(sheetRect, dp(12.0F), dp(12.0F), fillPaint);
        // Grey grab handle, 36dp by 5dp, centred near the top of the sheet inside headerRect.
        fillPaint.setColor(Color.rgb(98, 98, 98));
        canvas.drawRoundRect(getWidth() / 2.0F - dp(18.0F), headerTop + dp(8.0F), getWidth() / 2.0F + dp(18.0F), headerTop + dp(13.0F), dp(2.5F), dp(2.5F), fillPaint);
    }

    private void drawHeader(Canvas canvas) {
        float headerY = headerTop + dp(51.0F);
        drawText(canvas, activity.getString(R.string.reset), leftPadding + dp(20.0F), headerY, 16.0F, Color.WHITE, Paint.Align.LEFT, mediumTypeface);
        drawText(canvas, activity.getString(R.string.camera_chip_tag), getWidth() / 2.0F, headerY, 17.0F, Color.WHITE, Paint.Align.CENTER, boldTypeface);
        drawText(canvas, activity.getString(R.string.done), getWidth() - rightPadding - dp(20.0F), headerY, 16.0F, Color.WHITE, Paint.Align.RIGHT, boldTypeface);
    }

    private void drawFilters(Canvas canvas) {
        for (Object item : tagItems) {
            RegionLabel region = (RegionLabel) item;
            if (region.index != 3) continue;
            // A chip is selected when its label equals selectedTag, or when both are null for the
            // all chip.
            boolean selected = selectedTag == null ? region.label == null : selectedTag.equals(region.label);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(selected ? Color.WHITE : CHIP_COLOR);
            canvas.drawRoundRect(region.bounds, dp(6.0F), dp(6.0F), fillPaint);
            if (!selected) {
                fillPaint.setStyle(Paint.Style.STROKE);
                fillPaint.setStrokeWidth(dp(1.0F));
                fillPaint.setColor(CHIP_STROKE_COLOR);
                canvas.drawRoundRect(region.bounds, dp(6.0F), dp(6.0F), fillPaint);
                fillPaint.setStyle(Paint.Style.FILL);
            }
            String label = region.label == null ? activity.getString(R.string.tag_all) : StringResources.localize(getContext(), region.label);
            setTextStyle(13.0F, Color.WHITE, Paint.Align.CENTER, mediumTypeface);
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            // setTextStyle has just run, so these metrics reflect the 13sp size; the midpoint of
            // ascent and descent is moved onto the chip's centre line to centre the text
            // vertically.
            float y = region.bounds.centerY() - (metrics.ascent + metrics.descent) / 2.0F;
            drawText(canvas, label, region.bounds.centerX(), y, 13.0F, selected ? Color.BLACK : Color.argb(189, 255, 255, 255), Paint.Align.CENTER, mediumTypeface);
        }
    }

    /**
     * Paints the title, an available/total counter where available excludes styles whose tagKey is
     * in hiddenIds, and the card grid at the positions layoutPrimaryGroup uses; returns the same
     * bottom value so the caller can stack the next group.
     */
    public final float drawGroup(Canvas canvas, String title, List tags, float y) {
        drawText(canvas, title, leftPadding + dp(20.0F), y + dp(21.0F), 19.0F, Color.WHITE, Paint.Align.LEFT, boldTypeface);
        int available = 0;
        for (Object tagObj : tags) {
            CameraModel tag = (CameraModel) tagObj;
            if (!((LinkedHashSet) ((CameraCatalog) tagStore.smoothed).hiddenIds).contains(tag.tagKey)) {
                available++;
            }
        }
        drawText(canvas, available + "/" + tags.size(), getWidth() - rightPadding - dp(20.0F), y + dp(21.0F), 12.0F, COUNT_COLOR, Paint.Align.RIGHT, roundedTypeface);
        float gridTop = y + dp(35.0F);
        // An empty group shows a placeholder and reserves 90dp, the same height layoutPrimaryGroup
        // reserves.
        if (tags.isEmpty()) {
            drawText(canvas, activity.getString(R.string.no_tags_yet), (leftPadding + getWidth() - rightPadding) / 2.0F, gridTop + dp(48.0F), 14.0F, COUNT_COLOR, Paint.Align.CENTER, mediumTypeface);
            return gridTop + dp(90.0F);
        }
        float cardWidth = (getWidth() - leftPadding - rightPadding - dp(32.0F) - dp(20.0F)) / 3.0F;
        for (int index = 0; index < tags.size(); index++) {
            int column = index / 3;
            int row = index % 3;
            float left = leftPadding + dp(16.0F) + row * (cardWidth + dp(10.0F));
            float top = gridTop + column * dp(158.0F);
            RectF rect = new RectF(left, top, left + cardWidth, top + dp(148.0F));
            // Cards more than 8dp outside the grid are skipped, as they would be clipped away
            // anyway.
            if (rect.bottom >= gridRect.top - dp(8.0F) && rect.top <= gridRect.bottom + dp(8.0F)) {
                drawCard(canvas, rect, (CameraModel) tags.get(index));
            }
        }
        return gridTop + ((tags.size() + 2) / 3) * dp(148.0F) + Math.max(0, ((tags.size() + 2) / 3) - 1) * dp(10.0F);
    }

    private void drawCard(Canvas canvas, RectF rect, CameraModel tag) {
        // A style whose tagKey is in hiddenIds draws dimmed, with a grey plus badge instead of the
        // accent check.
        boolean inactive = ((LinkedHashSet) ((CameraCatalog) tagStore.smoothed).hiddenIds).contains(tag.tagKey);
        fillPaint.setColor(CARD_COLOR);
        canvas.drawRoundRect(rect, dp(8.0F), dp(8.0F), fillPaint);

        RectF image = new RectF(rect.centerX() - dp(34.0F), rect.top + dp(16.0F), rect.centerX() + dp(34.0F), rect.top + dp(84.0F));
        drawCardImage(canvas, image, tag.tagKey, inactive);

        String label = StringResources.localize(getContext(), tag.name);
        drawText(canvas, ellipsize(label, rect.width() - dp(14.0F), 14.0F, roundedTypeface), rect.centerX(), rect.top + dp(108.0F), 14.0F, inactive ? Color.argb(107, 255, 255, 255) : Color.WHITE, Paint.Align.CENTER, roundedTypeface);

        // Subtitle lists at most the first three tags indexed for this style, joined with a middle
        // dot that drawTwoLineText can break after.
        List relatedTags = (List) ((Map) tagIndex.secondary).get(tag.tagKey);
        if (relatedTags == null) {
            relatedTags = Collections.emptyList();
        }
        StringBuilder subtitle = new StringBuilder();
        for (int index = 0; index < Math.min(3, relatedTags.size()); index++) {
            if (subtitle.length() > 0) {
                subtitle.append(" \u00b7 ");
            }
            subtitle.append(StringResources.localize(getContext(), (String) relatedTags.get(index)));
        }
        drawTwoLineText(canvas, subtitle.toString(), rect.centerX(), rect.top + dp(124.0F), rect.width() - dp(14.0F), inactive ? Color.argb(64, 255, 255, 255) : Color.argb(128, 255, 255, 255));

        // Badge is a 12dp-radius circle centred 20dp in from the card's top-right corner.
        float checkX = rect.right - dp(20.0F);
        float checkY = rect.top + dp(20.0F);
        fillPaint.setColor(inactive ? Color.rgb(36, 36, 36) : ACCENT_COLOR);
        canvas.drawCircle(checkX, checkY, dp(12.0F), fillPaint);
        fillPaint.setColor(inactive ? Color.argb(122, 255, 255, 255) : Color.BLACK);
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(dp(1.8F));
        fillPaint.setStrokeCap(Paint.Cap.ROUND);
        if (!inactive) {
            Path path = new Path();
            path.moveTo(checkX - dp(4.5F), checkY);
            path.lineTo(checkX - dp(1.2F), checkY + dp(3.2F));
            path.lineTo(checkX + dp(5.0F), checkY - dp(4.0F));
            canvas.drawPath(path, fillPaint);
        } else {
            canvas.drawLine(checkX - dp(4.0F), checkY, checkX + dp(4.0F), checkY, fillPaint);
            canvas.drawLine(checkX, checkY - dp(4.0F), checkX, checkY + dp(4.0F), fillPaint);
        }
        // Resets cap and style because fillPaint is shared with every later fill.
        fillPaint.setStrokeCap(Paint.Cap.BUTT);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    private void drawCardImage(Canvas canvas, RectF rect, String imageKey, boolean inactive) {
        String assetPath = CameraMediaUtils.getCameraIconPath(imageKey);
        // On a cache miss nothing is drawn this frame; the icon is queued once per path, and a
        // rejected submission removes the path again so a later frame can retry.
        Bitmap bitmap = ResourceBitmapLoader.getCached(assetPath);
        if (bitmap == null) {
            if (pendingLoads.add(assetPath) && !destroyed) {
                try {
                    executor.execute(new CameraTask(16, this, assetPath));
                } catch (RejectedExecutionException exception) {
                    pendingLoads.remove(assetPath);
                }
            }
            return;
        }
        // Hidden styles draw their icon at about a third opacity; alpha goes back to opaque
        // afterwards for the shared paint.
        fillPaint.setAlpha(inactive ? 87 : 255);
        if (bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            // Fit-centre scaling: a 200×100 bitmap in the 68dp-square slot at density 1 gets scale
            // min(0.34, 0.68) = 0.34 and draws 68×34 centred.
            float scale = Math.min(rect.width() / bitmap.getWidth(), rect.height() / bitmap.getHeight());
            float drawWidth = bitmap.getWidth() * scale;
            float drawHeight = bitmap.getHeight() * scale;
            canvas.drawBitmap(bitmap, null, new RectF(rect.centerX() - drawWidth / 2.0F, rect.centerY() - drawHeight / 2.0F, rect.centerX() + drawWidth / 2.0F, rect.centerY() + drawHeight / 2.0F), fillPaint);
        }
        fillPaint.setAlpha(255);
    }

    private void drawTwoLineText(Canvas canvas, String text, float centerX, float startY, float maxWidth, int color) {
        if (text == null || text.isEmpty()) {
            return;
        }
        setTextStyle(10.0F, color, Paint.Align.CENTER, mediumTypeface);
        if (textPaint.measureText(text) <= maxWidth) {
            canvas.drawText(text, centerX, startY + dp(9.0F), textPaint);
            return;
        }
        // Prefer breaking after a separator; otherwise break where the first line fills up.
        int breakIndex = text.length();
        // Walks the separators and keeps breakIndex just after the last one whose preceding text
        // still fits; the loop stops at the first that does not.
        for (int index = 0; index < text.length(); index++) {
            if (text.charAt(index) != '\u00b7') continue;
            if (textPaint.measureText(text.substring(0, Math.max(0, index - 1)).trim()) > maxWidth) break;
            breakIndex = index + 1;
        }
        if (breakIndex == text.length()) {
            // No usable separator: break where the first line fills, taking at least one character
            // so the first line is never empty.
            breakIndex = Math.max(1, textPaint.breakText(text, true, maxWidth, null));
        }
        String line1 = text.substring(0, breakIndex).trim();
        String line2 = text.substring(breakIndex).trim();
        // Each line is ellipsized on its own, so text beyond two lines is cut with an ellipsis.
        String firstLine = ellipsize(line1, maxWidth, 10.0F, mediumTypeface);
        String secondLine = ellipsize(line2, maxWidth, 10.0F, mediumTypeface);
        // ellipsize resets the paint, so restore the subtitle style before drawing
        setTextStyle(10.0F, color, Paint.Align.CENTER, mediumTypeface);
        canvas.drawText(firstLine, centerX, startY + dp(8.0F), textPaint);
        canvas.drawText(secondLine, centerX, startY + dp(19.0F), textPaint);
    }

    public final void drawText(Canvas canvas, String text, float x, float y, float size, int color, Paint.Align align, Typeface typeface) {
        setTextStyle(size, color, align, typeface);
        canvas.drawText(text, x, y, textPaint);
    }

    public final void setTextStyle(float size, int color, Paint.Align align, Typeface typeface) {
        // Sizes are given in sp and scaled by scaledDensity, so text follows the user's font scale
        // while dp layout follows density alone.
        textPaint.setTextSize(size * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setColor(color);
        textPaint.setTextAlign(align);
        textPaint.setTypeface(typeface);
    }

    private float textWidth(String text, float size, Typeface typeface) {
        // Leaves textPaint in its measuring style; drawing paths call setTextStyle again before
        // use.
        setTextStyle(size, Color.WHITE, Paint.Align.LEFT, typeface);
        return textPaint.measureText(text);
    }

    public final String ellipsize(String text, float maxWidth, float size, Typeface typeface) {
        if (text == null) {
            return "";
        }
        setTextStyle(size, Color.WHITE, Paint.Align.LEFT, typeface);
        if (textPaint.measureText(text) <= maxWidth) {
            return text;
        }
        // Reserves the ellipsis width first: with maxWidth 100px and a 10px ellipsis, breakText
        // keeps as many leading characters as fit in 90px. Like textWidth, this leaves textPaint
        // white and left-aligned.
        int count = textPaint.breakText(text, true, Math.max(0.0F, maxWidth - textPaint.measureText("\u2026")), null);
        return text.substring(0, Math.max(0, count)) + "\u2026";
    }

    public final float dp(float value) {
        // Converts density-independent units to pixels; every layout constant in this view passes
        // through it.
        return value * getResources().getDisplayMetrics().density;
    }

    // Resists scrolling past either end with a damped offset.
    public static float rubberBand(float delta, float limit, float constant) {
        // Overshoot follows constant × (1 − 1 / (1 + d / constant)), which grows ever more slowly
        // and stays below constant. With constant 72, dragging 72px before the start gives −36,
        // and 144px past limit gives limit + 48.
        if (delta < 0.0F) {
            return -constant * (1.0F - 1.0F / (1.0F + (-delta / constant)));
        }
        if (delta > limit) {
            return limit + constant * (1.0F - 1.0F / (1.0F + ((delta - limit) / constant)));
        }
        return delta;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (destroyed) {
            return false;
        }
        int action = event.getActionMasked();
        // Action 0 is ACTION_DOWN: it stops any sheet animation and both scrollers so the finger
        // takes over from where the content is, and starts a fresh velocity tracker.
        if (action == 0) {
            if (translationAnimator != null) {
                translationAnimator.cancel();
            }
            scrollerY.forceFinished(true);
            scrollerX.forceFinished(true);
            touchDownX = event.getX();
            touchDownY = event.getY();
            downScrollY = scrollY;
            downScrollX = scrollX;
            directionDecided = false;
            touchMode = headerRect.contains(touchDownX, touchDownY) ? 2 : 1;
            if (velocityTracker != null) {
                velocityTracker.recycle();
            }
            velocityTracker = VelocityTracker.obtain();
            velocityTracker.addMovement(event);
            return true;
        }

        if (velocityTracker != null) {
            velocityTracker.addMovement(event);
        }

        // Action 2 is ACTION_MOVE.
        if (action == 2) {
            float deltaX = event.getX() - touchDownX;
            float deltaY = event.getY() - touchDownY;
            if (touchMode == 2) {
                // Only downward drags move the sheet; the dim level is the fraction of the view's
                // height the sheet has moved.
                setTranslationY(Math.max(0.0F, deltaY));
                if (callback != null && getHeight() > 0) {
                    callback.setWindowDim(getTranslationY() / getHeight());
                }
                return true;
            }
            // The axis is chosen once: a horizontal drag scrolls the chips only when the finger
            // came down inside the 36dp chip strip, and any other drag scrolls the grid.
            if (!directionDecided && Math.max(Math.abs(deltaX), Math.abs(deltaY)) > touchSlop) {
                touchMode = touchDownY >= headerBottom - scrollY
                        && touchDownY <= headerBottom + dp(36.0F) - scrollY
                        && Math.abs(deltaX) > Math.abs(deltaY) ? 4 : 3;
                directionDecided = true;
            }
            if (touchMode == 4) {
                // Offsets come from the down position minus the total delta, so rubberBand always
                // sees the full overshoot; relayout follows because hit regions move with the
                // scroll.
                scrollX = rubberBand(downScrollX - deltaX, maxScrollX, dp(52.0F));
                layoutSheet(getWidth(), getHeight());
                invalidate();
                return true;
            }
            if (touchMode == 3) {
                scrollY = rubberBand(downScrollY - deltaY, maxScrollY, dp(72.0F));
                layoutSheet(getWidth(), getHeight());
                invalidate();
                return true;
            }
        } else if (action == 1 || action == 3) {
            boolean cancelled = action == 3;
            if (velocityTracker != null) {
                // Velocities in pixels per second, capped at the platform maximum.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
            }
            if (touchMode == 2) {
                float velocityY = velocityTracker == null ? 0.0F : velocityTracker.getYVelocity();
                // Dismisses after a 96dp drag or a downward fling of at least 900dp per second;
                // otherwise the sheet animates back to zero translation.
                boolean dismiss = !cancelled && (getTranslationY() >= dp(96.0F) || velocityY >= dp(900.0F));
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                touchMode = 1;
                if (dismiss && callback != null) {
                    ((PickerDialog) callback.host).animatedDismiss();
                } else {
                    animateTranslation(0.0F, null);
                }
                return true;
            }
            if (!cancelled && !directionDecided) {
                float x = event.getX();
                float y = event.getY();
                // Searched from the end so later regions win where they overlap, and only the
                // first hit is handled.
                for (int index = tagItems.size() - 1; index >= 0; index--) {
                    RegionLabel item = (RegionLabel) tagItems.get(index);
                    if (!item.bounds.contains(x, y)) continue;
                    // Chips and cards are clipped to the grid, so only the visible part is tappable.
                    if (item.index >= 3 && !gridRect.contains(x, y)) continue;
                    // Branches on the mapped region kind: case 0 clears every hidden style, case 1
                    // dismisses, case 2 switches the filter chip and refilters both groups, case 3
                    // toggles the tapped style's hidden state; cases 0 and 3 also run the host's
                    // callbacks.
                    switch (ButtonIdMapper.ordinal(item.index)) {
                        case 0:
                            ((LinkedHashSet) ((CameraCatalog) tagStore.smoothed).hiddenIds).clear();
                            layoutSheet(getWidth(), getHeight());
                            invalidate();
                            if (callback != null && ((PickerDialog) callback.host).callbacks != null) {
                                ((PickerDialog) callback.host).callbacks.run();
                            }
                            break;
                        case 1:
                            if (callback != null) {
                                ((PickerDialog) callback.host).animatedDismiss();
                            }
                            break;
                        case 2:
                            selectedTag = item.label;
                            // Scroll returns to the top because the refiltered groups can be much
                            // shorter than before.
                            scrollY = 0.0F;
                            primaryTags = filterTags(CameraMediaUtils.cameraProfiles);
                            secondaryTags = filterTags(CameraMediaUtils.cameraPresets);
                            layoutSheet(getWidth(), getHeight());
                            invalidate();
                            break;
                        case 3:
                            tagStore.toggleItem(item.style.tagKey);
                            layoutSheet(getWidth(), getHeight());
                            invalidate();
                            if (callback != null && ((PickerDialog) callback.host).callbacks != null) {
                                ((PickerDialog) callback.host).callbacks.run();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
            } else {
                float velocityX;
                float velocityY;
                if (!cancelled && touchMode == 4) {
                    velocityX = velocityTracker == null ? 0.0F : velocityTracker.getXVelocity();
                    // Flings only from inside the range and above the minimum velocity; the
                    // velocity is negated because content moves against the finger.
                    if (!(scrollX < 0.0F) && !(scrollX > maxScrollX) && !(Math.abs(velocityX) < minFlingVelocity)) {
                        scrollerX.fling(Math.round(scrollX), 0, Math.round(-velocityX), 0, 0, Math.round(maxScrollX), 0, 0);
                        postInvalidateOnAnimation();
                    }
                } else if (!cancelled && touchMode == 3) {
                    velocityY = velocityTracker == null ? 0.0F : velocityTracker.getYVelocity();
                    if (!(scrollY < 0.0F) && !(scrollY > maxScrollY) && !(Math.abs(velocityY) < minFlingVelocity)) {
                        scrollerY.fling(0, Math.round(scrollY), 0, Math.round(-velocityY), 0, 0, 0, Math.round(maxScrollY));
                        postInvalidateOnAnimation();
                    }
                }
            }
            // If a rubber-band drag left an offset out of range, this animates it back to the
            // nearest bound over 220ms; an in-range offset leaves any fling running.
            float targetX = Math.max(0.0F, Math.min(maxScrollX, scrollX));
            float targetY = Math.max(0.0F, Math.min(maxScrollY, scrollY));
            if (Math.abs(targetX - scrollX) > 0.5F) {
                scrollerX.startScroll(Math.round(scrollX), 0, Math.round(targetX - scrollX), 0, 220);
            }
            if (Math.abs(targetY - scrollY) > 0.5F) {
                scrollerY.startScroll(0, Math.round(scrollY), 0, Math.round(targetY - scrollY), 220);
            }
            // Schedules computeScroll, which drives both scrollers frame by frame.
            postInvalidateOnAnimation();
            if (velocityTracker != null) {
                velocityTracker.recycle();
                velocityTracker = null;
            }
            touchMode = 1;
            directionDecided = false;
            return true;
        }
        return true;
    }

    public final void animateTranslation(float target, DispatchRunnable endAction) {
        if (translationAnimator != null) {
            translationAnimator.cancel();
        }
        // Starts from the current translation so a released drag animates on without jumping; any
        // earlier animator was cancelled above so two never run together.
        translationAnimator = ValueAnimator.ofFloat(getTranslationY(), target);
        translationAnimator.setDuration(320L);
        translationAnimator.setInterpolator(PickerDialog.SHEET_INTERPOLATOR);
        translationAnimator.addUpdateListener(new AnimatorUpdateDispatcher(1, this));
        if (endAction != null) {
            translationAnimator.addListener(new Animations.ViewOps(8, endAction));
        }
        translationAnimator.start();
    }

    @Override
    public final void computeScroll() {
        boolean scrolled = false;
        // Each scroller only ever moves one axis; relayout is needed because chip and card hit
        // regions depend on the offsets, and frames keep being posted while either scroller is
        // running.
        if (scrollerX.computeScrollOffset()) {
            scrollX = scrollerX.getCurrX();
            scrolled = true;
        }
        if (scrollerY.computeScrollOffset()) {
            scrollY = scrollerY.getCurrY();
            scrolled = true;
        }
        if (scrolled) {
            layoutSheet(getWidth(), getHeight());
            postInvalidateOnAnimation();
        }
    }
}
