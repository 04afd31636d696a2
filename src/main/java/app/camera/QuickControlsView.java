/*
 * Implements a floating camera control panel as one ViewGroup whose children and drawing change
 * with the current ControlKind: a quick panel of six tappable action tiles painted on the canvas,
 * an output panel with format and megapixel rows, and slider or option-button layouts for the
 * temperature, exposure, accessory and focal-length modes. The constructor builds the fixed
 * children once. setMode then recomputes padding, visibility, value text and option buttons, while
 * onMeasure and onLayout branch on the same mode to size and place the children that mode shows.
 * Density, the option label and image lists, the range fields and the selection indices are shared
 * state read by measuring, layout, drawing and button styling, so setters change them and then
 * request layout or invalidate. show, showImmediately and requestHide animate visibility, bump a
 * generation counter and enable or disable the controls.
 */
package app.camera;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.camera.async.TaskRunnable;
import Messages.ShapeFactory;
import app.input.CallbackDispatcher;
import app.util.Dimensions;
import app.widget.TextStyler;

import com.mm.camera.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A ViewGroup that measures and places its own children per mode. The label, seek bar,
 * white-balance slider, scroll rows, containers and action views are created once in the
 * constructor, so a mode switch only changes their visibility, measurement and styling, while
 * option, format and resolution buttons are rebuilt on demand.
 */
public final class QuickControlsView extends ViewGroup {
    /**
     * Panel colors as ARGB ints, with the alpha channel carrying the translucency: BLACK_SCRIM's
     * 235 of 255 is about 92 % opaque and STROKE_FAINT's 33 is about 13 %.
     */
    public static final int BLACK_SCRIM = Color.argb(235, 0, 0, 0);
    public static final int STROKE_FAINT = Color.argb(33, 255, 255, 255);
    public static final int SURFACE_DARK = Color.rgb(31, 31, 31);
    public static final int BUTTON_PRESSED = Color.rgb(54, 54, 54);
    public static final int PANEL_BACKGROUND = Color.rgb(44, 42, 48);
    public static final int ICON_BACKGROUND = Color.rgb(23, 22, 25);
    public static final int ICON_SELECTED_BACKGROUND = Color.rgb(58, 57, 62);
    public static final int TEXT_PRIMARY = Color.argb(173, 255, 255, 255);
    public static final int TEXT_SECONDARY = Color.argb(163, 255, 255, 255);
    public static final int TEXT_TERTIARY = Color.argb(128, 255, 255, 255);
    public static final int ACTIVE_GREEN = Color.rgb(61, 209, 97);

    /**
     * Shared paints reused by onDraw and its helpers. Each drawing step sets style, color and
     * stroke width before it draws, because the previous step leaves them changed; fillPaint is
     * switched between FILL and STROKE within one frame and set back to FILL afterwards.
     */
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    /**
     * Scratch rectangle for the panel outline, refilled on every draw so no RectF is allocated per
     * frame.
     */
    public final RectF bounds = new RectF();

    public final ResourceBitmapLoader bitmapLoader;
    public final TextView valueLabel;
    public final SeekBar seekBar;
    public final WhiteBalanceSlider temperatureView;
    public final HorizontalScrollView optionScroll;
    public final LinearLayout optionContainer;
    public final LinearLayout formatContainer;
    public final HorizontalScrollView resolutionScroll;
    public final LinearLayout resolutionContainer;
    /**
     * optionLabels and optionImages always have the same length, because every setter adds one
     * image entry per label, null when there is none. optionButtons gets one button per label in
     * rebuildOptionButtons.
     */
    public final ArrayList optionLabels =
            new ArrayList<>();
    public final ArrayList optionImages =
            new ArrayList<>();
    public final ArrayList optionButtons =
            new ArrayList<>();
    /**
     * After rebuildResolutionButtons formatButtons holds two buttons, JPEG at index 0 and RAW at
     * index 1; the index-1 checks in setEnabledRecursively and refreshSecondaryButtons depend on
     * that order.
     */
    public final ArrayList formatButtons =
            new ArrayList<>();
    /**
     * resolutionButtons runs parallel to resolutions, which holds Integer megapixel values;
     * refreshSecondaryButtons reads both by the same index, so they must change together.
     */
    public final ArrayList resolutionButtons =
            new ArrayList<>();
    public final ArrayList resolutions =
            new ArrayList<>();
    /**
     * Cubic Bézier easing with control points (0, 0) and (0.58, 1), an ease-out curve, used for
     * both the show and the hide animation.
     */
    public final PathInterpolator motionInterpolator = new PathInterpolator(0f, 0f, 0.58f, 1f);
    /**
     * Show and hide duration in milliseconds, read once from UiContract with 160 and the key
     * quick_panel passed in.
     */
    public final long animDuration;
    /**
     * The six quick-action views in creation order; setEnabledRecursively and updateVisibility
     * walk this list instead of the named fields.
     */
    public final ArrayList actionViews = new ArrayList<>();
    public final View saveLocationView;
    public final View levelView;
    public final View gridView;
    public final View zoomModeView;
    public final View quickSettingsView;
    public final View filmRollView;

    /**
     * Current mode. Every measure, layout and draw branch reads it, so change it through setMode,
     * which re-derives padding, visibility and option buttons.
     */
    public ControlKind mode = ControlKind.QUICK;
    public ControlListener listener;
    /**
     * Placeholder quick-action state until setQuickControlsState supplies one; onDraw and the
     * content descriptions read it, so it must not be null.
     */
    public CameraSettings quickState = new CameraSettings(false, false, false, 1, "");
    /**
     * Pixels per design point used by dp(). It starts at the display density, floored at 0.1, and
     * can be replaced by setDesignPointUnit.
     */
    public float density;
    /**
     * Slider range. maxValue starts at 1 so the span in setProgress is positive before setRange
     * runs; progress is stored already clamped and snapped.
     */
    public float minValue;
    public float maxValue = 1f;
    public float progress;
    /**
     * Slider step in value units. 0 means continuous, which makes snapToStep return its input
     * unchanged and gives the seek bar 1000 positions.
     */
    public float step;
    public int seekMax = 1000;
    /**
     * True only while this class itself calls setMax or setProgress on the seek bar, so a change
     * listener can tell those calls apart from a user drag.
     */
    public boolean updatingProgress;
    /**
     * Set once setRange succeeds; without a range no mode shows the slider, see hasValueSlider.
     */
    public boolean hasRange;
    /**
     * Index into optionLabels, or -1 when nothing is selected.
     */
    public int selectedOption = -1;
    public int selectedResolution;
    /**
     * Chosen photo format: false selects the JPEG button and true the RAW button, since each
     * format button is selected when formatIndex equals its rawIndex flag.
     */
    public boolean formatIndex;
    /**
     * Gates the RAW button's enabled state, both when it is built and in setEnabledRecursively.
     */
    public boolean rawEnabled;
    public boolean compactAccessory;
    /**
     * Option geometry in pixels, cached by rebuildOptionButtons and by the accessory branch of
     * onMeasure and read by createOptionBackground; a value of 0 or less makes that method fall
     * back to 58, 50 and 68 dp.
     */
    public int optionWidth;
    public int optionIconSize;
    public int optionInsetHeight;
    /**
     * Generation counter bumped by show, showImmediately and requestHide; requestHide hands its
     * value to the end action of its fade, so every later call carries a different number.
     */
    public int animationCount;
    /**
     * Last requested control rotation; only EXPOSURE mode applies it, to the value label and the
     * button icons.
     */
    public float rotationDegrees;
    /**
     * Quick action under a finger, or null; drawActionIcon and drawPillBackground paint that tile
     * in ICON_SELECTED_BACKGROUND.
     */
    public CameraOverlay pressedAction;

    /**
     * Builds the fixed children in the order they are added: valueLabel, seekBar, temperatureView,
     * optionScroll, formatContainer, resolutionScroll, then the six action views. density is set
     * first because dp() sizes everything that follows.
     */
    public QuickControlsView(MainActivity activity) {
        super(activity, null, 0);
        // The 0.1 floor keeps dp() from collapsing every size to zero on a reported density of 0.
        density = Math.max(0.1f, activity.getResources().getDisplayMetrics().density);
        animDuration = UiContract.getInstance(activity).animationDuration(160L, "quick_panel");
        // ViewGroup skips onDraw by default, and the quick and output panels are painted in
        // onDraw, so drawing must be turned on.
        setWillNotDraw(false);
        // Children may draw outside their own bounds instead of being clipped by this group.
        setClipChildren(false);
        setClipToPadding(false);
        setClickable(true);
        setFocusable(true);
        // Placeholder padding; setMode(QUICK) at the end of the constructor replaces it with the
        // per-mode values.
        setPadding(dp(18), dp(10), dp(18), dp(10));
        bitmapLoader = new ResourceBitmapLoader(activity);

        valueLabel = new TextView(activity);
        valueLabel.setTextColor(Color.WHITE);
        valueLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, density * 13f);
        valueLabel.setGravity(Gravity.CENTER);
        TextStyler.apply(valueLabel, 9);
        valueLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        valueLabel.setLetterSpacing(0f);
        // The label only echoes the slider value, and updateVisibility gives the seek bar the mode
        // description, so the label is left out of the accessibility tree.
        valueLabel.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(valueLabel);

        seekBar = new SeekBar(activity);
        // 19 dp on each side leaves room for half of the 37 dp thumb, since 37 / 2 = 18.5 rounds
        // to 19, at both ends of the track.
        seekBar.setPadding(dp(19), 0, dp(19), 0);
        seekBar.setMax(seekMax);
        seekBar.setProgressDrawable(createProgressDrawable());
        GradientDrawable thumb = createRoundedDrawable(Color.WHITE);
        thumb.setSize(dp(37), dp(24));
        seekBar.setThumb(thumb);
        // With split track off, the track is drawn continuously under the thumb instead of with a
        // gap around it.
        seekBar.setSplitTrack(false);
        seekBar.setOnSeekBarChangeListener(new SeekBarDispatcher(this, 1));
        addView(seekBar);

        temperatureView = new WhiteBalanceSlider(activity);
        temperatureView.owner = new CallbackDispatcher(27, this);
        addView(temperatureView);

        optionContainer = new LinearLayout(activity);
        optionContainer.setOrientation(LinearLayout.HORIZONTAL);
        optionContainer.setGravity(Gravity.CENTER_VERTICAL);
        optionScroll = new HorizontalScrollView(activity);
        optionScroll.setHorizontalScrollBarEnabled(false);
        // The option row is WRAP_CONTENT inside this scroll view, so a row wider than the panel
        // scrolls; setMode turns fillViewport on for focal-length and compact-accessory modes,
        // where a short row is stretched and centered.
        optionScroll.setFillViewport(false);
        optionScroll.setOverScrollMode(OVER_SCROLL_NEVER);
        optionScroll.setClipToPadding(false);
        optionScroll.addView(optionContainer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        addView(optionScroll);

        formatContainer = new LinearLayout(activity);
        formatContainer.setOrientation(LinearLayout.HORIZONTAL);
        formatContainer.setGravity(Gravity.CENTER_VERTICAL);
        addView(formatContainer);

        resolutionContainer = new LinearLayout(activity);
        resolutionContainer.setOrientation(LinearLayout.HORIZONTAL);
        resolutionContainer.setGravity(Gravity.CENTER_VERTICAL);
        resolutionScroll = new HorizontalScrollView(activity);
        resolutionScroll.setHorizontalScrollBarEnabled(false);
        // fillViewport together with a MATCH_PARENT container keeps the resolution row at least as
        // wide as the scroll view even when only a few 58 dp buttons are present.
        resolutionScroll.setFillViewport(true);
        resolutionScroll.setOverScrollMode(OVER_SCROLL_NEVER);
        resolutionScroll.addView(resolutionContainer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        addView(resolutionScroll);

        // Each action view is an invisible tappable area; its look is painted by onDraw at the
        // same design-space bounds that onLayout uses.
        saveLocationView = createActionView(CameraOverlay.SAVE_LOCATION, "camera.saveLocationButton");
        levelView = createActionView(CameraOverlay.LEVEL, "camera.levelButton");
        gridView = createActionView(CameraOverlay.GRID, "camera.gridButton");
        zoomModeView = createActionView(CameraOverlay.ZOOM_MODE, "camera.zoomModeButton");
        quickSettingsView = createActionView(CameraOverlay.SETTINGS, "camera.quickSettingsButton");
        filmRollView = createActionView(CameraOverlay.FILM_ROLL, "camera.filmRollButton");

        // mode is already QUICK here, so setMode sees no mode change but still applies quick
        // padding, visibility and descriptions. The panel then starts fully transparent, GONE and
        // disabled until show or showImmediately runs.
        setMode(ControlKind.QUICK);
        setAlpha(0f);
        setVisibility(GONE);
        setEnabledRecursively(false);
    }

    /**
     * Toggles the panel and each child control together. The RAW button at index 1 is enabled only
     * when both enabled and rawEnabled are true, so showing the panel cannot turn on RAW while it
     * is unavailable; JPEG follows enabled alone.
     */
    private void setEnabledRecursively(boolean enabled) {
        setEnabled(enabled);
        valueLabel.setEnabled(enabled);
        seekBar.setEnabled(enabled);
        temperatureView.setEnabled(enabled);
        optionScroll.setEnabled(enabled);
        optionContainer.setEnabled(enabled);
        for (Object button : optionButtons) {
            ((Button) button).setEnabled(enabled);
        }
        for (Object actionView : actionViews) {
            ((View) actionView).setEnabled(enabled);
        }
        for (int format = 0; format < formatButtons.size(); format++) {
            ((Button) formatButtons.get(format)).setEnabled(enabled && (format != 1 || rawEnabled));
        }
        for (Object button : resolutionButtons) {
            ((Button) button).setEnabled(enabled);
        }
    }

    public void setListener(ControlListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the density used by dp() and rebuilds everything whose pixel sizes were fixed at
     * creation: label text size, seek bar track and thumb, the slider's dash pattern and
     * gradients, the format and resolution buttons, and through setMode the padding and option
     * buttons. A change smaller than 0.0001 returns early without any rebuild.
     */
    public void setDesignPointUnit(float unit) {
        if (!Float.isFinite(unit) || unit <= 0f) {
            throw new IllegalArgumentException("unit must be finite and positive");
        }
        if (Math.abs(density - unit) < 0.0001f) {
            return;
        }
        // density must be updated before the rebuild below, because createProgressDrawable and
        // createRoundedDrawable size themselves through dp().
        density = unit;
        valueLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, unit * 13f);
        seekBar.setProgressDrawable(createProgressDrawable());
        GradientDrawable thumb = createRoundedDrawable(Color.WHITE);
        thumb.setSize(dp(37), dp(24));
        seekBar.setThumb(thumb);
        float sliderUnit = density;
        if (!Float.isFinite(sliderUnit) || sliderUnit <= 0f) {
            throw new IllegalArgumentException("unit must be finite and positive");
        }
        // The white-balance slider keeps its own density; it is touched only when that differs,
        // and then its dash pattern of two toPixels(2) lengths and its gradients are recreated for
        // its current size.
        if (!(Math.abs(temperatureView.density - sliderUnit) < 0.0001f)) {
            temperatureView.density = sliderUnit;
            float[] dashes = {temperatureView.toPixels(2f), temperatureView.toPixels(2f)};
            temperatureView.dashEffect = new DashPathEffect(dashes, 0f);
            temperatureView.updateGradients(temperatureView.getWidth(), temperatureView.getHeight());
            temperatureView.requestLayout();
            temperatureView.invalidate();
        }
        // Format and resolution buttons carry text sizes and paddings computed from the old
        // density, so they are recreated; setMode(mode) then reapplies padding and rebuilds the
        // option buttons with the new unit.
        rebuildResolutionButtons();
        setMode(mode);
    }

    /**
     * Switches the layout mode. rebuildOptions is computed before mode is overwritten because it
     * compares the old and new mode. Pivot and rotation are reapplied since both depend on the
     * mode, and the method ends by requesting layout because onMeasure and onLayout branch on
     * mode.
     */
    public void setMode(ControlKind newMode) {
        if (newMode == null) {
            throw new IllegalArgumentException("mode must not be null");
        }
        boolean rebuildOptions = mode != newMode && !optionLabels.isEmpty();
        mode = newMode;
        // OUTPUT, level 1, scales from its top-left corner and other modes from their center,
        // matching the pivots used by show and requestHide.
        setPivotX(getModeLevel() == 1 ? 0f : (float) Math.max(0, getWidth()) * 0.5f);
        setPivotY(getModeLevel() == 1 ? 0f : (float) Math.max(0, getHeight()) * 0.5f);
        setControlRotationDegrees(rotationDegrees);
        // Padding in design points, horizontal then vertical: EXPOSURE 24 and 7, TEMPERATURE 0 and
        // 7, FOCAL_LENGTH 0 and 6, ACCESSORY 20 (12 when compact) and 4, OUTPUT 18 and 16, QUICK
        // 18 and 10.
        int horizontal = newMode == ControlKind.EXPOSURE ? Math.round(24f)
                : newMode == ControlKind.TEMPERATURE || newMode == ControlKind.FOCAL_LENGTH ? 0
                : newMode == ControlKind.ACCESSORY ? (compactAccessory ? 12 : 20) : 18;
        int vertical = newMode == ControlKind.OUTPUT ? 16
                : newMode == ControlKind.ACCESSORY ? 4
                : newMode == ControlKind.FOCAL_LENGTH ? 6
                : newMode == ControlKind.TEMPERATURE || newMode == ControlKind.EXPOSURE ? 7 : 10;
        setPadding(dp(horizontal), dp(vertical), dp(horizontal), dp(vertical));
        // A stretched, centered option row is used only in FOCAL_LENGTH and compact ACCESSORY;
        // other modes keep a start-aligned row that scrolls.
        optionScroll.setFillViewport(newMode == ControlKind.FOCAL_LENGTH
                || newMode == ControlKind.ACCESSORY && compactAccessory);
        optionContainer.setGravity(optionScroll.isFillViewport()
                ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
        if (rebuildOptions) {
            rebuildOptionButtons();
        }
        setContentDescription(getModeDescription());
        // Only the quick panel casts an 18 dp shadow; other modes sit flat.
        setElevation(newMode == ControlKind.QUICK ? dp(18f) : 0f);
        setOutlineProvider(new PanelOutlineProvider(this, 2));
        updateVisibility();
        // The value text and option buttons depend on the mode through number format, icon size
        // and spacing, so both are refreshed even when the mode is unchanged.
        updateValueText();
        rebuildOptionButtons();
        requestLayout();
        invalidate();
    }

    public ControlKind getMode() {
        return mode;
    }

    /**
     * Sets the slider range and step, then re-snaps the current progress into it. seekMax is the
     * number of seek bar positions: for min -2, max 2 and step 0.1 it is round(4 / 0.1) = 40, held
     * between 1 and 10000, and with step 0 the bar gets 1000 positions and values are not snapped.
     */
    public final void setRange(float min, float max, float stepSize) {
        requireFinite("minimum", min);
        requireFinite("maximum", max);
        requireFinite("step", stepSize);
        if (max <= min) {
            throw new IllegalArgumentException("maximum must be greater than minimum");
        }
        if (stepSize < 0f) {
            throw new IllegalArgumentException("step must not be negative");
        }
        minValue = min;
        maxValue = max;
        step = stepSize;
        hasRange = true;
        seekMax = stepSize > 0f
                ? Math.max(1, Math.min(10000, Math.round((max - min) / stepSize))) : 1000;
        // setMax can clamp the current progress and notify the change listener, so the guard flag
        // is raised around it as in setProgress.
        updatingProgress = true;
        seekBar.setMax(seekMax);
        updatingProgress = false;
        setProgress(progress);
        updateVisibility();
        requestLayout();
    }

    /**
     * Clamps value into [minValue, maxValue], snaps it to the step grid and maps it onto the bar's
     * 0..seekMax scale. With range -2..2, seekMax 40 and value 0.5, the stored progress is 0.5 and
     * the bar is set to round(2.5 / 4 * 40) = 25.
     */
    public void setProgress(float value) {
        requireFinite("progress", value);
        progress = snapToStep(Math.max(minValue, Math.min(maxValue, value)));
        updatingProgress = true;
        // Float.MIN_VALUE keeps the division defined; setRange already rejects max <= min, and the
        // defaults 0 and 1 give a span of 1 before any range is set.
        float span = Math.max(Float.MIN_VALUE, maxValue - minValue);
        seekBar.setProgress(Math.max(0, Math.min(seekMax,
                Math.round((progress - minValue) / span * seekMax))));
        updatingProgress = false;
        updateValueText();
    }

    public float getProgress() {
        return progress;
    }

    /**
     * Both overloads pass the current selection index, which survives only if it still fits the
     * new list and otherwise becomes -1.
     */
    public void setOptions(List<String> optionsValue) {
        setOptionsList(optionsValue, selectedOption);
    }

    public void setOptions(String[] optionsValue) {
        setOptionsArray(optionsValue, selectedOption);
    }

    /**
     * Replaces all options with text-only entries: a null list yields no options, null labels
     * become empty strings and each image entry is null. Buttons are rebuilt, so any previous
     * button state and listeners are discarded.
     */
    public final void setOptionsList(List list, int selected) {
        optionLabels.clear();
        optionImages.clear();
        if (list != null) {
            for (String label : (List<String>) list) {
                if (label == null) {
                    label = "";
                }
                optionLabels.add(label);
                optionImages.add(null);
            }
        }
        selectedOption = !isValidOption(selected) ? -1 : selected;
        rebuildOptionButtons();
        updateVisibility();
        requestLayout();
    }

    /**
     * Array form of setOptionsList with the same null handling, selection rule and rebuild.
     */
    public final void setOptionsArray(String[] labels, int selected) {
        optionLabels.clear();
        optionImages.clear();
        if (labels != null) {
            for (String label : labels) {
                if (label == null) {
                    label = "";
                }
                optionLabels.add(label);
                optionImages.add(null);
            }
        }
        selectedOption = !isValidOption(selected) ? -1 : selected;
        rebuildOptionButtons();
        updateVisibility();
        requestLayout();
    }

    /**
     * When labels and image names equal the current lists element by element, only the selection
     * changes and the buttons are kept, with an out-of-range index turned into -1. Otherwise both
     * lists are rebuilt with image names padded by null, so labels [a, b, c] with names [x] give
     * images [x, null, null].
     */
    public final void updateOptions(int selected, List labels, List imageNames) {
        if (optionLabels.equals(labels) && optionImages.equals(imageNames)) {
            if (!isValidOption(selected)) {
                selected = -1;
            }
            if (selected != selectedOption) {
                setSelectedOption(selected);
            }
            return;
        }
        optionLabels.clear();
        optionImages.clear();
        if (labels != null) {
            for (int option = 0; option < labels.size(); option++) {
                optionLabels.add(labels.get(option) == null ? "" : (String) labels.get(option));
                String imageName = imageNames != null && option < imageNames.size()
                        ? (String) imageNames.get(option) : null;
                // Empty image names count as no image
                optionImages.add(imageName != null && !imageName.isEmpty() ? imageName : null);
            }
        }
        selectedOption = !isValidOption(selected) ? -1 : selected;
        rebuildOptionButtons();
        updateVisibility();
        requestLayout();
    }

    /**
     * The compact flag changes padding, spacing, button sizes and slider visibility. The layout is
     * re-derived at once only in ACCESSORY mode; in other modes the flag takes effect at the next
     * setMode.
     */
    public void setCompactAccessoryOptions(boolean compact) {
        if (compactAccessory == compact) {
            return;
        }
        compactAccessory = compact;
        if (mode == ControlKind.ACCESSORY) {
            setMode(mode);
        }
        requestLayout();
    }

    /**
     * Unlike the option setters this throws on an out-of-range index, while -1 clears the
     * selection. Only button styles are refreshed: no listener is called and the buttons are not
     * rebuilt.
     */
    public void setSelectedOption(int value) {
        if (value < -1 || value >= optionLabels.size()) {
            throw new IllegalArgumentException("selected option is out of bounds");
        }
        selectedOption = value;
        refreshOptionStates();
    }

    public int getSelectedOption() {
        return selectedOption;
    }

    /**
     * Stores the rotation, with a non-finite value becoming 0, and applies it only in EXPOSURE
     * mode. Buttons stay unrotated and only the icon of each RotatingButton turns; format and
     * resolution buttons are reset to 0, undoing the rotation createOptionButton gave them.
     */
    public void setControlRotationDegrees(float degrees) {
        rotationDegrees = Float.isFinite(degrees) ? degrees : 0f;
        float rotation = mode == ControlKind.EXPOSURE && Float.isFinite(rotationDegrees)
                ? rotationDegrees : 0f;
        valueLabel.setRotation(rotation);
        for (Object button : optionButtons) {
            ((Button) button).setRotation(0f);
            if (button instanceof RotatingButton) {
                ((RotatingButton) button).setIconRotation(rotation);
            }
        }
        for (Object button : formatButtons) {
            ((Button) button).setRotation(0f);
        }
        for (Object button : resolutionButtons) {
            ((Button) button).setRotation(0f);
        }
    }

    /**
     * Stores the quick-action state; onDraw reads it for the green enabled dots and the zoom and
     * film-roll texts, hence the invalidate after the content descriptions are updated.
     */
    public void setQuickControlsState(CameraSettings state) {
        if (state == null) {
            throw new IllegalArgumentException("state must not be null");
        }
        quickState = state;
        updateContentDescriptions();
        invalidate();
    }

    public final void setWhiteBalance(float kelvin, float tintValue) {
        // The 2000 and 10000 kelvin and ±150 tint bounds go to Fingerprints.clamp before the slider
        // is redrawn.
        temperatureView.temperature = Fingerprints.clamp(kelvin, 2000f, 10000f);
        temperatureView.tint = Fingerprints.clamp(tintValue, -150f, 150f);
        // The slider's accessibility text is refreshed from its own formatTemperature after the
        // new values are stored.
        temperatureView.setContentDescription(temperatureView.formatTemperature());
        temperatureView.invalidate();
    }

    /**
     * Makes the panel visible and enabled, then fades it in while scaling up from the mode's start
     * scale: 0.97 for OUTPUT, 0.96 for QUICK and 1, meaning no scaling, for the rest. Cancelling
     * first stops a running hide fade, and a cancelled view animation does not run its end action.
     */
    public final void show() {
        animationCount++;
        animate().cancel();
        setEnabledRecursively(true);
        setVisibility(VISIBLE);
        float start = getModeLevel() == 1 ? 0.97f : getModeLevel() == 2 ? 0.96f : 1f;
        setPivotX(getModeLevel() == 1 ? 0f : (float) Math.max(0, getWidth()) * 0.5f);
        setPivotY(getModeLevel() == 1 ? 0f : (float) Math.max(0, getHeight()) * 0.5f);
        // areAnimatorsEnabled exists from API 26, so below that the animation runs
        // unconditionally; when the system has animations turned off, the panel jumps straight to
        // its final state.
        if (Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled()) {
            setAlpha(0f);
            setTranslationY(0f);
            setScaleX(start);
            setScaleY(start);
            animate().alpha(1f).translationY(0f).scaleX(1f).scaleY(1f)
                    .setDuration(animDuration).setInterpolator(motionInterpolator)
                    .withLayer().start();
        } else {
            setAlpha(1f);
            setTranslationY(0f);
            setScaleX(1f);
            setScaleY(1f);
        }
    }

    public final void requestHide(FlagSettingRunnable afterHidden) {
        // Disables the controls at once so nothing can be tapped during the fade, and records this
        // hide's generation for the end action. afterHidden is invoked on every path and must not
        // be null.
        int generation = ++animationCount;
        animate().cancel();
        setEnabledRecursively(false);
        int level = getModeLevel();
        float target = level == 1 ? 0.97f : level == 2 ? 0.96f : 1f;
        setPivotX(level == 1 ? 0f : (float) Math.max(0, getWidth()) * 0.5f);
        setPivotY(level == 1 ? 0f : (float) Math.max(0, getHeight()) * 0.5f);
        // Already INVISIBLE or GONE, so no fade is needed and the callback runs synchronously.
        if (getVisibility() != VISIBLE) {
            setVisibility(GONE);
            afterHidden.run();
            return;
        }
        if (Build.VERSION.SDK_INT >= 26 && !ValueAnimator.areAnimatorsEnabled()) {
            setAlpha(0f);
            setVisibility(GONE);
            setTranslationY(0f);
            setScaleX(1f);
            setScaleY(1f);
            afterHidden.run();
        } else {
            // Fades out while shrinking toward the same scale show() starts from, with a
            // TaskRunnable carrying the generation and callback as the end action; a later show or
            // hide cancels this animation, and then the end action does not run.
            animate().alpha(0f).translationY(0f).scaleX(target).scaleY(target)
                    .setDuration(animDuration).setInterpolator(motionInterpolator)
                    .withLayer().withEndAction(new TaskRunnable(this,
                            generation, afterHidden, 14)).start();
        }
    }

    /**
     * Same end state as show() without any animation; the pivot rule matches setMode, top-left for
     * OUTPUT and center otherwise.
     */
    public final void showImmediately() {
        ++animationCount;
        animate().cancel();
        setEnabledRecursively(true);
        setVisibility(VISIBLE);
        setAlpha(1f);
        setTranslationY(0f);
        setScaleX(1f);
        setScaleY(1f);
        float level = getModeLevel() == 1 ? 0f : 0.5f;
        setPivotX(level * (float) Math.max(0, getWidth()));
        setPivotY(level * (float) Math.max(0, getHeight()));
    }

    /**
     * Places children per mode. QUICK maps each action's design-space bounds onto the view: at 560
     * px wide scaleX is 2, so an action whose left bound is 20 is laid out at 40 px. Sizes come
     * from onMeasure, so both methods must use the same 280 x 260 space.
     */
    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mode == ControlKind.QUICK) {
            // Quick panel actions are placed in a 280 x 260 design space
            float scaleX = (float) getWidth() / 280f;
            float scaleY = (float) getHeight() / 260f;
            for (CameraOverlay action : CameraOverlay.values()) {
                View view = getActionView(action);
                ActionBounds bounds = QuickControlLayouts.getLayout(action);
                int left = Math.round(bounds.left * scaleX);
                int top = Math.round(bounds.top * scaleY);
                view.layout(left, top, left + view.getMeasuredWidth(),
                        top + view.getMeasuredHeight());
            }
            return;
        }
        if (mode == ControlKind.OUTPUT) {
            // OUTPUT reserves a 70 dp column on the left for the row titles onDraw paints, then
            // stacks two 32 dp rows 16 dp apart; onDraw centers its titles 48 dp apart to match.
            int left = getPaddingLeft() + dp(70f);
            int right = getWidth() - getPaddingRight();
            int top = getPaddingTop();
            int formatHeight = dp(32f);
            formatContainer.layout(left, top, right, top + formatHeight);
            top += formatHeight + dp(16f);
            resolutionScroll.layout(left, top, right, top + formatHeight);
            return;
        }
        if (mode == ControlKind.TEMPERATURE) {
            // TEMPERATURE centers the slider and the optional option row as one group, adding the
            // 10 dp gap only when options exist.
            int scrollWidth = temperatureView.getMeasuredWidth()
                    + (optionScroll.getMeasuredWidth() == 0 ? 0 : dp(10))
                    + optionScroll.getMeasuredWidth();
            int left = Math.round((getWidth() - scrollWidth) / 2f);
            // Vertically centers the 48 dp slider, computed in design points: a 62 dp tall panel
            // gives (62 - 48) / 2 = 7 dp from the top.
            int top = dp((getHeight() / Math.max(0.1f, density) - 48f) / 2f);
            temperatureView.layout(left, top, left + temperatureView.getMeasuredWidth(),
                    top + temperatureView.getMeasuredHeight());
            if (optionScroll.getMeasuredWidth() > 0) {
                left += temperatureView.getMeasuredWidth() + dp(10);
                optionScroll.layout(left, top, left + optionScroll.getMeasuredWidth(),
                        top + optionScroll.getMeasuredHeight());
            }
            return;
        }
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getWidth() - getPaddingRight();
        int bottom = getHeight() - getPaddingBottom();
        boolean hasSlider = hasValueSlider();
        boolean hasOptions = !optionLabels.isEmpty();
        // Compact accessory with a range stacks a 56 dp option row, an 18 dp value label and the
        // seek bar, whose top sits 3 dp above the label's bottom so the two overlap slightly.
        if (isAccessoryMode()) {
            int optionBottom = Math.min(bottom, top + dp(56f));
            optionScroll.layout(left, top, right, optionBottom);
            int textBottom = Math.min(bottom, optionBottom + dp(18f));
            valueLabel.layout(left, optionBottom, right, textBottom);
            seekBar.layout(left, Math.max(optionBottom, textBottom - dp(3f)),
                    right, bottom);
            return;
        }
        // With a slider, EXPOSURE puts the options on the left and shifts the slider right by
        // their width plus 14 dp, while other modes put them on the right after a 10 dp gap. The
        // label takes the top 20 dp, 2 dp lower in EXPOSURE, and the seek bar starts 2 dp above
        // the label's bottom.
        if (hasSlider) {
            if (hasOptions && mode == ControlKind.EXPOSURE) {
                optionScroll.layout(left, top, left + optionScroll.getMeasuredWidth(), bottom);
                left += optionScroll.getMeasuredWidth() + dp(14);
            } else if (hasOptions) {
                right -= optionScroll.getMeasuredWidth() + dp(10);
            }
            int labelBottom = Math.min(bottom, top + dp(20f));
            int offset = mode == ControlKind.EXPOSURE ? dp(2f) : 0;
            valueLabel.layout(left, top + offset, right,
                    Math.min(bottom, labelBottom + offset));
            seekBar.layout(left, Math.max(top, labelBottom - dp(2f)), right, bottom);
            if (hasOptions && mode != ControlKind.EXPOSURE) {
                optionScroll.layout(right + dp(10), top, getWidth() - getPaddingRight(), bottom);
            }
        } else if (hasOptions) {
            optionScroll.layout(left, top, right, bottom);
        }
    }

    /**
     * The pivot depends on the view size, so it is recomputed on every size change to keep the
     * show and hide scaling anchored.
     */
    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        setPivotX(getModeLevel() == 1 ? 0f : (float) Math.max(0, getWidth()) * 0.5f);
        setPivotY(getModeLevel() == 1 ? 0f : (float) Math.max(0, getHeight()) * 0.5f);
    }

    /**
     * Mirrors onLayout's mode branches. Children a mode does not show are still measured to 0 x 0
     * so each has a valid measured size before layout. QUICK asks for 280 x 260 dp and sizes every
     * action view from its design width and a 64-unit height, at least 1 px each.
     */
    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        if (mode == ControlKind.QUICK) {
            int width = resolveSize(dp(280f), widthSpec);
            int height = resolveSize(dp(260f), heightSpec);
            float scaleX = (float) width / 280f;
            float scaleY = (float) height / 260f;
            for (CameraOverlay action : CameraOverlay.values()) {
                View view = getActionView(action);
                ActionBounds bounds = QuickControlLayouts.getLayout(action);
                view.measure(
                        MeasureSpec.makeMeasureSpec(Math.max(1, Math.round(bounds.width * scaleX)), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(Math.max(1, Math.round(64f * scaleY)), MeasureSpec.EXACTLY));
            }
            valueLabel.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
            seekBar.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
            temperatureView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
            optionScroll.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
            return;
        }
        if (mode == ControlKind.OUTPUT) {
            // OUTPUT uses 360 dp when the parent sets no width limit and the offered size
            // otherwise; both rows get the width left after padding and the 70 dp title column.
            int width = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED
                    ? dp(360f) : MeasureSpec.getSize(widthSpec);
            width = resolveSize(width, widthSpec);
            int height = resolveSize(dp(141f), heightSpec);
            int contentWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight() - dp(70f));
            int rowHeight = dp(32f);
            formatContainer.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
            resolutionScroll.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
            valueLabel.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
            seekBar.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
            temperatureView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
            optionScroll.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
            return;
        }
        // Remaining modes default to 300 dp wide when the width is unconstrained.
        int width = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED
                ? dp(300f) : MeasureSpec.getSize(widthSpec);
        width = resolveSize(width, widthSpec);
        if (mode == ControlKind.TEMPERATURE) {
            int height = resolveSize(dp(62f), heightSpec);
            float contentWidth = width / Math.max(0.1f, density);
            int options = Math.max(0, optionLabels.size());
            float availableWidth = Math.max(0f, contentWidth);
            // Works in design points: the slider gets what remains after 48 points per option, 10
            // points of spacing per option and 16 more, passed through Fingerprints.clamp with the
            // bounds 128 and 165. A 300-point width with two options leaves 300 - 96 - 20 - 16 =
            // 168 before those bounds apply.
            int temperatureWidth = dp(Fingerprints.clamp(
                    availableWidth - (float) options * 48f - (float) options * 10f - 16f,
                    128f, 165f));
            temperatureView.measure(MeasureSpec.makeMeasureSpec(temperatureWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(dp(48f), MeasureSpec.EXACTLY));
            valueLabel.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
            seekBar.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
            // The option row width comes from PixelUtils.rowWidth with 10-point spacing and is 0
            // with no options, which makes onLayout skip the gap.
            int optionWidth = optionLabels.isEmpty() ? 0
                    : dp(PixelUtils.rowWidth(optionLabels.size(), 10f));
            optionScroll.measure(MeasureSpec.makeMeasureSpec(optionWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(dp(48f), MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
            return;
        }

        int contentWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        if (mode == ControlKind.ACCESSORY) {
            // Accessory buttons are resized here rather than in rebuildOptionButtons because their
            // width depends on the measured width. Compact mode shares the track among the
            // options: at density 1 with a 300 px track, six options and 3 px spacing, preferred
            // is (300 - 15) / 6 = 47, held to 46 px, and the icon becomes 34 px.
            int optionTrackWidth = Math.max(0,
                    contentWidth - optionScroll.getPaddingLeft() - optionScroll.getPaddingRight());
            if (!optionLabels.isEmpty()) {
                int spacing = dp(getOptionSpacing());
                int preferred = compactAccessory
                        ? (optionTrackWidth - Math.max(0, optionLabels.size() - 1) * spacing)
                        / optionLabels.size()
                        : dp(58f);
                int buttonWidth = compactAccessory
                        ? Math.max(dp(38f), Math.min(dp(46f), preferred))
                        : Math.max(dp(44f), Math.min(dp(58f), preferred));
                int iconSize = compactAccessory
                        ? Math.max(dp(28f), Math.min(dp(34f), buttonWidth - dp(8f))) : dp(50f);
                // Layout params are rewritten only when the size changes, so repeated measure
                // passes at the same width leave the buttons alone. refreshOptionStates follows
                // because createOptionBackground sizes the backgrounds from optionWidth and
                // optionIconSize.
                if (buttonWidth != optionWidth || iconSize != optionIconSize) {
                    optionWidth = buttonWidth;
                    optionIconSize = iconSize;
                    for (int i = 0; i < optionButtons.size(); i++) {
                        Button button = (Button) optionButtons.get(i);
                        LinearLayout.LayoutParams params =
                                (LinearLayout.LayoutParams) button.getLayoutParams();
                        params.width = buttonWidth;
                        // Spacing is split as spacing / 2 on the left and the remainder on the
                        // right, so an odd 3 px spacing becomes 1 + 2 and the gap stays exactly 3
                        // px; the outer edges get no margin.
                        params.leftMargin = i == 0 ? 0 : spacing / 2;
                        params.rightMargin = i == optionButtons.size() - 1
                                ? 0 : spacing - spacing / 2;
                        Drawable icon = button.getCompoundDrawables()[1];
                        if (icon != null) {
                            icon.setBounds(0, 0, iconSize, iconSize);
                            button.setCompoundDrawables(null, icon, null, null);
                        }
                    }
                    refreshOptionStates();
                }
            }
        }

        boolean hasSlider = hasValueSlider();
        boolean hasOptions = !optionLabels.isEmpty();
        if (isAccessoryMode()) {
            // Compact accessory is 116 dp tall: a 56 dp icon row, an 18 dp label and a seek bar of
            // the remaining label height minus 14 dp. With 4 dp vertical padding at density 1,
            // content is 108, label height 52 and the seek bar 38 px.
            int height = resolveSize(dp(isAccessoryMode() ? 116f : 78f), heightSpec);
            int contentHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
            int iconHeight = Math.min(dp(56f), contentHeight);
            int labelHeight = Math.max(0, contentHeight - iconHeight);
            optionScroll.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(iconHeight, MeasureSpec.EXACTLY));
            valueLabel.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.min(dp(18f), labelHeight), MeasureSpec.EXACTLY));
            seekBar.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, labelHeight - dp(14f)), MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
            return;
        }
        // Single-row modes take 54 dp of content plus vertical padding.
        int height = resolveSize(getPaddingTop()
                + (mode == ControlKind.QUICK ? dp(58f) : dp(54f))
                + getPaddingBottom(), heightSpec);
        int contentHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        int labelWidth = hasOptions ? contentWidth : 0;
        int sliderWidth = hasSlider ? contentWidth : 0;
        int spacing = dp(getOptionSpacing());
        // When slider and options share the row, the options take their natural row width, at most
        // the content width, and the slider gets what is left after the spacing.
        if (hasSlider && hasOptions) {
            labelWidth = Math.min(dp(PixelUtils.rowWidth(optionLabels.size(),
                    getOptionSpacing())), contentWidth);
            sliderWidth = Math.max(0, contentWidth - labelWidth - spacing);
        }
        if (hasSlider) {
            valueLabel.measure(MeasureSpec.makeMeasureSpec(sliderWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.min(dp(20f), contentHeight), MeasureSpec.EXACTLY));
            seekBar.measure(MeasureSpec.makeMeasureSpec(sliderWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, contentHeight - dp(18f)), MeasureSpec.EXACTLY));
        } else {
            valueLabel.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
            seekBar.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
        }
        if (hasOptions) {
            optionScroll.measure(MeasureSpec.makeMeasureSpec(labelWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
        } else {
            optionScroll.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Paints the panel chrome for QUICK and OUTPUT; other modes draw nothing themselves and rely
     * on their children. QUICK scales the canvas so every coordinate below is in the 280 x 260
     * design space, and restores the saved state before returning.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mode == ControlKind.QUICK) {
            // The quick panel is drawn in a 280 x 260 design space and scaled to the view
            float scaleX = (float) getWidth() / 280f;
            float scaleY = (float) getHeight() / 260f;
            int save = canvas.save();
            canvas.scale(scaleX, scaleY);
            // The half-unit inset keeps the 1-unit outline stroke fully inside the view.
            bounds.set(0.5f, 0.5f, 279.5f, 259.5f);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(PANEL_BACKGROUND);
            canvas.drawRoundRect(bounds, 30f, 30f, fillPaint);
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(1f);
            fillPaint.setColor(STROKE_FAINT);
            canvas.drawRoundRect(bounds, 30f, 30f, fillPaint);
            fillPaint.setStyle(Paint.Style.FILL);
            // Tile backgrounds are painted first so the glyphs drawn afterwards appear on top of
            // them.
            drawActionIcon(canvas, CameraOverlay.SAVE_LOCATION);
            drawActionIcon(canvas, CameraOverlay.LEVEL);
            drawActionIcon(canvas, CameraOverlay.GRID);
            drawPillBackground(canvas, CameraOverlay.ZOOM_MODE,
                    QuickControlLayouts.getLayout(CameraOverlay.ZOOM_MODE));
            drawPillBackground(canvas, CameraOverlay.SETTINGS,
                    QuickControlLayouts.getLayout(CameraOverlay.SETTINGS));
            drawPillBackground(canvas, CameraOverlay.FILM_ROLL,
                    QuickControlLayouts.getLayout(CameraOverlay.FILM_ROLL));

            strokePaint.setColor(Color.WHITE);
            strokePaint.setStyle(Paint.Style.FILL);
            // Glyph coordinates are hard-coded design units independent of QuickControlLayouts, so
            // moving a tile's layout bounds does not move its glyph.
            Path marker = new Path();
            marker.moveTo(68.5f, 39.5f);
            marker.lineTo(61f, 65f);
            marker.cubicTo(60.3f, 67f, 57.7f, 67.1f, 56.9f, 65.1f);
            marker.lineTo(52.7f, 55.4f);
            marker.lineTo(43f, 51.1f);
            marker.cubicTo(41f, 50.2f, 41.2f, 47.6f, 43.3f, 46.9f);
            marker.close();
            strokePaint.setStyle(Paint.Style.FILL);
            strokePaint.setColor(Color.WHITE);
            canvas.drawPath(marker, strokePaint);
            strokePaint.setColor(Color.WHITE);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(2.3f);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawRoundRect(126f, 46.5f, 154f, 57.5f, 3f, 3f, strokePaint);
            canvas.drawArc(135f, 45f, 145f, 55f, 0f, 180f, false, strokePaint);
            canvas.drawLine(127f, 52f, 135f, 52f, strokePaint);
            canvas.drawLine(145f, 52f, 153f, 52f, strokePaint);

            strokePaint.setColor(Color.WHITE);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(2.4f);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(219f, 38f, 219f, 66f, strokePaint);
            canvas.drawLine(229f, 38f, 229f, 66f, strokePaint);
            canvas.drawLine(210f, 47f, 238f, 47f, strokePaint);
            canvas.drawLine(210f, 57f, 238f, 57f, strokePaint);

            strokePaint.setColor(Color.WHITE);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(2f);
            canvas.drawRoundRect(35f, 120f, 61f, 140f, 3.2f, 3.2f, strokePaint);
            strokePaint.setStrokeWidth(1.8f);
            canvas.drawRoundRect(38.5f, 123.5f, 57.5f, 136.5f, 1.8f, 1.8f, strokePaint);

            strokePaint.setColor(Color.WHITE);
            strokePaint.setStyle(Paint.Style.FILL);
            // Builds a 24-vertex outline around (228, 130) whose radius is 11 for each vertex with
            // i % 3 == 1 and 14 otherwise, at angles from AngleUtils.stepAngle; a 5-unit circle in
            // ICON_BACKGROUND is then painted over its center.
            Path gear = new Path();
            for (int i = 0; i < 24; i++) {
                double angle = AngleUtils.stepAngle(i, Math.PI, 12.0, -Math.PI / 2.0);
                float radius = i % 3 == 1 ? 11f : 14f;
                float toothX = (float) Math.cos(angle) * radius + 228f;
                float toothY = (float) Math.sin(angle) * radius + 130f;
                if (i == 0) {
                    gear.moveTo(toothX, toothY);
                } else {
                    gear.lineTo(toothX, toothY);
                }
            }
            gear.close();
            canvas.drawPath(gear, strokePaint);
            strokePaint.setStyle(Paint.Style.FILL);
            strokePaint.setColor(ICON_BACKGROUND);
            canvas.drawCircle(228f, 130f, 5f, strokePaint);

            strokePaint.setColor(Color.WHITE);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(1.8f);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawCircle(47f, 208f, 10f, strokePaint);
            // Six strokes inside the 10-unit circle at (47, 208), each running from radius 9 at
            // one angle to radius 3.2 at an angle π/3 further on.
            for (int i = 0; i < 6; i++) {
                double angle = AngleUtils.stepAngle(i, Math.PI, 3.0, -Math.PI / 2.0);
                float innerX = (float) Math.cos(angle) * 9f + 47f;
                float innerY = (float) Math.sin(angle) * 9f + 208f;
                double outerAngle = angle + Math.PI / 3.0;
                float outerX = (float) Math.cos(outerAngle) * 3.2f + 47f;
                float outerY = (float) Math.sin(outerAngle) * 3.2f + 208f;
                canvas.drawLine(innerX, innerY, outerX, outerY, strokePaint);
            }

            strokePaint.setColor(TEXT_TERTIARY);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(2f);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            Path chevron = new Path();
            chevron.moveTo(239.5f, 203f);
            chevron.lineTo(244.5f, 208f);
            chevron.lineTo(239.5f, 213f);
            canvas.drawPath(chevron, strokePaint);

            // Text sizes are in design units because the canvas is still scaled.
            textPaint.setLetterSpacing(0f);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            textPaint.setTextSize(14f);
            textPaint.setColor(Color.WHITE);
            canvas.drawText(getContext().getString(2131690687), 76f, 127f, textPaint);
            canvas.drawText(getContext().getString(2131689744), 70f,
                    205f, textPaint);
            textPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            textPaint.setTextSize(13f);
            textPaint.setColor(TEXT_PRIMARY);
            // The zoom subtitle picks between two strings by quickState.zoomMode, with 1 choosing
            // the first.
            canvas.drawText(getContext().getString(quickState.zoomMode == 1
                            ? 2131690688 : 2131690686),
                    76f, 145f, textPaint);
            textPaint.setTextSize(12f);
            textPaint.setColor(TEXT_SECONDARY);
            // The film-roll subtitle is cut to 150 design units with a trailing ellipsis.
            CharSequence subtitle = TextUtils.ellipsize(quickState.filmRollSubtitle,
                    textPaint, 150f, TextUtils.TruncateAt.END);
            canvas.drawText(subtitle.toString(), 70f, 222f, textPaint);
            canvas.restoreToCount(save);
            return;
        }
        if (mode != ControlKind.OUTPUT) {
            return;
        }
        // OUTPUT draws in real pixels rather than design units: a rounded scrim with 8 dp corners
        // and a 1 dp faint outline, inset by half a dp.
        float inset = dp(0.5f);
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(BLACK_SCRIM);
        canvas.drawRoundRect(bounds, dp(8f), dp(8f), fillPaint);
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(dp(1f));
        fillPaint.setColor(STROKE_FAINT);
        canvas.drawRoundRect(bounds, dp(8f), dp(8f), fillPaint);
        fillPaint.setStyle(Paint.Style.FILL);

        textPaint.setLetterSpacing(0f);
        textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(density * 14f);
        textPaint.setColor(Color.argb(184, 255, 255, 255));
        // Row centers match onLayout: the first row's middle is 16 dp below the top padding and
        // the second is 48 dp lower, a 32 dp row plus a 16 dp gap. offsetY shifts the baseline so
        // the text's vertical middle lies on that center.
        float firstY = dp(32f) / 2f + getPaddingTop();
        float secondY = dp(48f) + firstY;
        float offsetY = -(textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(getContext().getString(2131690493), getPaddingLeft(),
                firstY + offsetY, textPaint);
        canvas.drawText(getContext().getString(2131690495), getPaddingLeft(),
                secondY + offsetY, textPaint);

        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTextSize(density * 11f);
        textPaint.setColor(Color.argb(115, 255, 255, 255));
        // The footer, right-aligned on the bottom padding edge, shows the largest megapixel value
        // through a format string, or a fallback string when the list is empty.
        String detail = resolutions.isEmpty()
                ? getContext().getString(2131690496)
                : getContext().getString(2131690494,
                        Collections.max(resolutions));
        canvas.drawText(detail, getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom() - textPaint.descent(), textPaint);
    }

    /**
     * Paints one round tile: a circle of radius 32 centered across the action's width and 32 units
     * below its top, filling the 64-unit height that onMeasure gives each action view. An enabled
     * action gets a 4-unit green dot at (left + 57, top + 11).
     */
    public final void drawActionIcon(Canvas canvas, CameraOverlay action) {
        ActionBounds bounds = QuickControlLayouts.getLayout(action);
        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(pressedAction == action
                ? ICON_SELECTED_BACKGROUND : ICON_BACKGROUND);
        float left = bounds.left;
        float top = bounds.top;
        canvas.drawCircle(bounds.width / 2f + left, top + 32f, 32f, strokePaint);
        if (quickState.isEnabled(action)) {
            strokePaint.setColor(ACTIVE_GREEN);
            canvas.drawCircle(left + 57f, top + 11f, 4f, strokePaint);
        }
    }

    /**
     * Wide actions get a pill instead: the layout width by 64 units with 32-unit corners, which
     * rounds both ends fully.
     */
    public final void drawPillBackground(Canvas canvas, CameraOverlay action, ActionBounds bounds) {
        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(pressedAction == action ? ICON_SELECTED_BACKGROUND : ICON_BACKGROUND);
        float left = bounds.left;
        float top = bounds.top;
        canvas.drawRoundRect(left, top, left + bounds.width, top + 64f,
                32f, 32f, strokePaint);
    }

    /**
     * Shows only the children the current mode uses: QUICK shows the action views alone, OUTPUT
     * the format and resolution rows, TEMPERATURE the white-balance slider plus any options, and
     * slider modes the label and seek bar. The seek bar's description is refreshed here too.
     */
    public final void updateVisibility() {
        boolean quick = mode == ControlKind.QUICK;
        boolean slider = hasValueSlider();
        valueLabel.setVisibility(!quick && slider ? VISIBLE : GONE);
        seekBar.setVisibility(!quick && slider ? VISIBLE : GONE);
        temperatureView.setVisibility(mode == ControlKind.TEMPERATURE ? VISIBLE : GONE);
        optionScroll.setVisibility(!quick && mode != ControlKind.OUTPUT && !optionLabels.isEmpty()
                ? VISIBLE : GONE);
        formatContainer.setVisibility(mode == ControlKind.OUTPUT ? VISIBLE : GONE);
        resolutionScroll.setVisibility(mode == ControlKind.OUTPUT ? VISIBLE : GONE);
        for (Object actionView : actionViews) {
            ((View) actionView).setVisibility(quick ? VISIBLE : GONE);
        }
        seekBar.setContentDescription(getModeDescription());
        if (quick) {
            updateContentDescriptions();
        }
    }

    /**
     * Builds the spoken text for all six actions from quickState; the on, off and two zoom words
     * are loaded once and passed to quickState.select, which chooses among them per action.
     */
    public final void updateContentDescriptions() {
        String on = getContext().getString(2131690681);
        String off = getContext().getString(2131690680);
        String zoomAlternate = getContext().getString(2131690688);
        String zoomStandard = getContext().getString(2131690686);
        setActionDescription(saveLocationView, CameraOverlay.SAVE_LOCATION,
                2131690684, on, off, zoomAlternate, zoomStandard);
        setActionDescription(levelView, CameraOverlay.LEVEL,
                2131690683, on, off, zoomAlternate, zoomStandard);
        setActionDescription(gridView, CameraOverlay.GRID,
                2131690682, on, off, zoomAlternate, zoomStandard);
        String zoom = quickState.select(CameraOverlay.ZOOM_MODE,
                on, off, zoomAlternate, zoomStandard);
        zoomModeView.setContentDescription(
                getContext().getString(2131690685, zoom));
        quickSettingsView.setContentDescription(
                getContext().getString(2131689540));
        filmRollView.setContentDescription(getContext().getString(2131689744)
                + ", " + quickState.filmRollSubtitle);
    }

    /**
     * Joins the action's title string and its state word, and marks the view selected when the
     * action is enabled.
     */
    public final void setActionDescription(View view, CameraOverlay action, int resource,
            String on, String off, String zoomAlternate, String zoomStandard) {
        String state = quickState.select(action, on, off, zoomAlternate, zoomStandard);
        view.setContentDescription(getContext().getString(resource) + ", " + state);
        view.setSelected(quickState.isEnabled(action));
    }

    public final String getModeDescription() {
        // Relies on the declaration order of ControlKind. Reordering the enum changes which description
        // each mode gets.
        switch (mode.ordinal()) {
            case 0:
                return getContext().getString(2131690493) + ", "
                        + getContext().getString(2131690495);
            case 1:
                return getContext().getString(2131689565);
            case 2:
                return getContext().getString(2131689751);
            case 3:
                return getContext().getString(2131689676);
            case 4:
                // The accessory case has two descriptions, picked by whether the compact slider
                // variant is active.
                return isAccessoryMode()
                        ? getContext().getString(2131690056)
                        : getContext().getString(2131690538);
            default:
                return getContext().getString(2131690418);
        }
    }

    /**
     * Formats progress with the device locale: 5600 in TEMPERATURE gives 5600K, 0.33 in EXPOSURE
     * gives 0.3, and 42.6 in compact ACCESSORY gives a string resource followed by 43%; other
     * modes use one decimal.
     */
    public final void updateValueText() {
        if (mode == ControlKind.TEMPERATURE) {
            valueLabel.setText(String.format(Locale.getDefault(), "%.0fK", progress));
        } else if (mode == ControlKind.EXPOSURE) {
            valueLabel.setText(String.format(Locale.getDefault(), "%.1f", progress));
        } else if (mode == ControlKind.ACCESSORY && compactAccessory) {
            valueLabel.setText(String.format(Locale.getDefault(), "%s %d%%",
                    getContext().getString(2131690056),
                    Math.round(progress)));
        } else {
            valueLabel.setText(String.format(Locale.getDefault(), "%.1f", progress));
        }
    }

    /**
     * Discards every option button and builds a fresh RotatingButton per label, so listeners and
     * styles are reset and images are loaded again through bitmapLoader. Size, text size, padding,
     * description and click index depend on the current mode, and refreshOptionStates applies the
     * selection styling last.
     */
    public final void rebuildOptionButtons() {
        optionContainer.removeAllViews();
        optionButtons.clear();
        for (int option = 0; option < optionLabels.size(); option++) {
            RotatingButton button = new RotatingButton(getContext());
            button.setAllCaps(false);
            Object imageAsset = option < optionImages.size() ? optionImages.get(option) : null;
            Bitmap image = imageAsset == null ? null : bitmapLoader.load((String) imageAsset);
            Drawable icon = image == null ? null : new BitmapDrawable(getResources(), image);
            // In TEMPERATURE, option 1 falls back to a TemperatureOptionDrawable when it has no
            // image.
            if (icon == null && mode == ControlKind.TEMPERATURE && option == 1) {
                icon = new TemperatureOptionDrawable();
            }
            // TEMPERATURE buttons draw their label or icon through a LabelDrawable controller
            // instead of the button's own text and compound drawables; refreshOptionStates tints
            // it and wraps it into the background.
            if (mode == ControlKind.TEMPERATURE) {
                button.setText("");
                button.setCompoundDrawables(null, null, null, null);
                String text = icon == null ? (String) optionLabels.get(option) : null;
                button.controller = new LabelDrawable(
                        text, icon, dp(19f), density * 22f);
            } else if (icon == null) {
                button.setText((CharSequence) optionLabels.get(option));
            } else {
                // Image buttons: ACCESSORY shows the icon above the label inside a 3 dp inset, at
                // 30 dp when compact and 50 dp otherwise, while other modes show a 24 dp icon at
                // the start with no text.
                int size = dp(mode == ControlKind.ACCESSORY ? compactAccessory ? 30 : 50
                        : mode == ControlKind.TEMPERATURE ? 19 : 24);
                icon.setBounds(0, 0, size, size);
                button.setText(mode == ControlKind.ACCESSORY ? (CharSequence) optionLabels.get(option) : "");
                if (mode == ControlKind.ACCESSORY) {
                    Drawable inset = new InsetDrawable(icon, dp(3f), dp(3f), dp(3f), dp(3f));
                    inset.setBounds(0, 0, size, size);
                    button.setCompoundDrawables(null, inset, null, null);
                    button.setCompoundDrawablePadding(dp(2f));
                } else {
                    button.setCompoundDrawables(icon, null, null, null);
                    button.setCompoundDrawablePadding(0);
                }
            }
            // Text size in design points: 17 for focal length, 10 for accessory, 22 for
            // temperature and 14 otherwise.
            float textSize = mode == ControlKind.FOCAL_LENGTH ? 17f
                    : mode == ControlKind.ACCESSORY ? 10f
                    : mode == ControlKind.TEMPERATURE ? 22f : 14f;
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, density * textSize);
            button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            button.setLetterSpacing(0f);
            button.setGravity(mode == ControlKind.ACCESSORY
                    ? Gravity.TOP | Gravity.CENTER_HORIZONTAL : Gravity.CENTER);
            if (mode == ControlKind.ACCESSORY) {
                button.setIncludeFontPadding(false);
            }
            TextStyler.apply(button, 9);
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setMinHeight(0);
            button.setMinimumHeight(0);
            button.setPadding(mode == ControlKind.ACCESSORY || mode == ControlKind.TEMPERATURE
                    ? 0 : dp(10), 0, mode == ControlKind.ACCESSORY || mode == ControlKind.TEMPERATURE
                    ? 0 : dp(10), 0);
            button.setStateListAnimator(null);
            button.setElevation(0f);
            float rotation = mode == ControlKind.EXPOSURE && Float.isFinite(rotationDegrees)
                    ? rotationDegrees : 0f;
            button.setIconRotation(rotation);
            // In EXPOSURE the second option is announced with a fixed string instead of its label.
            button.setContentDescription(mode == ControlKind.EXPOSURE && option == 1
                    ? getContext().getString(2131689677)
                    : (CharSequence) optionLabels.get(option));
            button.setOnClickListener(new SettingsClickListener(this, option, 1));
            button.setOnTouchListener(new AlphaTouchListener(0));
            // Height in dp: 54 QUICK, 38 OUTPUT, 68 ACCESSORY (54 compact), 50 FOCAL_LENGTH, 48
            // otherwise. Focal length, temperature and exposure buttons are square, accessory ones
            // are 58 dp wide (40 compact) and the rest wrap their text.
            int height = dp(mode == ControlKind.QUICK ? 54f
                    : mode == ControlKind.OUTPUT ? 38f
                    : mode == ControlKind.ACCESSORY ? compactAccessory ? 54 : 68
                    : mode == ControlKind.FOCAL_LENGTH ? 50f : 48f);
            int width = mode == ControlKind.FOCAL_LENGTH || mode == ControlKind.TEMPERATURE
                    || mode == ControlKind.EXPOSURE ? height
                    : mode == ControlKind.ACCESSORY ? dp(compactAccessory ? 40f : 58f)
                    : ViewGroup.LayoutParams.WRAP_CONTENT;
            // Accessory sizes are cached for createOptionBackground, which centers the icon-sized
            // outline from them; onMeasure may replace width and icon size later.
            if (mode == ControlKind.ACCESSORY) {
                optionWidth = width;
                optionIconSize = compactAccessory ? dp(30f) : dp(50f);
                optionInsetHeight = height;
            }
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(width, height);
            // Half the spacing, rounded, goes on each inner side: EXPOSURE's 14 gives 7 dp per
            // side and 14 dp between buttons, and compact accessory's 3 rounds to 2 for a 4 dp gap
            // until onMeasure rewrites the accessory margins.
            int margin = Math.round(getOptionSpacing() / 2f);
            params.leftMargin = dp(option == 0 ? 0 : margin);
            params.rightMargin = dp(option == optionLabels.size() - 1 ? 0 : margin);
            optionContainer.addView(button, params);
            optionButtons.add(button);
        }
        refreshOptionStates();
    }

    /**
     * Recreates the output rows: the two format buttons, then one 58 dp button per megapixel value
     * tagged camera.photoOutput.resolution.<value>, with selection styling applied last.
     */
    public final void rebuildResolutionButtons() {
        formatContainer.removeAllViews();
        resolutionContainer.removeAllViews();
        formatButtons.clear();
        resolutionButtons.clear();
        // JPEG must be added before RAW, because index 1 is treated as RAW by
        // setEnabledRecursively and refreshSecondaryButtons.
        addFormatButton("JPEG", false, true);
        addFormatButton("RAW", true, rawEnabled);
        for (Object item : resolutions) {
            int value = (Integer) item;
            Button button = createOptionButton(value + " MP", value == selectedResolution, true);
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, density * 15f);
            TextStyler.apply(button, 9);
            button.setPadding(dp(2f), 0, dp(2f), 0);
            button.setTag("camera.photoOutput.resolution." + value);
            button.setContentDescription(value + " MP");
            button.setOnClickListener(new SettingsClickListener(this, value, 0));
            resolutionContainer.addView(button,
                    new LinearLayout.LayoutParams(dp(58f), ViewGroup.LayoutParams.MATCH_PARENT));
            resolutionButtons.add(button);
        }
        refreshSecondaryButtons();
    }

    /**
     * A format button is selected when formatIndex equals its rawIndex flag, and zero width with
     * weight 1 splits the row evenly between the two buttons. The tag is lowercased with Locale.US
     * so it does not vary with the device language.
     */
    public final void addFormatButton(String title, boolean rawIndex, boolean enabled) {
        Button button = createOptionButton(title, formatIndex == rawIndex, enabled);
        button.setTag("camera.photoOutput.format." + title.toLowerCase(Locale.US));
        button.setContentDescription(getContext().getString(2131690492, title));
        button.setOnClickListener(new ClickHandler(this, rawIndex, 0));
        formatContainer.addView(button,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        formatButtons.add(button);
    }

    /**
     * Common setup for format and resolution buttons: transparent background, no minimum size, no
     * state-list animator or elevation. styleToggleButton later reads the enabled state set here
     * to choose the text alpha.
     */
    public final Button createOptionButton(String title, boolean selected, boolean enabled) {
        Button button = new Button(getContext());
        button.setAllCaps(false);
        button.setText(title);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, density * 16f);
        button.setLetterSpacing(0f);
        TextStyler.apply(button, 9);
        button.setGravity(Gravity.CENTER);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(dp(6), 0, dp(6), 0);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setStateListAnimator(null);
        button.setElevation(0f);
        // The button starts with the stored rotation, which setControlRotationDegrees resets to 0
        // on its next call.
        button.setRotation(rotationDegrees);
        button.setEnabled(enabled);
        button.setSelected(selected);
        button.setOnTouchListener(new AlphaTouchListener(1));
        return button;
    }

    /**
     * Creates one invisible quick-action hit area, registers it in actionViews and adds it as a
     * child; its look comes from onDraw, which highlights whichever action is in pressedAction.
     */
    public final View createActionView(CameraOverlay action, String tag) {
        View view = new View(getContext());
        view.setTag(tag);
        view.setClickable(true);
        view.setFocusable(true);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setOnClickListener(new ClickActionListener(8, this, action));
        view.setOnTouchListener(new TouchHandler(this, action, 3));
        actionViews.add(view);
        addView(view);
        return view;
    }

    /**
     * Tracks the pressed tile: DOWN highlights the action, UP or CANCEL clears it, and MOVE leaves
     * the highlight as is, even if the finger slides off the tile.
     */
    public static void handleActionTouch(QuickControlsView view, CameraOverlay action,
            MotionEvent event) {
        int actionCode = event.getActionMasked();
        if (actionCode == MotionEvent.ACTION_DOWN) {
            view.setPressedQuickAction(action);
        } else if (actionCode == MotionEvent.ACTION_UP
                || actionCode == MotionEvent.ACTION_CANCEL) {
            view.setPressedQuickAction(null);
        }
    }

    /**
     * Redraws only when the pressed action actually changes.
     */
    private void setPressedQuickAction(CameraOverlay action) {
        if (pressedAction == action) {
            return;
        }
        pressedAction = action;
        invalidate();
    }

    /**
     * Maps actions to views by enum ordinal, so CameraOverlay's declaration order must match the
     * six cases; any further constant throws.
     */
    public final View getActionView(CameraOverlay action) {
        switch (action.ordinal()) {
            case 0:
                return saveLocationView;
            case 1:
                return levelView;
            case 2:
                return gridView;
            case 3:
                return zoomModeView;
            case 4:
                return quickSettingsView;
            case 5:
                return filmRollView;
            default:
                throw new IllegalArgumentException("Unknown Quick Controls action " + action);
        }
    }

    /**
     * Two-layer seek bar track. The background and progress ids let SeekBar find the layers, and
     * the ClipDrawable reveals the white fill from the start edge in proportion to progress; both
     * layers are 6 dp tall and centered vertically.
     */
    public final LayerDrawable createProgressDrawable() {
        GradientDrawable track = createRoundedDrawable(SURFACE_DARK);
        GradientDrawable progressFill = createRoundedDrawable(Color.WHITE);
        ClipDrawable clip = new ClipDrawable(progressFill, Gravity.START, ClipDrawable.HORIZONTAL);
        LayerDrawable drawable = new LayerDrawable(new Drawable[]{track, clip});
        drawable.setId(0, android.R.id.background);
        drawable.setId(1, android.R.id.progress);
        drawable.setLayerHeight(0, dp(6));
        drawable.setLayerHeight(1, dp(6));
        drawable.setLayerGravity(0, Gravity.CENTER_VERTICAL);
        drawable.setLayerGravity(1, Gravity.CENTER_VERTICAL);
        return drawable;
    }

    /**
     * A 999 dp corner radius exceeds half of every height used in this class, so each shape from
     * this method renders as a pill or circle.
     */
    public final GradientDrawable createRoundedDrawable(int color) {
        GradientDrawable drawable = ShapeFactory.createSolid(color);
        drawable.setCornerRadius(dp(999));
        return drawable;
    }

    /**
     * Accessory option background: a pill with a dashed 2 dp white outline (3 dp dashes and gaps)
     * when selected or a faint 1 dp outline otherwise, inset to the icon square at the top of the
     * button. With the defaults 58, 50 and 68 dp the insets are 4 dp at each side and 18 dp at the
     * bottom.
     */
    public final InsetDrawable createOptionBackground(int color, boolean selected) {
        GradientDrawable drawable = createRoundedDrawable(color);
        if (selected) {
            drawable.setStroke(dp(2), Color.WHITE, dp(3), dp(3));
        } else {
            drawable.setStroke(dp(1), Color.argb(41, 255, 255, 255));
        }
        int width = optionWidth <= 0 ? dp(58f) : optionWidth;
        int icon = optionIconSize <= 0 ? dp(50f) : optionIconSize;
        int horizontal = Math.max(0, (width - icon) / 2);
        int height = optionInsetHeight <= 0 ? dp(68f) : optionInsetHeight;
        int bottom = Math.max(0, height - icon);
        return new InsetDrawable(drawable, horizontal, 0, horizontal, bottom);
    }

    /**
     * Applies selection styling to each option button and replaces its background with new
     * drawables. Selected non-accessory buttons turn white with black text and icons; accessory
     * buttons keep white text and their icon colors and show selection through the dashed outline
     * instead.
     */
    public final void refreshOptionStates() {
        for (int option = 0; option < optionButtons.size(); option++) {
            boolean selected = option == selectedOption;
            Button button = (Button) optionButtons.get(option);
            button.setSelected(selected);
            int textColor = mode == ControlKind.ACCESSORY || !selected ? Color.WHITE : Color.BLACK;
            button.setTextColor(textColor);
            boolean rotating = button instanceof RotatingButton;
            if (rotating) {
                LabelDrawable controller = ((RotatingButton) button).controller;
                if (controller != null) {
                    controller.setTint(textColor);
                }
            }
            Drawable background;
            if (mode == ControlKind.ACCESSORY) {
                StateListDrawable states = new StateListDrawable();
                states.addState(new int[]{android.R.attr.state_pressed},
                        createOptionBackground(BUTTON_PRESSED, selected));
                states.addState(new int[0], createOptionBackground(Color.rgb(20, 20, 20), selected));
                background = states;
            } else {
                GradientDrawable normal = createRoundedDrawable(selected ? Color.WHITE : SURFACE_DARK);
                GradientDrawable pressed = createRoundedDrawable(selected
                        ? Color.rgb(224, 224, 224) : BUTTON_PRESSED);
                StateListDrawable states = new StateListDrawable();
                states.addState(new int[]{android.R.attr.state_pressed}, pressed);
                states.addState(new int[0], normal);
                // Focal-length and temperature buttons shrink their pill by about 2.5 and 2.4 dp
                // on every side.
                if (mode == ControlKind.FOCAL_LENGTH || mode == ControlKind.TEMPERATURE) {
                    int inset = dp(mode == ControlKind.FOCAL_LENGTH ? 2.5000005f : 2.4000006f);
                    background = new InsetDrawable(states, inset, inset, inset, inset);
                } else {
                    background = states;
                }
            }
            // A TEMPERATURE button's controller is drawn through a ShapeOverlayDrawable wrapping
            // the background, so it is rebuilt with each new background.
            if (rotating && ((RotatingButton) button).controller != null) {
                background = new ShapeOverlayDrawable(background,
                        ((RotatingButton) button).controller);
            }
            button.setBackground(background);
            int horizontal = mode == ControlKind.ACCESSORY || mode == ControlKind.TEMPERATURE
                    ? 0 : dp(10);
            button.setPadding(horizontal, 0, horizontal, 0);
            for (Drawable drawable : button.getCompoundDrawables()) {
                if (drawable != null && mode != ControlKind.ACCESSORY) {
                    drawable.setTint(selected ? Color.BLACK : Color.WHITE);
                }
            }
        }
    }

    /**
     * Restyles the format row, where index 1 counts as RAW, and each resolution button: a 5 dp
     * yellow dot and bold yellow text for the selected value, a transparent dot otherwise so every
     * label keeps the same offset, and the trailing unit drawn smaller and dimmer.
     */
    public final void refreshSecondaryButtons() {
        for (int format = 0; format < formatButtons.size(); format++) {
            styleToggleButton((Button) formatButtons.get(format), formatIndex == (format == 1));
        }
        for (int resolution = 0; resolution < resolutionButtons.size(); resolution++) {
            Button button = (Button) resolutionButtons.get(resolution);
            int value = (Integer) resolutions.get(resolution);
            boolean selected = (Integer) resolutions.get(resolution) == selectedResolution;
            styleToggleButton(button, selected);
            button.setPadding(dp(2), 0, dp(2), 0);
            // This dot replaces the 6 dp dot styleToggleButton just set, with a tighter 4 dp
            // padding.
            GradientDrawable drawable = createRoundedDrawable(selected
                    ? Color.rgb(255, 214, 10) : Color.TRANSPARENT);
            drawable.setSize(dp(5), dp(5));
            button.setCompoundDrawablePadding(dp(4));
            button.setCompoundDrawables(drawable, null, null, null);
            String text = value + " MP";
            SpannableString spannable = new SpannableString(text);
            // The unit is the last two characters, so 48 gives the text 48 MP with both spans
            // covering indices 3 to 5.
            int unitStart = text.length() - 2;
            spannable.setSpan(new AbsoluteSizeSpan(Dimensions.scale(density, 9.5f, 1)),
                    unitStart, text.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(selected
                            ? Color.argb(199, 255, 214, 10) : Color.argb(115, 255, 255, 255)),
                    unitStart, text.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            button.setText(spannable);
        }
    }

    /**
     * Shared toggle look: selected buttons get bold yellow text and a 6 dp yellow dot, unselected
     * ones white text at alpha 230, or 71 when disabled, so setEnabled must run before this
     * method.
     */
    public final void styleToggleButton(Button button, boolean selected) {
        boolean enabled = button.isEnabled();
        int activeColor = Color.rgb(255, 214, 10);
        button.setSelected(selected);
        button.setTypeface(Typeface.create("sans-serif", selected ? Typeface.BOLD : Typeface.NORMAL));
        button.setTextColor(selected ? activeColor : Color.argb(enabled ? 230 : 71, 255, 255, 255));
        GradientDrawable drawable = createRoundedDrawable(selected ? activeColor : Color.TRANSPARENT);
        drawable.setSize(dp(6), dp(6));
        button.setCompoundDrawablePadding(dp(6));
        button.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * Rounds value to the nearest step counted from minValue, then clamps because rounding can
     * pass the maximum: with range 0..1 and step 0.4, value 1 gives round(2.5) = 3 steps, 1.2,
     * clamped to 1. A step of 0 or less returns the value unchanged.
     */
    public final float snapToStep(float value) {
        if (step <= 0f) {
            return value;
        }
        float stepped = minValue + Math.round((value - minValue) / step) * step;
        return Math.max(minValue, Math.min(maxValue, stepped));
    }

    /**
     * Gap between option buttons in design points per mode; onMeasure uses it for row widths and
     * rebuildOptionButtons for margins.
     */
    public final float getOptionSpacing() {
        if (mode == ControlKind.EXPOSURE) {
            return 14f;
        }
        if (mode == ControlKind.TEMPERATURE) {
            return 10f;
        }
        if (mode == ControlKind.FOCAL_LENGTH) {
            return 12f;
        }
        if (mode == ControlKind.ACCESSORY && compactAccessory) {
            return 3f;
        }
        return 10f;
    }

    /**
     * Animation and pivot class: 1 for OUTPUT (top-left pivot, 0.97 start scale), 2 for QUICK
     * (center, 0.96) and 3 for the rest (center, no scaling).
     */
    public final int getModeLevel() {
        if (mode == ControlKind.OUTPUT) {
            return 1;
        }
        if (mode == ControlKind.QUICK) {
            return 2;
        }
        return 3;
    }

    /**
     * The seek bar and value label appear only when a range is set and the mode is EXPOSURE or
     * compact ACCESSORY.
     */
    public final boolean hasValueSlider() {
        return hasRange && (mode == ControlKind.EXPOSURE || isAccessoryMode());
    }

    /**
     * True only for ACCESSORY with compact options and a range; non-compact accessory goes through
     * the shared single-row layout.
     */
    public final boolean isAccessoryMode() {
        return mode == ControlKind.ACCESSORY && compactAccessory && hasRange;
    }

    /**
     * Valid indices run from 0 to size - 1; -1 is not valid here and callers map it separately.
     */
    public final boolean isValidOption(int value) {
        return value >= 0 && value < optionLabels.size();
    }

    /**
     * Rejects NaN and both infinities with a message naming the argument.
     */
    public static void requireFinite(String name, float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            throw new IllegalArgumentException(name.concat(" must be finite"));
        }
    }

    /**
     * Converts design points to whole pixels, rounding half up: at density 2.75, 18 points is 49.5
     * and becomes 50 px.
     */
    public final int dp(float value) {
        return Math.round(value * density);
    }

}
