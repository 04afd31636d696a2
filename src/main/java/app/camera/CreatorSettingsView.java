/*
 * Renders the creator settings page as 16 rows in five groups: a master switch, five live-aid
 * toggles, seven pinned-control checkmarks, a preset row with a highlight-diffusion slider, and
 * one navigation row. The constructor creates one button per row with its own task, checks the
 * group sizes and control types against PreferenceRegistry, and then calls refresh. measureHeight
 * computes the dp offsets of the rows and the text blocks into rowTops and the section fields.
 * onLayout turns rowTops into pixel bounds and onDraw reads the section fields, so measureHeight
 * must run before either of them. refresh copies enabled state and accessibility text from
 * CameraAssistSettings and requests a redraw.
 */
package app.camera;

import app.camera.core.WorkflowHolder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;

import com.mm.camera.R;
import com.mm.camera.SettingsActivity;

import java.util.ArrayList;
import java.util.Arrays;

public final class CreatorSettingsView extends CameraControlView {
    /**
     * Titles are indexed by row number. Index ranges 0, 1–5, 6–12, 13, 14 and 15 are hard-coded
     * throughout this class, so the order here cannot change on its own.
     */
    public static final int[] TITLE_RES_IDS = {
            R.string.creator_enable,
            R.string.overlay_row_histogram,
            R.string.overlay_row_zebra,
            R.string.overlay_row_waveform,
            R.string.overlay_row_falseColor,
            R.string.overlay_row_focusPeaking,
            R.string.overlay_row_iso,
            R.string.overlay_row_shutter,
            R.string.overlay_row_white_balance,
            R.string.overlay_row_manualFocus,
            R.string.overlay_row_shutter_angle,
            R.string.overlay_row_timecode,
            R.string.overlay_row_audio_meter,
            R.string.creator_apply_setup,
            R.string.creator_highlight_diffusion,
            R.string.creator_config_title
    };
    /**
     * This array runs parallel to TITLE_RES_IDS. Rows 1–5 hold keys passed to isOverlayEnabled,
     * and rows 6–12 hold keys that must appear in proControlOptions. Rows 0, 13, 14 and 15 have no
     * key and are null.
     */
    public static final String[] PREF_KEYS = {null, "histogram", "zebra", "waveform", "false_color", "focus_peaking", "iso", "shutter", "white_balance", "manual_focus", "shutter_angle", "timecode", "audio_meter", null, null, null};
    public final ArrayList<PressableView> rows = new ArrayList<>();
    /**
     * Row tops are stored in dp units. They are written by measureHeight and converted by
     * onLayout.
     */
    public final float[] rowTops = new float[16];
    public final CameraAssistSettings settings;
    public final SettingsStore pinnedControls;
    public final WorkflowHolder actions2;
    /**
     * Despite its name, this holds the dp top of the master description text, which onDraw draws
     * at this offset. The sectionN fields below are likewise dp tops of section titles or
     * description paragraphs.
     */
    public float firstRowTop;
    public float section1Top;
    public float section2Top;
    public float section3Top;
    public float section4Top;
    public float section5Top;
    public float section6Top;
    public float section7Top;

    public CreatorSettingsView(SettingsActivity activity, CameraAssistSettings settings, SettingsStore pinnedControls, SettingsStore presetStore, WorkflowHolder handlers, SettingsRunnable pinnedListener, ActionHandler attributionTask) {
        super(activity);
        this.settings = settings;
        this.pinnedControls = pinnedControls;
        this.actions2 = handlers;
        this.setTag("settings.creator.scene");
        // Each row gets a task chosen by index: row 0 the master task, rows 1–5 and 6–12
        // PinToggleTask with a different final argument, row 13 an action wrapping pinnedListener,
        // row 14 a UI task, and row 15 an action wrapping attributionTask. Each button's tag comes
        // from PreferenceRegistry and throws if no tag exists for the index.
        for (int i = 0; i < 16; i++) {
            Runnable task;
            if (i == 0) {
                task = new BackgroundTask(this, settings, presetStore, handlers, pinnedControls, 0);
            } else if (i <= 5) {
                task = new PinToggleTask(this, settings, i, pinnedControls, handlers, 0);
            } else if (i <= 12) {
                task = new PinToggleTask(this, settings, i, pinnedControls, handlers, 1);
            } else if (i == 13) {
                task = new ActionRunnable(26, settings, pinnedListener);
            } else if (i == 14) {
                task = new UiTaskRunnable(this, settings, pinnedControls, handlers, 10);
            } else {
                task = new ActionRunnable(27, settings, attributionTask);
            }
            this.rows.add(createButton(TITLE_RES_IDS[i], task, PreferenceRegistry.lookupOrThrow(i, "creator", PreferenceRegistry.creatorSettingKeys)));
        }
        // The counts 1+5+7+2+1 add up to the 16 rows and match the ranges drawRows is called with.
        // If PreferenceRegistry disagrees on counts or on any row's control type, construction
        // fails with IllegalStateException, so both must change together.
        int[] sectionCounts = {1, 5, 7, 2, 1};
        CameraModel.ControlType[] controlTypes = {
                CameraModel.ControlType.TOGGLE,
                CameraModel.ControlType.TOGGLE,
                CameraModel.ControlType.TOGGLE,
                CameraModel.ControlType.TOGGLE,
                CameraModel.ControlType.TOGGLE,
                CameraModel.ControlType.TOGGLE,
                CameraModel.ControlType.MULTI_SELECTION,
                CameraModel.ControlType.MULTI_SELECTION,
                CameraModel.ControlType.MULTI_SELECTION,
                CameraModel.ControlType.MULTI_SELECTION,
                CameraModel.ControlType.MULTI_SELECTION,
                CameraModel.ControlType.MULTI_SELECTION,
                CameraModel.ControlType.MULTI_SELECTION,
                CameraModel.ControlType.SINGLE_SELECTION,
                CameraModel.ControlType.SLIDER,
                CameraModel.ControlType.NAVIGATION
        };
        if (!Arrays.equals(PreferenceRegistry.creatorSectionCounts, sectionCounts) || !Arrays.equals(PreferenceRegistry.creatorControlTypes, controlTypes)) {
            throw new IllegalStateException("Creator settings structure diverged from current iOS");
        }
        // Row 14 is the slider, so it gets its own touch listener and a seek-bar accessibility
        // delegate in addition to its click task.
        View highlightRow = (View)this.rows.get(14);
        highlightRow.setOnTouchListener(new Animations.OptionTouchListener(8, this));
        highlightRow.setAccessibilityDelegate(new SeekBarAccessibilityDelegate(this));
        // Refreshing here makes the initial enabled and accessibility states match the settings
        // before the first draw.
        this.refresh();
    }

    /**
     * Only "street_snap" and "natural_negative" get their own labels. Any other style, including
     * null, falls through to the natural-positive label, because equals on a literal never throws
     * on null.
     */
    public final String getPresetLabel() {
        String style = this.settings.originalCaptureStyle;
        if ("street_snap".equals(style)) {
            return this.getStringById(R.string.creator_preset_streetSnap);
        }
        return "natural_negative".equals(style) ? this.getStringById(R.string.creator_preset_naturalNegative) : this.getStringById(R.string.creator_preset_naturalPositive);
    }

    /**
     * One rounded panel spans from the first row's top to the last row's bottom, and each row is
     * then drawn on top of it. Row bounds come from the views, so this relies on onLayout having
     * set them.
     */
    public final void drawRows(Canvas canvas, int firstIndex, int lastIndex) {
        RectF bounds = getViewBounds(this.rows.get(firstIndex));
        RectF last = getViewBounds(this.rows.get(lastIndex));
        RectF panel = new RectF(bounds.left, bounds.top, bounds.right, last.bottom);
        drawRoundedPanel(28.0f, ActionSceneView.PANEL_COLOR, canvas, panel);
        CameraAssistSettings s = this.settings;
        boolean enabled = s.enabled;

        for (int i = firstIndex; i <= lastIndex; ++i) {
            RectF rowRect = getViewBounds(this.rows.get(i));
            if (this.rows.get(i).isPressed()) {
                this.drawPressOverlay(canvas, rowRect, panel);
            }

            // The value -1 is opaque white. Row 0 always stays white so the master switch reads as
            // usable, while every other row fades to alpha 82 when the master setting is off.
            int textColor = (i == 0 || enabled) ? -1 : Color.argb(82, 255, 255, 255);
            float textY;

            // The slider row is 96 dp tall, so its title sits 30 dp below the row top instead of
            // being centred, which leaves the lower part for the track.
            textY = i == 14 ? rowRect.top + this.dpToPx((float)30) : centerTextY(rowRect, 18.0f);

            // The title's width leaves 125 dp for the toggle on rows 0–5 and 76 dp for the
            // trailing content on the other rows.
            this.drawFittedText(canvas, this.getStringById(TITLE_RES_IDS[i]), this.insetFromEnd(rowRect, 20.0f), textY, 18.0f, 12.0f, rowRect.width() - this.dpToPx(i <= 5 ? (float)125 : (float)76), textColor, this.getTextAlign(), false);
            String key = PREF_KEYS[i];
            if (i <= 5) {
                boolean on = i == 0 ? s.enabled : s.isOverlayEnabled(key);
                // The switch sits at the trailing edge, which is the left edge in RTL. Row 0 reads
                // s.enabled under the progress key "creator.enabled", and rows 1–5 use their pref
                // key. Rows 1–5 are drawn as inactive while the master setting is off.
                this.drawToggleSwitch(canvas, this.isRtl() ? rowRect.left : rowRect.right, rowRect.centerY(), this.getProgress(i == 0 ? "creator.enabled" : key, on), i == 0 || enabled);
            } else if (i <= 12) {
                // A pinned-control key missing from proControlOptions throws here. refresh makes
                // the same check, so a bad key fails on either path.
                if (!CameraAssistSettings.proControlOptions.contains(key)) {
                    throw new IllegalArgumentException(ConstantLookups.concatStrings("Unknown Creator pinned control ", key));
                }

                if (s.selectedProControls.contains(key)) {
                    this.drawCheckmark(canvas, this.insetFromStart(rowRect, 25.0f), rowRect.centerY(), ActionSceneView.ALERT_COLOR);
                }
            } else {
                String presetLabel;
                float arrowX;
                if (i == 13) {
                    presetLabel = this.getPresetLabel();
                    arrowX = this.insetFromStart(rowRect, 43.0f);
                    float labelTop = this.centerTextY(rowRect, 16.0f);
                    // The preset label is aligned toward the trailing side, 43 dp in from it, with
                    // a 92 dp width budget. This leaves room for the arrow drawn 20 dp in.
                    this.drawFittedText(canvas, presetLabel, arrowX, labelTop, 16.0f, 11.0f, this.dpToPx((float)92), enabled ? Color.argb(122, 255, 255, 255) : Color.argb(61, 255, 255, 255), this.isRtl() ? Paint.Align.LEFT : Paint.Align.RIGHT, false);
                    this.drawArrow(canvas, this.insetFromStart(rowRect, 20.0f), rowRect.centerY(), enabled ? Color.argb(184, 255, 255, 255) : Color.argb(61, 255, 255, 255));
                } else if (i == 14) {
                    double diffusion = s.highlightDiffusion;
                    String levelText = this.getLevelLabel();
                    float levelX = this.insetFromStart(rowRect, 20.0f);
                    float levelY = rowRect.top + this.dpToPx((float)30);
                    int levelColor = enabled ? Color.argb(122, 255, 255, 255) : Color.argb(61, 255, 255, 255);
                    // The level text shares the 30 dp offset used for the slider row's title.
                    this.drawText(levelX, levelY, 16.0f, levelColor, canvas, this.isRtl() ? Paint.Align.LEFT : Paint.Align.RIGHT, levelText, false);
                    float trackStart = rowRect.left + this.dpToPx((float)20);
                    float trackEnd = rowRect.right - this.dpToPx((float)20);
                    float trackTop = rowRect.bottom - this.dpToPx((float)24);
                    float trackBottom = trackTop + this.dpToPx((float)2);
                    float thumbX = ConstantLookups.interpolateFloat(trackEnd, trackStart, (float)diffusion, trackStart);
                    if (this.isRtl()) {
                        // In RTL the thumb is mirrored across the track. With a track from 20 to
                        // 320, an LTR position of 80 becomes 20 + 320 - 80 = 260.
                        thumbX = trackStart + trackEnd - thumbX;
                    }
                    // The track reaches 2 dp above and 2 dp below trackTop, so it is 4 dp thick
                    // and centred on the line where the thumb circle is drawn.
                    RectF track = new RectF(trackStart, trackTop - this.dpToPx((float)2), trackEnd, trackBottom);
                    int trackColor = enabled ? Color.rgb(74, 74, 76) : Color.rgb(45, 45, 47);
                    this.drawRoundedPanel(2.0f, trackColor, canvas, track);
                    // The filled part runs from the zero end to the thumb: from trackStart in LTR,
                    // or from the thumb to trackEnd in RTL. Nothing is filled when the thumb sits
                    // exactly at the zero end.
                    if (this.isRtl() ? thumbX < trackEnd : thumbX > trackStart) {
                        float x = thumbX;
                        RectF fill = new RectF(this.isRtl() ? x : trackStart, trackTop - this.dpToPx((float)2), this.isRtl() ? trackEnd : x, trackBottom);
                        int fillColor = enabled ? ActionSceneView.ALERT_COLOR : Color.rgb(93, 48, 44);
                        this.drawRoundedPanel(2.0f, fillColor, canvas, fill);
                    }

                    this.fillPaint.setColor(enabled ? -1 : Color.rgb(151, 151, 151));
                    canvas.drawCircle(thumbX, trackTop, this.dpToPx((float)10), this.fillPaint);
                } else if (i == 15) {
                    this.drawArrow(canvas, this.insetFromStart(rowRect, 20.0f), rowRect.centerY(), enabled ? Color.argb(184, 255, 255, 255) : Color.argb(61, 255, 255, 255));
                }
            }

            // Every row, including the last row of a group, gets a divider at its bottom that is
            // inset 20 dp on each side.
            this.drawDivider(canvas, rowRect.left + this.dpToPx((float)20), rowRect.right - this.dpToPx((float)20), rowRect.bottom);
        }
    }

    public final String getLevelLabel() {
        // The value is rounded to a whole percent. For example, 0.004 gives 0 and returns the
        // "off" label, while 0.25 gives 25 and is formatted into the percent string.
        int percent = (int)Math.round(this.settings.highlightDiffusion * 100.0);
        if (percent == 0) {
            return this.getStringById(R.string.overlay_row_off);
        }
        return this.getResources().getString(R.string.creator_level_percent, percent);
    }

    public final void drawSectionTitle(Canvas canvas, int titleRes, float top) {
        String title = this.getStringById(titleRes);
        // Section titles always start 40 dp from the left and use LEFT alignment whatever the
        // layout direction.
        this.drawText(this.dpToPx((float)40), this.dpToPx(top), 14.0f, Color.argb(122, 255, 255, 255), canvas, Paint.Align.LEFT, title, true);
    }

    /**
     * Despite the parameter name, callers pass a wrap width in dp, which is converted before lines
     * are counted. The result is in dp at 19 per line, the same 19 that onDraw passes when drawing
     * these paragraphs.
     */
    public final float measureTextHeight(int titleRes, float top) {
        String text = this.getStringById(titleRes);
        int lines = this.measureLineCount(text, this.dpToPx(top), 14.0f);
        return (float)lines * 19.0f;
    }

    @Override
    public final void refresh() {
        CameraAssistSettings s = this.settings;
        boolean enabled = s.enabled;
        // This count of selected pinned controls drives the selection limit applied to rows 6–12.
        int selected = s.getSelectedProControls().size();

        for (int i = 0; i < this.rows.size(); ++i) {
            String key = PREF_KEYS[i];
            boolean proSelected = false;
            if (i >= 6 && i <= 12) {
                if (!CameraAssistSettings.proControlOptions.contains(key)) {
                    throw new IllegalArgumentException(ConstantLookups.concatStrings("Unknown Creator pinned control ", key));
                }
                proSelected = s.selectedProControls.contains(key);
            }

            // Pinned controls stay selectable while fewer than three are chosen.
            boolean active = i == 0 || enabled && i <= 5 || enabled && i >= 6 && i <= 12 && (proSelected || selected < 3) || enabled && (i == 13 || i == 14 || i == 15);
            // When the master setting is on and three controls are already pinned, unselected rows
            // in 6–12 are disabled here, while selected ones stay enabled so they can be cleared.
            // When the master setting is off, only row 0 is enabled.
            this.rows.get(i).setEnabled(active);
            if (i == 0) {
                setCheckedAccessibility(this.rows.get(i), s.enabled);
                // Toggle rows announce their title followed by a selected or not-selected word,
                // and the checked accessibility state is set to match.
                this.rows.get(i).setContentDescription(this.getStringById(TITLE_RES_IDS[i]) + ", " + this.getStringById(s.enabled ? R.string.accessibility_selected : R.string.accessibility_not_selected));
            } else if (i <= 5) {
                boolean on = s.isOverlayEnabled(key);
                setCheckedAccessibility(this.rows.get(i), on);
                this.rows.get(i).setContentDescription(this.getStringById(TITLE_RES_IDS[i]) + ", " + this.getStringById(on ? R.string.accessibility_selected : R.string.accessibility_not_selected));
            } else if (i <= 12) {
                if (!CameraAssistSettings.proControlOptions.contains(key)) {
                    throw new IllegalArgumentException(ConstantLookups.concatStrings("Unknown Creator pinned control ", key));
                }

                boolean selectedStable = s.selectedProControls.contains(key);
                // A new checkable delegate is attached on every refresh so that it carries the
                // current selection.
                this.rows.get(i).setAccessibilityDelegate(new CheckableAccessibilityDelegate(selectedStable, 1));
                this.rows.get(i).setContentDescription(this.getStringById(TITLE_RES_IDS[i]) + (selectedStable ? ", " + this.getStringById(R.string.creator_pinned_controls_selected) : ""));
            } else if (i == 13) {
                this.rows.get(i).setContentDescription(this.getStringById(TITLE_RES_IDS[i]) + ", " + this.getPresetLabel());
                // setStateDescription exists only from API 30. On older versions the state reaches
                // accessibility only through the content description.
                if (Build.VERSION.SDK_INT >= 30) {
                    this.rows.get(i).setStateDescription(this.getPresetLabel());
                }
            } else if (i == 14) {
                String levelText = this.getLevelLabel();
                this.rows.get(i).setContentDescription(this.getStringById(TITLE_RES_IDS[i]) + ", " + levelText);
                if (Build.VERSION.SDK_INT >= 30) {
                    this.rows.get(i).setStateDescription(levelText);
                }
            } else {
                this.rows.get(i).setContentDescription(this.getStringById(TITLE_RES_IDS[i]));
            }
        }

        // A redraw is requested so that onDraw shows the state just applied.
        this.invalidate();
    }

    @Override
    public final float measureHeight(float width) {
        // All offsets here are in dp. Content width is the width less 40 on each side and never
        // below 1, so text measurement never receives a zero or negative width.
        float contentWidth = Math.max(1.0f, width - (float)80);
        this.rowTops[0] = (float)24;
        this.firstRowTop = (float)96;
        // As an example, a two-line master description (38) gives section1Top = 96 + 38 + 28 =
        // 162. Rows 1–5 then start at 172, 236, 300, 364 and 428, section2Top becomes 528, and
        // rows 6–12 start at 538.
        this.section1Top = (float)96 + this.measureTextHeight(R.string.creator_master_description, contentWidth) + (float)28;
        float top = this.section1Top + (float)10;

        for (int i = 1; i <= 5; ++i) {
            this.rowTops[i] = top;
            top += (float)64;
        }

        // Rows in a group are stacked 64 apart with no gap, and the next section title is placed
        // 36 below the group's end.
        this.section2Top = top + (float)36;
        top = this.section2Top + (float)10;

        for (int i = 6; i <= 12; ++i) {
            this.rowTops[i] = top;
            top += (float)64;
        }

        // This offset is where the pinned-controls hint paragraph starts, 8 below the last pinned
        // row.
        this.section3Top = top + (float)8;
        this.section4Top = this.section3Top + this.measureTextHeight(R.string.creator_pinned_controls_hint, contentWidth) + (float)28;
        this.rowTops[13] = this.section4Top + (float)10;
        this.rowTops[14] = this.rowTops[13] + (float)64;
        // Row 14 takes 96 because the slider row is taller, which matches the height onLayout
        // gives it.
        this.section5Top = this.rowTops[14] + (float)96 + (float)8;
        this.section6Top = this.section5Top + this.measureTextHeight(R.string.creator_config_description, contentWidth) + (float)28;
        this.rowTops[15] = this.section6Top + (float)10;
        this.section7Top = this.rowTops[15] + (float)64 + (float)8;
        // The total height is the export description's bottom plus 40 of bottom padding.
        return this.section7Top + this.measureTextHeight(R.string.creator_export_description, contentWidth) + (float)40;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Groups and text blocks are drawn from top to bottom using the offsets that measureHeight
        // computed.
        super.onDraw(canvas);
        this.drawRows(canvas, 0, 0);
        this.drawText(canvas, this.getStringById(R.string.creator_master_description), this.dpToPx((float)40), this.dpToPx(this.firstRowTop), this.getWidth() - this.dpToPx((float)80), 14.0f, Color.argb(122, 255, 255, 255), 19.0f);
        this.drawSectionTitle(canvas, R.string.creator_live_aids, this.section1Top);
        this.drawRows(canvas, 1, 5);
        this.drawSectionTitle(canvas, R.string.creator_exposure_focus, this.section2Top);
        this.drawRows(canvas, 6, 12);
        this.drawText(canvas, this.getStringById(R.string.creator_pinned_controls_hint), this.dpToPx((float)40), this.dpToPx(this.section3Top), this.getWidth() - this.dpToPx((float)80), 14.0f, Color.argb(122, 255, 255, 255), 19.0f);
        this.drawSectionTitle(canvas, R.string.creator_pinned_controls, this.section4Top);
        this.drawRows(canvas, 13, 14);
        this.drawText(canvas, this.getStringById(R.string.creator_config_description), this.dpToPx((float)40), this.dpToPx(this.section5Top), this.getWidth() - this.dpToPx((float)80), 14.0f, Color.argb(122, 255, 255, 255), 19.0f);
        this.drawSectionTitle(canvas, R.string.creator_config, this.section6Top);
        this.drawRows(canvas, 15, 15);
        this.drawText(canvas, this.getStringById(R.string.creator_export_description), this.dpToPx((float)40), this.dpToPx(this.section7Top), this.getWidth() - this.dpToPx((float)80), 14.0f, Color.argb(122, 255, 255, 255), 19.0f);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < this.rows.size(); ++i) {
            // Stored dp tops become pixel rectangles inset 20 dp on each side. Rows are 64 dp tall
            // except row 14, which is 96, matching the spacing in measureHeight.
            float rowTop = this.dpToPx(this.rowTops[i]);
            float height = this.dpToPx(i == 14 ? (float)96 : (float)64);
            this.setActionBounds(this.rows.get(i), new RectF(this.dpToPx((float)20), rowTop, this.getWidth() - this.dpToPx((float)20), rowTop + height));
        }

        super.onLayout(changed, left, top, right, bottom);
    }
}
