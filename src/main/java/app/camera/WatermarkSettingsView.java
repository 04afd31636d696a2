/*
 * Builds a watermark settings panel. It hosts two spinners, a 0 to 100 opacity SeekBar and two
 * rows of buttons (five positions, three orientations) as child views, and paints titles, panels,
 * highlights, corner arrows and a preview bitmap on the canvas at fixed dp offsets. Stored
 * selections are read from the LibraryMigration object by key, so highlights and accessibility
 * checked states follow the stored values rather than view state. onSettingChanged runs the
 * callback, redraws and reschedules the refresher runnable. The refresher is also posted on
 * attach; on detach it is removed, the executor is shut down and the bitmap recycled.
 */
package app.camera;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.mm.camera.SettingsActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WatermarkSettingsView extends CameraControlView {
    /**
     * Sample strings shown as the format choices. The constructor loop copies exactly ten entries,
     * so this array's length and that count must stay equal.
     */
    public static final String[] DATE_FORMATS = new String[] {"2026 09 06", "2026 09 06  19 24", "19 24", "06 09 2026", "09 06 2026", "26 09 06", "09 06", "06 SEP 2026", "SEP 06 26", "20260906"};
    public final LibraryMigration settings;
    public final SettingsRunnable onChange;
    public final Spinner styleSpinner;
    public final Spinner formatSpinner;
    public final SeekBar opacitySeekBar;
    public final String[] positionLabels;
    public final String[] orientationLabels;
    /**
     * The lengths 5 and 3 must match the label arrays built in the constructor, because the loops
     * index both by the same index; readIndex also clamps stored values to these lengths.
     */
    public final View[] positionViews = new View[5];
    public final View[] orientationViews = new View[3];
    /**
     * This one path is reused for the corner arrows and for the preview clip in onDraw, and each
     * use resets it first.
     */
    public final Path arrowPath = new Path();
    /**
     * Shut down in onDetachedFromWindow; the field is final, so it is never replaced.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final ViewTaskRunnable refresher = new ViewTaskRunnable(5, this);
    public Bitmap backgroundImage;
    public String text;
    /**
     * Incremented on every detach.
     */
    public int detachCount;

    public WatermarkSettingsView(SettingsActivity settings, LibraryMigration variant, SettingsRunnable callback) {
        super(settings);
        this.settings = variant;
        this.onChange = callback;
        this.setTag("settings.watermark");
        // The style spinner always starts at index 0; only the format spinner restores a stored
        // selection.
        this.styleSpinner = this.createSpinner(0, "style", new String[]{"CCD", "Digital", "LCD", "VCR", "C35", "Tape 90", "DV Retro"});
        String[] value = new String[10];
        for (int index = 0; index < 10; ++index) {
            // Bidi isolates keep each sample readable in right-to-left layouts
            value[index] = '\u2066' + DATE_FORMATS[index] + '\u2069';
        }
        // createSpinner clamps this stored index to the range 0 to 9.
        this.formatSpinner = this.createSpinner(this.settings.timestampFormatIndex(), "format", value);
        this.positionLabels = new String[]{this.getStringById(2131690926), this.getStringById(2131690937), this.getStringById(2131690938), this.getStringById(2131690927), this.getStringById(2131690928)};
        this.orientationLabels = new String[]{this.getStringById(2131690926), this.getStringById(2131690930), this.getStringById(2131690939)};
        for (int index = 0; index < this.positionViews.length; ++index) {
            // Each button gets a TimestampUpdater with its index; the last argument is 0 for
            // position buttons and 1 for orientation buttons.
            View button = this.addActionButton("settings.watermark.position." + index, this.positionLabels[index], new TimestampUpdater(this, index, 0));
            button.setSoundEffectsEnabled(false);
            this.positionViews[index] = button;
        }
        for (int index = 0; index < this.orientationViews.length; ++index) {
            View button = this.addActionButton("settings.watermark.orientation." + index, this.orientationLabels[index], new TimestampUpdater(this, index, 1));
            button.setSoundEffectsEnabled(false);
            this.orientationViews[index] = button;
        }
        // This runs after both button arrays are filled, because updateAccessibility sets a
        // delegate on every entry.
        this.updateAccessibility();
        this.opacitySeekBar = new SeekBar(settings);
        this.opacitySeekBar.setMax(100);
        // The stored number is truncated to int, so 42.9 gives 42; the maximum is 100.
        this.opacitySeekBar.setProgress((int)this.settings.getNumber("timestampOpacity"));
        this.opacitySeekBar.setTag("settings.watermark.opacity");
        this.opacitySeekBar.setContentDescription(this.getStringById(2131690931));
        this.opacitySeekBar.setProgressTintList(ColorStateList.valueOf(-1));
        this.opacitySeekBar.setThumbTintList(ColorStateList.valueOf(-1));
        this.addView(this.opacitySeekBar);
        // The listener is attached after the initial setProgress, so setting up the bar does not
        // fire it. createSpinner follows the same order.
        this.opacitySeekBar.setOnSeekBarChangeListener(new SeekBarDispatcher(this, 2));
    }

    /**
     * Draws a 24 dp row starting y dp from the top. The first string gets the view width minus 40
     * dp, or minus 112 dp when a second string is given. The second string is drawn muted within
     * 72 dp, aligned right in LTR and left in RTL.
     */
    public void drawRow(float y, Canvas canvas, String value, String label) {
        RectF label2 = new RectF(this.dpToPx(20.0f), this.dpToPx(y), this.getWidth() - this.dpToPx(20.0f), this.dpToPx(24.0f + y));
        float textX = this.insetFromEnd(label2, 0.0f);
        float textY = this.dpToPx(y + 17.0f);
        float width = this.getWidth() - this.dpToPx(label == null ? 40.0f : 112.0f);
        // -1 is opaque white as an ARGB int.
        int n = -1;
        this.drawFittedText(canvas, value, textX, textY, 16.0f, 11.0f, width, n, this.getTextAlign(), false);
        if (label != null) {
            float f = this.insetFromStart(label2, 0.0f);
            float f2 = this.dpToPx(y + 17.0f);
            float f3 = this.dpToPx(72.0f);
            n = ActionSceneView.MUTED_TEXT_COLOR;
            Paint.Align textAlign2 = this.isRtl() ? Paint.Align.LEFT : Paint.Align.RIGHT;
            this.drawFittedText(canvas, label, f, f2, 16.0f, 12.0f, f3, n, textAlign2, false);
        }
    }

    /**
     * A dark panel spans the row at the height of the first view. The selected entry gets a
     * lighter inset highlight and a pressed entry a dimmer one. Position entries 1 to 4 draw
     * arrows and all other entries draw their label.
     */
    public void drawChoices(Canvas canvas, View[] views, int selected, boolean isPosition) {
        if (views.length == 0) {
            return;
        }
        RectF bounds = new RectF(this.dpToPx(20.0f), CameraControlView.getViewBounds(views[0]).top, this.getWidth() - this.dpToPx(20.0f), CameraControlView.getViewBounds(views[0]).bottom);
        this.drawRoundedPanel(8.0f, Color.rgb(44, 44, 46), canvas, bounds);
        for (int index = 0; index < views.length; ++index) {
            boolean draw = false;
            RectF rectF = CameraControlView.getViewBounds(views[index]);
            boolean isSelected = index == selected;
            if (isSelected || views[index].isPressed()) {
                draw = true;
            }
            if (draw) {
                RectF rect3 = new RectF(rectF.left + this.dpToPx(2.0f), rectF.top + this.dpToPx(2.0f), rectF.right - this.dpToPx(2.0f), rectF.bottom - this.dpToPx(2.0f));
                this.drawRoundedPanel(6.0f, isSelected ? Color.rgb(99, 99, 102) : Color.rgb(72, 72, 74), canvas, rect3);
            }
            if (isPosition && index > 0) {
                // Corner positions show an arrow pointing towards their corner
                boolean pointsLeft = index == 1 || index == 3;
                boolean pointsUp = index == 1 || index == 2;
                float cx = rectF.centerX();
                float cy = rectF.centerY();
                float sx = pointsLeft ? -1.0f : 1.0f;
                float sy = pointsUp ? -1.0f : 1.0f;
                float tipX = cx + this.dpToPx(6.0f) * sx;
                float tipY = cy + this.dpToPx(6.0f) * sy;
                float tailX = cx - this.dpToPx(5.0f) * sx;
                float tailY = cy - this.dpToPx(5.0f) * sy;
                this.arrowPath.reset();
                this.arrowPath.moveTo(tailX, tailY);
                this.arrowPath.lineTo(tipX, tipY);
                this.arrowPath.moveTo(tipX, tipY);
                this.arrowPath.lineTo(tipX - this.dpToPx(7.0f) * sx, tipY);
                this.arrowPath.moveTo(tipX, tipY);
                this.arrowPath.lineTo(tipX, tipY - this.dpToPx(7.0f) * sy);
                this.fillPaint.setStyle(Paint.Style.STROKE);
                this.fillPaint.setStrokeWidth(this.dpToPx(1.8f));
                this.fillPaint.setStrokeCap(Paint.Cap.ROUND);
                this.fillPaint.setStrokeJoin(Paint.Join.ROUND);
                this.fillPaint.setColor(-1);
                canvas.drawPath(this.arrowPath, this.fillPaint);
                // fillPaint goes back to FILL after the stroke so later fills with this shared
                // paint are not drawn as outlines.
                this.fillPaint.setStyle(Paint.Style.FILL);
            } else {
                String label = isPosition ? this.positionLabels[index] : this.orientationLabels[index];
                int n = -1;
                this.drawFittedText(canvas, label, rectF.centerX(), this.centerTextY(rectF, 13.0f), 13.0f, 8.0f, rectF.width() - this.dpToPx(8.0f), n, Paint.Align.CENTER, false);
            }
        }
    }

    /**
     * Splits the width inside the 20 dp margins evenly into 34 dp-high cells. In RTL the columns
     * are mirrored, so with three views index 0 takes column 2.
     */
    public void layoutChoices(View[] views, float y) {
        float x = this.dpToPx(20.0f);
        float rightEdge = this.getWidth() - this.dpToPx(20.0f);
        float width = (rightEdge - x) / views.length;
        for (int index = 0; index < views.length; ++index) {
            int col = this.isRtl() ? views.length - 1 - index : index;
            float left = x + (float)col * width;
            this.setActionBounds(views[index], new RectF(left, this.dpToPx(y), left + width, this.dpToPx(y + 34.0f)));
        }
    }

    /**
     * The stored string is parsed and clamped to the range 0 to max - 1, so "7" with max 5 gives 4
     * and "-2" gives 0. A null or non-numeric value throws NumberFormatException, which is caught
     * and gives 0.
     */
    public int readIndex(int max, String key) {
        try {
            return Math.max(0, Math.min(max - 1, Integer.parseInt(this.settings.getSelection(key))));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public Spinner createSpinner(int selection, String key, String[] items) {
        // Mode 1 is Spinner.MODE_DROPDOWN.
        Spinner spinner = new Spinner(this.getContext(), 1);
        ArrayAdapter adapter = new TextListAdapter(this.getContext(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setPopupBackgroundDrawable(new ColorDrawable(ActionSceneView.PANEL_COLOR));
        spinner.setBackgroundTintList(ColorStateList.valueOf(ActionSceneView.MUTED_TEXT_COLOR));
        spinner.setAdapter(adapter);
        // The selection is clamped to the item range and set without animation before the listener
        // is attached below.
        spinner.setSelection(Math.max(0, Math.min(items.length - 1, selection)), false);
        spinner.setTag("settings.watermark." + key);
        // The "style" key gets one description string and every other key gets the other.
        spinner.setContentDescription(this.getStringById("style".equals(key) ? 2131690935 : 2131690929));
        this.addView(spinner);
        spinner.setOnItemSelectedListener(new SpinnerSelectionListener2(this, key));
        return spinner;
    }

    /**
     * Removing the pending refresher before posting it again means a burst of changes runs it
     * once, 120 ms after the last change.
     */
    public void onSettingChanged() {
        this.onChange.run();
        this.invalidate();
        this.removeCallbacks(this.refresher);
        this.postDelayed(this.refresher, 120L);
    }

    /**
     * Delegates are rebuilt from the stored indices on every call, so exactly one button in each
     * row is reported as checked.
     */
    public void updateAccessibility() {
        int selectedPosition = this.readIndex(this.positionViews.length, "timestampPosition");
        int selectedOrientation = this.readIndex(this.orientationViews.length, "timestampOrientation");
        for (int index = 0; index < this.positionViews.length; ++index) {
            this.positionViews[index].setAccessibilityDelegate(new CheckableAccessibilityDelegate(index == selectedPosition, 1));
        }
        for (int index = 0; index < this.orientationViews.length; ++index) {
            this.orientationViews[index].setAccessibilityDelegate(new CheckableAccessibilityDelegate(index == selectedOrientation, 1));
        }
    }

    @Override
    public void onSceneLayout(int width, int height, int type, int base) {
        int spinnerRight;
        int spinnerLeft;
        boolean rtl = this.isRtl();
        if (rtl) {
            spinnerLeft = Math.round(this.dpToPx(32.0f));
            spinnerRight = spinnerLeft + this.styleSpinner.getMeasuredWidth();
        } else {
            spinnerRight = this.getWidth() - Math.round(this.dpToPx(32.0f));
            spinnerLeft = spinnerRight - this.styleSpinner.getMeasuredWidth();
        }
        this.styleSpinner.layout(spinnerLeft, Math.round(this.dpToPx(284.0f)), spinnerRight, Math.round(this.dpToPx(336.0f)));
        this.formatSpinner.layout(spinnerLeft, Math.round(this.dpToPx(336.0f)), spinnerRight, Math.round(this.dpToPx(388.0f)));
        this.opacitySeekBar.layout(Math.round(this.dpToPx(20.0f)), Math.round(this.dpToPx(438.0f)), this.getWidth() - Math.round(this.dpToPx(20.0f)), Math.round(this.dpToPx(478.0f)));
    }

    @Override
    public float measureHeight(float width) {
        // Returns 674 for any width; the lowest child, the orientation row, ends at 656 dp.
        return 674.0f;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.post(this.refresher);
    }

    @Override
    public void onDetachedFromWindow() {
        // The pending refresher is removed so it cannot run after detach. The bitmap is recycled
        // and nulled so onDraw skips it.
        ++this.detachCount;
        this.removeCallbacks(this.refresher);
        this.executor.shutdown();
        if (this.backgroundImage != null) {
            this.backgroundImage.recycle();
            this.backgroundImage = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The preview area spans 20 to 260 dp from the top.
        RectF previewBounds = new RectF(this.dpToPx(20.0f), this.dpToPx(20.0f), this.getWidth() - this.dpToPx(20.0f), this.dpToPx(260.0f));
        this.drawRoundedPanel(8.0f, Color.rgb(31, 31, 31), canvas, previewBounds);
        if (this.backgroundImage != null) {
            // The scale fits the whole bitmap inside the area. For example, a 1000 x 500 bitmap in
            // a 320 x 240 area scales by min(0.32, 0.48) = 0.32 to 320 x 160, centred with bands
            // above and below, and is clipped to the rounded corners.
            float scale = Math.min(previewBounds.width() / (float)this.backgroundImage.getWidth(), previewBounds.height() / (float)this.backgroundImage.getHeight());
            float drawWidth = (float)this.backgroundImage.getWidth() * scale;
            float drawHeight = (float)this.backgroundImage.getHeight() * scale;
            this.arrowPath.reset();
            this.arrowPath.addRoundRect(previewBounds, this.dpToPx(8.0f), this.dpToPx(8.0f), Path.Direction.CW);
            int savedCount = canvas.save();
            canvas.clipPath(this.arrowPath);
            canvas.drawBitmap(this.backgroundImage, null, new RectF(previewBounds.centerX() - drawWidth / 2.0f, previewBounds.centerY() - drawHeight / 2.0f, previewBounds.centerX() + drawWidth / 2.0f, previewBounds.centerY() + drawHeight / 2.0f), this.fillPaint);
            canvas.restoreToCount(savedCount);
        }

        if (this.text != null) {
            this.drawFittedText(canvas, this.text, previewBounds.centerX(), previewBounds.centerY() + this.dpToPx(5.0f), 14.0f, 10.0f, previewBounds.width() - this.dpToPx(32.0f), Color.rgb(255, 136, 136), Paint.Align.CENTER, false);
        }

        // This panel spans exactly the two spinner rows, with the divider at their 336 dp
        // boundary.
        RectF panelBounds = new RectF(this.dpToPx(20.0f), this.dpToPx(284.0f), this.getWidth() - this.dpToPx(20.0f), this.dpToPx(388.0f));
        this.drawRoundedPanel(28.0f, ActionSceneView.PANEL_COLOR, canvas, panelBounds);
        this.drawDivider(canvas, panelBounds.left + this.dpToPx(20.0f), panelBounds.right - this.dpToPx(20.0f), this.dpToPx(336.0f));
        String styleLabel = this.getStringById(2131690935);
        float styleTextX = this.insetFromEnd(panelBounds, 20.0f);
        int styleLabelColor = -1;
        // The title's width is the panel width minus the spinner's measured width and 42 dp, so it
        // cannot run under the spinner.
        this.drawFittedText(canvas, styleLabel, styleTextX, this.centerTextY(new RectF(panelBounds.left, panelBounds.top, panelBounds.right, panelBounds.top + this.dpToPx(52.0f)), 17.0f), 17.0f, 12.0f, panelBounds.width() - this.styleSpinner.getMeasuredWidth() - this.dpToPx(42.0f), styleLabelColor, this.getTextAlign(), false);
        String formatLabel = this.getStringById(2131690929);
        float formatTextX = this.insetFromEnd(panelBounds, 20.0f);
        float fmtTop = panelBounds.top + this.dpToPx(52.0f);
        float fmtBottom = panelBounds.bottom;
        this.drawFittedText(canvas, formatLabel, formatTextX, this.centerTextY(new RectF(panelBounds.left, fmtTop, panelBounds.right, fmtBottom), 17.0f), 17.0f, 12.0f, panelBounds.width() - this.formatSpinner.getMeasuredWidth() - this.dpToPx(42.0f), -1, this.getTextAlign(), false);
        // The percentage comes from the SeekBar's current progress, not from the stored setting.
        this.drawRow(412.0f, canvas, this.getStringById(2131690931), this.opacitySeekBar.getProgress() + "%");
        this.drawRow(502.0f, canvas, this.getStringById(2131690933), null);
        this.drawRow(590.0f, canvas, this.getStringById(2131690932), null);
        // Selected indices are read from settings on every draw.
        this.drawChoices(canvas, this.positionViews, this.readIndex(this.positionViews.length, "timestampPosition"), true);
        this.drawChoices(canvas, this.orientationViews, this.readIndex(this.orientationViews.length, "timestampOrientation"), false);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The choice buttons are placed at 534 and 622 dp, below the row titles drawn at 502 and
        // 590 dp.
        this.layoutChoices(this.positionViews, 534.0f);
        this.layoutChoices(this.orientationViews, 622.0f);
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The selector width is the measured width minus 176 dp, kept between 124 and 190 dp. At
        // density 1, a 360-wide view gives 184 and a 280-wide view gives 124. 1073741824 is
        // MeasureSpec.EXACTLY.
        int selectorWidth = Math.max(Math.round(this.dpToPx(124.0f)), Math.min(Math.round(this.dpToPx(190.0f)), this.getMeasuredWidth() - Math.round(this.dpToPx(176.0f))));
        int rowHeight = Math.round(this.dpToPx(52.0f));
        this.styleSpinner.measure(MeasureSpec.makeMeasureSpec(selectorWidth, 1073741824), MeasureSpec.makeMeasureSpec(rowHeight, 1073741824));
        this.formatSpinner.measure(MeasureSpec.makeMeasureSpec(selectorWidth, 1073741824), MeasureSpec.makeMeasureSpec(rowHeight, 1073741824));
        // The SeekBar gets the measured width minus 40 dp, never below 0, and a fixed 40 dp
        // height.
        this.opacitySeekBar.measure(MeasureSpec.makeMeasureSpec(Math.max(0, this.getMeasuredWidth() - Math.round(this.dpToPx(40.0f))), 1073741824), MeasureSpec.makeMeasureSpec(Math.round(this.dpToPx(40.0f)), 1073741824));
    }
}
