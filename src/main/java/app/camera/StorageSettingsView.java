/*
 * Draws a storage settings screen from the LayoutSnapshot in stats: a large size figure, two lines
 * of layout values, then four rounded action panels with titles, sizes and descriptions. While
 * busy, a dimmed overlay with a spinning arc covers the page. The constructor creates the four
 * buttons in index order and starts busy. measureHeight fills itemHeights and itemTops, and
 * onLayout then places the buttons from itemTops. The buttons are enabled only when the view is
 * not busy and stats is set.
 */
package app.camera;

import com.mm.camera.R;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.view.View;

import com.mm.camera.SettingsActivity;

import app.camera.async.TaskRunnable;

import java.util.ArrayList;
import java.util.Iterator;

public final class StorageSettingsView extends CameraControlView {
    /**
     * Both id arrays are indexed by button position 0..3. Position 0 is the category row, which
     * shows no size.
     */
    public static final int[] titleIds = {R.string.storage_card_category_title, R.string.storage_card_cache_title, R.string.storage_card_gallery_title, R.string.storage_card_other_title};

    public static final int[] descriptionIds = {R.string.storage_card_category_description, R.string.storage_card_cache_description, R.string.storage_card_gallery_description, R.string.storage_card_other_description};

    /**
     * Holds the four buttons in the same order as titleIds, because onDraw and onLayout find each
     * button by its position.
     */
    public final ArrayList items = new ArrayList();

    public boolean busy;

    /**
     * While this is null, every size draws as zero and setBusy keeps the buttons disabled.
     */
    public LayoutSnapshot stats;

    /**
     * Holds the line count of each description, written by measureHeight.
     */
    public final int[] itemHeights = new int[4];

    /**
     * Starts as all zeros, so if onLayout runs before measureHeight, every button is placed at the
     * top.
     */
    public int[] itemTops = new int[4];

    public StorageSettingsView(SettingsActivity context, UiContract host) {
        super(context);
        setTag("settings.storage.scene");
        for (int i = 0; i < 4; i++) {
            ArrayList arrayList = this.items;
            int titleId = titleIds[i];
            String categoryName = OptionNames.lookupOrThrow(i, "storage", OptionNames.defaultOptionNames);
            // Each TaskRunnable receives this view, the button index, the host and the fixed code
            // 10.
            arrayList.add(createButton(titleId, new TaskRunnable(this, i, host, 10), categoryName));
        }
        // Starting busy shows the spinner and disables the buttons until a caller clears the flag.
        setBusy(true);
    }

    public final void setBusy(boolean busy) {
        this.busy = busy;
        Iterator iterator = this.items.iterator();
        while (iterator.hasNext()) {
            View item = (View) iterator.next();
            // Enabling a button needs both conditions: not busy and a loaded snapshot.
            item.setEnabled(!busy && this.stats != null);
        }
        invalidate();
    }

    @Override
    public final void refresh() {
        invalidate();
    }

    @Override
    public final float measureHeight(float width) {
        // The text width is the given width less 80, but never below 1, so a very narrow view
        // still measures against a positive width.
        float textWidth = Math.max(1.0F, width - 80.0F);
        int[] heights = this.itemHeights;
        for (int i = 0; i < 4; i++) {
            heights[i] = measureLineCount(getStringById(descriptionIds[i]), dpToPx(textWidth), 14.0F);
        }
        this.itemTops = Fingerprints.computeOffsets(heights);
        int height;
        if (heights != null && heights.length != 0) {
            int[] tops = Fingerprints.computeOffsets(heights);
            int last = heights.length - 1;
            // The last description's line count (at least 1) times the 19 line height, plus 72,
            // its offset and 44. For example, a last count of 2 with tops[3] = 300 gives 2*19 + 72
            // + 300 + 44 = 454.
            height = Math.max(1, heights[last]) * 19 + 72 + tops[last] + 44;
        } else {
            height = 160;
        }
        return height;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        LayoutSnapshot snapshot = this.stats;
        // With no snapshot, every figure falls back to 0. Otherwise hash is shown as the usable
        // size, and columns, rows, gap and margin fill the layout text.
        long usableSize = snapshot == null ? 0L : snapshot.hash;
        int count = snapshot == null ? 0 : snapshot.columns;
        int countCode = snapshot == null ? 0 : snapshot.rows;
        int gap = snapshot == null ? 0 : snapshot.gap;
        int margin = snapshot == null ? 0 : snapshot.margin;
        Paint paint = this.textPaint;
        paint.setTextSize(dpToPx(30.0F));
        paint.setColor(Color.argb(117, 255, 255, 255));
        Paint.Align align = Paint.Align.CENTER;
        paint.setTextAlign(align);
        paint.setTypeface(Typeface.create("sans-serif-rounded", 1));
        // A negative size is clamped to 0 before it is formatted.
        String usableStr = Formatter.formatFileSize(getContext(), Math.max(0L, usableSize));
        canvas.drawText(usableStr, getWidth() / 2.0F, dpToPx(45.0F), paint);
        String layoutText = getResources().getString(R.string.storage_layout_value, count, countCode, gap);
        drawText(getWidth() / 2.0F, dpToPx(73.0F), 16.0F, Color.argb(117, 255, 255, 255), canvas, align, layoutText, false);
        String marginText = getResources().getString(2131690856, margin);
        drawText(getWidth() / 2.0F, dpToPx(96.0F), 16.0F, Color.argb(117, 255, 255, 255), canvas, align, marginText, false);
        for (int index = 0; index < this.items.size(); index++) {
            View item = (View) this.items.get(index);
            RectF bounds = getViewBounds(item);
            // A pressed panel is drawn a darker gray than the usual panel color.
            drawRoundedPanel(32.0F, item.isPressed() ? Color.rgb(34, 34, 34) : ActionSceneView.PANEL_COLOR, canvas, bounds);
            int textColor = -1;
            if (index != 0) {
                textColor = Color.rgb(255, 71, 56);
            }
            if (busy) {
                textColor = Color.argb(94, Color.red(textColor), Color.green(textColor), Color.blue(textColor));
            }
            String titleText = getStringById(titleIds[index]);
            // The title width leaves 130 dp of the panel free for the size text on the opposite
            // side.
            drawFittedText(canvas, titleText, insetFromEnd(bounds, 20.0F), centerTextY(bounds, 18.0F), 18.0F, 12.0F, bounds.width() - dpToPx(130.0F), textColor, getTextAlign(), false);
            if (index > 0) {
                LayoutSnapshot current = this.stats;
                long sizeBytes;
                if (current == null) {
                    sizeBytes = 0L;
                } else if (index == 0) {
                    sizeBytes = -1L;
                } else if (index == 1) {
                    // Button 1 shows stats.right, button 2 shows left plus top, and button 3 shows
                    // bottom. Each value is clamped to 0 or more first.
                    sizeBytes = Math.max(0L, current.right);
                } else if (index == 2) {
                    // For example, left = Long.MAX_VALUE - 5 with top = 10 yields Long.MAX_VALUE
                    // rather than a negative sum.
                    long left = Math.max(0L, current.left);
                    long top = Math.max(0L, current.top);
                    // Saturate instead of overflowing
                    sizeBytes = left > Long.MAX_VALUE - top ? Long.MAX_VALUE : left + top;
                } else {
                    if (index != 3) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Unknown storage action ");
                        sb.append(index);
                        throw new IllegalArgumentException(sb.toString());
                    }
                    sizeBytes = Math.max(0L, current.bottom);
                }
                String text = Formatter.formatFileSize(getContext(), Math.max(0L, sizeBytes));
                // The size aligns to the end side of the panel, which is the right in
                // left-to-right layouts and the left in RTL.
                drawFittedText(canvas, text, insetFromStart(bounds, 20.0F), centerTextY(bounds, 16.0F), 16.0F, 11.0F, dpToPx(96.0F), textColor, isRtl() ? Paint.Align.LEFT : Paint.Align.RIGHT, false);
            }
            String text2 = getStringById(descriptionIds[index]);
            // The description sits 8 dp below its panel at a 20 dp inset, with a 19 line height
            // that matches the 19 used in measureHeight.
            drawText(canvas, text2, dpToPx(20.0F) + bounds.left, dpToPx(8.0F) + bounds.bottom, bounds.width() - dpToPx(40.0F), 14.0F, Color.argb(122, 255, 255, 255), 19.0F);
        }
        if (busy) {
            // Dim the page and draw a spinning arc
            Paint paint2 = this.fillPaint;
            Paint.Style mode = Paint.Style.FILL;
            paint2.setStyle(mode);
            paint2.setColor(Color.argb(140, 0, 0, 0));
            canvas.drawRect(0.0F, 0.0F, (float) getWidth(), (float) getHeight(), paint2);
            float cx = getWidth() / 2.0F;
            // The spinner is centred horizontally. Vertically it sits at mid-height, but never
            // lower than 340 dp.
            float cy = Math.min(getHeight() / 2.0F, dpToPx(340.0F));
            RectF rect2 = new RectF(cx - dpToPx(15.0F), cy - dpToPx(15.0F), dpToPx(15.0F) + cx, dpToPx(15.0F) + cy);
            paint2.setStyle(Paint.Style.STROKE);
            paint2.setStrokeWidth(dpToPx(3.0F));
            paint2.setStrokeCap(Paint.Cap.ROUND);
            paint2.setColor(-1);
            // The start angle maps uptime modulo 900 ms onto 0–360°, so the arc makes one turn
            // every 900 ms. At 450 ms the angle is 180°, and the arc sweeps 250° from there.
            canvas.drawArc(rect2, SystemClock.uptimeMillis() % 900L * 360.0F / 900.0F, 250.0F, false, paint2);
            // fillPaint is shared, so its style is set back to FILL after the stroke drawing.
            paint2.setStyle(mode);
            // Redrawing every 16 ms keeps the spinner moving. Once busy is false, onDraw stops
            // posting redraws.
            postInvalidateDelayed(16L);
        }
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int index = 0; index < this.items.size(); index++) {
            View item = (View) this.items.get(index);
            // Each panel is 64 dp tall, starts at its itemTops offset converted from dp, and is
            // inset 20 dp on both sides.
            float top = dpToPx(this.itemTops[index]);
            RectF rect = new RectF(dpToPx(20.0F), top, getWidth() - dpToPx(20.0F), dpToPx(64.0F) + top);
            setActionBounds(item, rect);
        }
        super.onLayout(changed, l, t, r, b);
    }
}
