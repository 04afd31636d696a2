/*
 * Builds a full-screen Android overlay for choosing the background of an image cutout: a top bar
 * with close, undo and redo, a bottom panel with six background-mode chips, colour swatches,
 * texture buttons, a background-photo button, two 0..1000 sliders and format/export buttons, plus
 * a message strip and a busy overlay. The constructor creates every view in code, wires each one
 * to an action object built with the page or the event adapter, and ends with refresh(). Callers
 * push a new BackgroundConfig through setState, which moves the sliders and then calls refresh().
 * refresh() derives every enabled, selected, visible and label property from state, active, locked
 * and advancedMode. Static helpers convert between slider progress and the gradient angle or blur
 * radius, and compare colours by channel distance.
 */
package app.editor;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import app.camera.ClickAction2;
import app.camera.ClickActionListener;
import app.camera.TaskDispatcher;
import app.common.WorkspaceTask;
import app.graphics.Drawables;

/**
 * Background editor panel for an image cutout. User actions are forwarded to the listener; the view
 * only presents the current background state.
 */
public final class EditorPage extends FrameLayout {
    /**
     * Dark fill of the bottom panel. ACCENT_COLOR below fills the export button only while that
     * button is enabled.
     */
    public static final int PANEL_COLOR = Color.rgb(24, 23, 27);
    public static final int ACCENT_COLOR = Color.rgb(233, 56, 64);
    /**
     * Preset colours, one swatch button each, in this order. refresh highlights a swatch when the
     * current colour is within channel distance 8 of it, so two colours here that close to each
     * other would both light up.
     */
    public static final int[] SWATCH_COLORS = new int[] {
            Color.WHITE,
            Color.rgb(236, 72, 72),
            Color.rgb(248, 180, 56),
            Color.rgb(80, 178, 103),
            Color.rgb(74, 137, 235),
            Color.rgb(26, 26, 29)
    };
    /**
     * Compared against state.textureIdentifier in refresh and handed to each texture button's
     * action. The label array in the constructor is indexed in parallel, so both arrays must keep
     * the same length and order.
     */
    public static final String[] TEXTURE_NAMES = new String[] {"paper", "linen", "film", "dots"};

    public final ImageButton closeButton;
    public final ImageButton undoButton;
    public final ImageButton redoButton;
    public final SelectableChip modeTransparent;
    public final SelectableChip modeSolid;
    public final SelectableChip modeGradient;
    public final SelectableChip modeTexture;
    public final SelectableChip modePhoto;
    public final SelectableChip modeBlurred;
    public final LinearLayout swatchRow;
    /**
     * Filled in the constructor in SWATCH_COLORS order, so index i holds the button for
     * SWATCH_COLORS[i]; refresh relies on that pairing.
     */
    public final ImageButton[] swatchButtons = new ImageButton[SWATCH_COLORS.length];
    public final TextView customColorButton;
    public final TextView colorTargetButton;
    public final TextView backgroundPhotoButton;
    public final LinearLayout textureRow;
    /**
     * Parallel to TEXTURE_NAMES by index, as filled in the constructor.
     */
    public final TextView[] textureButtons = new TextView[TEXTURE_NAMES.length];
    public final LinearLayout parameterRow;
    public final TextView parameterLabel;
    public final TextView parameterValue;
    public final SeekBar parameterSeek;
    public final LinearLayout brightnessRow;
    public final TextView brightnessValue;
    public final SeekBar brightnessSeek;
    public final TextView formatButton;
    public final TextView exportButton;
    public final TextView messageView;
    public final GradientController messageTask;
    public final FrameLayout busyOverlay;
    public final TextView busyText;
    public final EditorEventAdapter listener;

    /**
     * Null until setState supplies a config. While it is null, canEdit is false and most controls
     * stay disabled or hidden.
     */
    public BackgroundConfig state;
    /**
     * canEdit needs active to be true, as well as a non-null state and locked to be false. These
     * public flags only reach the views at the next refresh or setState.
     */
    public boolean active;
    /**
     * Besides blocking edits through canEdit, locked disables the close button in refresh and
     * undo/redo in setState.
     */
    public boolean locked;
    /**
     * When true in gradient mode, the swatches and the custom colour button show the second
     * gradient colour, and colorTargetButton switches its label.
     */
    public boolean advancedMode;
    /**
     * True only while setState moves the two seek bars. SeekBar fires onProgressChanged
     * synchronously inside setProgress, so listeners called in that window can tell the change did
     * not come from a drag.
     */
    public boolean updatingState;

    /**
     * Views are added in z-order: top bar, panel, message strip, then busy overlay, so each later
     * child draws above the earlier ones. The adapter is stored first because the action objects
     * built below capture it.
     */
    public EditorPage(Activity activity, EditorEventAdapter eventAdapter) {
        super(activity);
        listener = eventAdapter;
        // The page paints nothing of its own; only its children draw. With clipping off, children
        // may draw beyond their bounds.
        setWillNotDraw(true);
        setClipChildren(false);
        setClipToPadding(false);

        FrameLayout topBar = new FrameLayout(activity);
        addView(topBar, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(62), Gravity.TOP));

        // EditorCommand codes used in this constructor: 0 for close, 3 for redo, 4 for undo, 1 for
        // export and 2 for cancel. Each button gets its own instance.
        closeButton = createIconButton(android.R.drawable.ic_menu_close_clear_cancel,
                activity.getString(2131689763), "imageStudio.cutout.close", new EditorCommand(listener, 0));
        topBar.addView(closeButton, new FrameLayout.LayoutParams(dp(56), dp(56), Gravity.START | Gravity.CENTER_VERTICAL));

        TextView title = createText(17f, Color.WHITE,
                activity.getString(2131689809), true);
        title.setGravity(Gravity.CENTER);
        title.setTag("imageStudio.cutout.title");
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                dp(44), Gravity.CENTER);
        // These margins keep the title clear of the 56dp close button on the start side and of the
        // two 52dp undo/redo buttons (104dp together) on the end side.
        titleParams.leftMargin = dp(64);
        titleParams.rightMargin = dp(120);
        topBar.addView(title, titleParams);

        redoButton = createIconButton(android.R.drawable.ic_media_next,
                activity.getString(2131689654), "imageStudio.cutout.redo", new EditorCommand(listener, 3));
        topBar.addView(redoButton, new FrameLayout.LayoutParams(dp(52), dp(56),
                Gravity.END | Gravity.CENTER_VERTICAL));

        undoButton = createIconButton(android.R.drawable.ic_media_previous,
                activity.getString(2131689666), "imageStudio.cutout.undo", new EditorCommand(listener, 4));
        FrameLayout.LayoutParams undoParams = new FrameLayout.LayoutParams(dp(52), dp(56),
                Gravity.END | Gravity.CENTER_VERTICAL);
        // Redo sits flush against the end edge. This 52dp margin places undo directly beside it,
        // with no overlap.
        undoParams.rightMargin = dp(52);
        topBar.addView(undoButton, undoParams);

        FrameLayout panel = new FrameLayout(activity);
        panel.setBackgroundColor(PANEL_COLOR);
        panel.setTag("imageStudio.cutout.panel");
        // The 322dp height frames the fixed slots inside the panel: mode chips at 6dp, the
        // swatch/texture/photo area at 70dp, the parameter slider at 122dp, brightness at 180dp,
        // and format/export 37dp above the bottom.
        addView(panel, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(322), Gravity.BOTTOM));

        HorizontalScrollView modeScroll = new HorizontalScrollView(activity);
        modeScroll.setHorizontalScrollBarEnabled(false);
        modeScroll.setOverScrollMode(OVER_SCROLL_NEVER);
        // Each chip takes 70dp (64 wide plus 3+3 margins), so the row needs 420dp plus 24dp
        // padding, 444dp in all. On narrower screens the wrap-content row scrolls sideways.
        modeScroll.setFillViewport(false);
        modeScroll.setTag("imageStudio.cutout.modeScroll");
        FrameLayout.LayoutParams modeScrollParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                dp(66), Gravity.TOP);
        modeScrollParams.topMargin = dp(6);
        panel.addView(modeScroll, modeScrollParams);

        LinearLayout modeRow = new LinearLayout(activity);
        modeRow.setOrientation(LinearLayout.HORIZONTAL);
        modeRow.setGravity(Gravity.CENTER_VERTICAL);
        modeRow.setPadding(dp(12), 0, dp(12), 0);
        modeScroll.addView(modeRow, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT));
        // The third argument is the backgroundKind string that isMode compares in refresh, so
        // these literals must match the ones used there.
        modeTransparent = createModeButton(activity.getString(2131689810),
                "imageStudio.cutout.transparent", "transparent");
        modeSolid = createModeButton(activity.getString(2131689799),
                "imageStudio.cutout.solid", "solid");
        modeGradient = createModeButton(activity.getString(2131689897),
                "imageStudio.cutout.gradient", "gradient");
        modeTexture = createModeButton(activity.getString(2131689900),
                "imageStudio.cutout.texture", "texture");
        modePhoto = createModeButton(activity.getString(2131690488),
                "imageStudio.cutout.photo", "photo");
        modeBlurred = createModeButton(activity.getString(2131689798),
                "imageStudio.cutout.blurred", "blurredPhoto");
        SelectableChip[] modeButtons = new SelectableChip[] {
                modeTransparent, modeSolid, modeGradient, modeTexture, modePhoto, modeBlurred
        };
        for (SelectableChip mode : modeButtons) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    dp(64), dp(48));
            params.leftMargin = dp(3);
            params.rightMargin = dp(3);
            modeRow.addView(mode, params);
        }

        // This container hosts four overlapping children: the swatch row, the colour-target
        // button, the photo button and the texture row. Only their visibility, set in refresh for
        // the current mode, separates them.
        FrameLayout swatchContainer = new FrameLayout(activity);
        FrameLayout.LayoutParams swatchContainerParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dp(52), Gravity.TOP);
        swatchContainerParams.leftMargin = dp(12);
        swatchContainerParams.rightMargin = dp(12);
        swatchContainerParams.topMargin = dp(70);
        panel.addView(swatchContainer, swatchContainerParams);

        swatchRow = new LinearLayout(activity);
        swatchRow.setOrientation(LinearLayout.HORIZONTAL);
        swatchRow.setGravity(Gravity.CENTER_VERTICAL);
        swatchContainer.addView(swatchRow, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        for (int index = 0; index < SWATCH_COLORS.length; index++) {
            final int swatchIndex = index;
            ImageButton swatch = new ImageButton(activity);
            swatch.setImageDrawable(null);
            swatch.setTag("imageStudio.cutout.swatch." + swatchIndex);
            // Masking with 0xffffff drops the alpha byte, so white becomes "#FFFFFF" and rgb(236,
            // 72, 72) becomes "#EC4848".
            swatch.setContentDescription(String.format(Locale.US, "#%06X",
                    SWATCH_COLORS[swatchIndex] & 0xffffff));
            swatch.setBackground(swatchDrawable(SWATCH_COLORS[swatchIndex], false));
            swatch.setOnClickListener(new ClickAction2(this, swatchIndex, 4));
            swatch.setClickable(true);
            swatch.setFocusable(true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(44), dp(44));
            params.leftMargin = dp(3);
            params.rightMargin = dp(3);
            swatchRow.addView(swatch, params);
            swatchButtons[swatchIndex] = swatch;
        }
        // Sits after the six swatches in the same row. Its content description replaces the "+"
        // that createTextButton set.
        customColorButton = createTextButton("+", "imageStudio.cutout.customColor", new GradientController(this, 1));
        customColorButton.setContentDescription(activity.getString(2131689796));
        customColorButton.setTextSize(22f);
        LinearLayout.LayoutParams customParams = new LinearLayout.LayoutParams(dp(44), dp(44));
        customParams.leftMargin = dp(3);
        customParams.rightMargin = dp(3);
        swatchRow.addView(customColorButton, customParams);

        // Starts with no text. refresh sets its label from advancedMode and shows it only in
        // gradient mode.
        colorTargetButton = createTextButton("", "imageStudio.cutout.colorTarget",
                new GradientController(this, 2));
        swatchContainer.addView(colorTargetButton, new FrameLayout.LayoutParams(dp(94), dp(40),
                Gravity.END | Gravity.CENTER_VERTICAL));

        // Spans the whole container, centred. refresh shows it only in the photo and blurred-photo
        // modes.
        backgroundPhotoButton = createTextButton(activity.getString(2131689936),
                "imageStudio.cutout.backgroundPhotoPicker", new RenderTask3(this, listener, 1));
        backgroundPhotoButton.setTextSize(12f);
        swatchContainer.addView(backgroundPhotoButton, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                dp(42), Gravity.CENTER));

        textureRow = new LinearLayout(activity);
        textureRow.setOrientation(LinearLayout.HORIZONTAL);
        textureRow.setGravity(Gravity.CENTER_VERTICAL);
        swatchContainer.addView(textureRow, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Label resource ids for the texture buttons, matched to TEXTURE_NAMES by index.
        int[] textureLabels = new int[] {
                2131689948, 2131689947,
                2131689946, 2131689945
        };
        for (int index = 0; index < TEXTURE_NAMES.length; index++) {
            final String textureName = TEXTURE_NAMES[index];
            TextView button = createTextButton(activity.getString(textureLabels[index]),
                    "imageStudio.cutout.texture." + textureName,
                    new StudioTaskRunner(this, listener, textureName, 5));
            // Zero width with weight 1 splits the row evenly among the four texture buttons.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                    dp(40), 1f);
            params.leftMargin = dp(3);
            params.rightMargin = dp(3);
            textureRow.addView(button, params);
            textureButtons[index] = button;
        }

        // createSliderRow has already added the row to the panel. The seek bar added below fills
        // the row under its 20dp header.
        WorkspaceTask parameterTriple = createSliderRow(activity, panel, dp(122));
        parameterRow = (LinearLayout) parameterTriple.primary;
        parameterLabel = (TextView) parameterTriple.secondary;
        parameterValue = (TextView) parameterTriple.tertiary;
        parameterSeek = createSeekBar(activity, "imageStudio.cutout.backgroundParameter");
        LinearLayout.LayoutParams parameterSeekParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dp(38));
        parameterSeekParams.topMargin = 0;
        parameterRow.addView(parameterSeek, parameterSeekParams);
        // Listener code 0 here and 1 for brightness below. Both sliders share the 0..1000 range
        // from createSeekBar.
        parameterSeek.setOnSeekBarChangeListener(new SliderChangeListener3(this, listener, 0));

        WorkspaceTask brightnessTriple = createSliderRow(activity, panel, dp(180));
        brightnessRow = (LinearLayout) brightnessTriple.primary;
        ((TextView) brightnessTriple.secondary).setText(2131689896);
        brightnessValue = (TextView) brightnessTriple.tertiary;
        brightnessSeek = createSeekBar(activity, "imageStudio.cutout.backgroundBrightness");
        LinearLayout.LayoutParams brightnessParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dp(38));
        brightnessParams.topMargin = 0;
        brightnessRow.addView(brightnessSeek, brightnessParams);
        brightnessSeek.setOnSeekBarChangeListener(new SliderChangeListener3(this, listener, 1));

        // Starts as "PNG", the same text refresh shows when state is null.
        formatButton = createTextButton("PNG", "imageStudio.cutout.format",
                new RenderTask3(this, listener, 0));
        FrameLayout.LayoutParams formatParams = new FrameLayout.LayoutParams(dp(92), dp(54),
                Gravity.START | Gravity.BOTTOM);
        formatParams.leftMargin = dp(16);
        formatParams.bottomMargin = dp(37);
        panel.addView(formatButton, formatParams);

        exportButton = createTextButton(activity.getString(2131689969),
                "imageStudio.cutout.export", new EditorCommand(listener, 1));
        FrameLayout.LayoutParams exportParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dp(54), Gravity.BOTTOM);
        // The 116dp start margin leaves room for the 92dp format button, its 16dp margin and an
        // 8dp gap.
        exportParams.leftMargin = dp(116);
        exportParams.rightMargin = dp(16);
        exportParams.bottomMargin = dp(37);
        panel.addView(exportButton, exportParams);

        messageView = createText(12f, Color.WHITE, "", false);
        messageView.setGravity(Gravity.CENTER);
        messageView.setBackground(roundedBackground(Color.argb(238, 36, 35, 40), 7f, this));
        messageView.setVisibility(GONE);
        messageView.setTag("imageStudio.cutout.message");
        FrameLayout.LayoutParams messageParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                dp(56), Gravity.BOTTOM);
        messageParams.leftMargin = dp(22);
        messageParams.rightMargin = dp(22);
        messageParams.bottomMargin = dp(226);
        // Added after the panel, so it draws over the panel's upper area with its bottom edge
        // 226dp above the page bottom. It starts GONE.
        addView(messageView, messageParams);
        messageTask = new GradientController(this, 0);

        FrameLayout busy = new FrameLayout(activity);
        busy.setBackgroundColor(Color.argb(170, 0, 0, 0));
        // Clickable and full-size, the overlay consumes touches while it is visible, so the
        // controls beneath cannot be pressed.
        busy.setClickable(true);
        busy.setFocusable(true);
        busy.setVisibility(GONE);
        busy.setTag("imageStudio.cutout.busy");
        LinearLayout busyContent = new LinearLayout(activity);
        busyContent.setOrientation(LinearLayout.VERTICAL);
        busyContent.setGravity(Gravity.CENTER);
        ProgressBar spinner = new ProgressBar(activity);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(Color.WHITE));
        busyContent.addView(spinner, new LinearLayout.LayoutParams(dp(30), dp(30)));
        busyText = createText(12f, Color.WHITE, "", false);
        busyText.setGravity(Gravity.CENTER);
        busyContent.addView(busyText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(42)));
        busyContent.addView(createTextButton(activity.getString(2131689551),
                "imageStudio.cutout.cancel", new EditorCommand(listener, 2)),
                new LinearLayout.LayoutParams(dp(132), dp(48)));
        busy.addView(busyContent, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Added last, so it covers everything, including the message strip.
        addView(busy, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, Gravity.CENTER));
        busyOverlay = busy;

        // State is still null here, so this first refresh disables every mode chip, format and
        // export, and hides the swatch, photo, parameter and brightness controls.
        refresh();
    }

    /** Maps slider progress (0..1000) to the gradient angle or the blur amount of the current state. */
    public static BackgroundConfig stateForProgress(EditorPage page, int progress) {
        // page.state must be non-null. In gradient mode each step is 0.36 degrees, so 500 gives
        // 180 and 1000 gives 360. Any other mode takes the blur branch at a tenth per step, so 500
        // gives 50.
        if (page.isMode("gradient")) {
            return page.state.withGradientAngle(progress * 0.36);
        }
        return page.state.withBlurredPhoto(progress / 10.0);
    }

    /** Sum of the absolute differences of the red, green and blue channels. */
    public static int colorDistance(int first, int second) {
        // Alpha is ignored. White against rgb(250, 252, 255) gives 5+3+0 = 8, which the < 8 test
        // in refresh rejects; a total of 7 or less counts as a match.
        int red = Math.abs(Color.red(first) - Color.red(second));
        int redGreen = Math.abs(Color.green(first) - Color.green(second)) + red;
        return Math.abs(Color.blue(first) - Color.blue(second)) + redGreen;
    }

    /**
     * Clamps a 0..1 fraction before scaling it to a 0..255 channel: 0.5 gives round(127.5) = 128,
     * 1.3 gives 255 and -0.2 gives 0.
     */
    public static int clampChannel(double value) {
        return (int) Math.round(Math.max(0.0, Math.min(1.0, value)) * 255.0);
    }

    /**
     * The radius is in dp and is scaled by the given view's display density, so 7 at density 3
     * gives 21px.
     */
    public static GradientDrawable roundedBackground(int color, float radius, View view) {
        GradientDrawable drawable = Drawables.filled(color);
        drawable.setCornerRadius(radius * view.getResources().getDisplayMetrics().density);
        return drawable;
    }

    /**
     * Selection outranks enabled for text colour: a selected but disabled view still shows black
     * text on white. Only an unselected, disabled view gets the faded text.
     */
    public static void applyToggleStyle(TextView view, boolean selected, boolean enabled) {
        view.setEnabled(enabled);
        view.setSelected(selected);
        view.setTextColor(selected ? Color.BLACK : enabled ? Color.WHITE : Color.argb(90, 255, 255, 255));
        view.setBackground(roundedBackground(!selected ? Color.argb(24, 255, 255, 255) : Color.WHITE, 7f, view));
    }

    /**
     * Both sliders use 0..1000, the range that stateForProgress, setState and updateParameterLabel
     * assume.
     */
    public static SeekBar createSeekBar(Activity activity, String tag) {
        SeekBar seekBar = new SeekBar(activity);
        seekBar.setMax(1000);
        seekBar.setTag(tag);
        seekBar.setProgressTintList(ColorStateList.valueOf(Color.WHITE));
        seekBar.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
        seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.argb(55, 255, 255, 255)));
        return seekBar;
    }

    /**
     * Every editing control in refresh takes its enabled state from this. The close button ignores
     * it and follows only locked.
     */
    public final boolean canEdit() {
        return state != null && !locked && active;
    }

    /**
     * Rounds to the nearest pixel, so at density 2.625 dp(62) = 162.75 becomes 163.
     */
    public final int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * The white mask limits the ripple to the rounded 8dp shape. The fill underneath is a faint
     * translucent white.
     */
    public final ImageButton createIconButton(int icon, String description, String tag, Runnable action) {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(icon);
        button.setColorFilter(Color.WHITE);
        button.setScaleType(ImageView.ScaleType.CENTER);
        GradientDrawable content = roundedBackground(Color.argb(24, 255, 255, 255), 8f, this);
        GradientDrawable mask = roundedBackground(Color.WHITE, 8f, this);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(48, 255, 255, 255)), content,
                mask));
        button.setContentDescription(description);
        button.setTag(tag);
        button.setClickable(true);
        button.setFocusable(true);
        button.setOnClickListener(new DeferredClick(button, action, 1));
        return button;
    }

    /**
     * Returns false when state is null, so no chip is selected before setState.
     */
    public final boolean isMode(String kind) {
        BackgroundConfig current = state;
        return current != null && kind.equals(current.backgroundKind);
    }

    /**
     * The kind string is captured in the TaskDispatcher built here, so each chip's click carries
     * its own backgroundKind. The chip's selected look comes only from setSelected in refresh.
     */
    public final SelectableChip createModeButton(String label, String tag, String kind) {
        Context context = getContext();
        TaskDispatcher selectMode = new TaskDispatcher(14, this, kind);
        SelectableChip button = new SelectableChip(context);
        button.setText(label);
        button.setTextSize(10f);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setGravity(Gravity.CENTER);
        button.setTag(tag);
        button.setContentDescription(label);
        button.setClickable(true);
        button.setFocusable(true);
        button.setOnClickListener(new ClickActionListener(15, button, selectMode));
        return button;
    }

    /**
     * Recomputes every control from state, active, locked and advancedMode without changing any of
     * them, so it can be called again after any flag change.
     */
    public final void refresh() {
        boolean editable = canEdit();
        closeButton.setEnabled(!locked);
        modeTransparent.setEnabled(editable);
        modeSolid.setEnabled(editable);
        modeGradient.setEnabled(editable);
        modeTexture.setEnabled(editable);
        modePhoto.setEnabled(editable);
        modeBlurred.setEnabled(editable);
        modeTransparent.setSelected(isMode("transparent"));
        modeSolid.setSelected(isMode("solid"));
        modeGradient.setSelected(isMode("gradient"));
        modeTexture.setSelected(isMode("texture"));
        modePhoto.setSelected(isMode("photo"));
        modeBlurred.setSelected(isMode("blurredPhoto"));
        // Swatches show in solid, gradient and texture modes. Transparent and both photo modes
        // hide them.
        boolean colorMode = modeSolid.isSelected() || modeGradient.isSelected() || modeTexture.isSelected();
        swatchRow.setVisibility(colorMode ? VISIBLE : GONE);
        colorTargetButton.setVisibility(modeGradient.isSelected() ? VISIBLE : GONE);
        // Chooses between two label resources by advancedMode, even while the button is hidden.
        colorTargetButton.setText(advancedMode ? 2131689935 : 2131689929);
        textureRow.setVisibility(modeTexture.isSelected() ? VISIBLE : GONE);
        for (int index = 0; index < textureButtons.length; index++) {
            // Texture highlighting follows state.textureIdentifier even when the texture row is hidden.
            boolean selected = state != null && TEXTURE_NAMES[index].equals(state.textureIdentifier);
            applyToggleStyle(textureButtons[index], selected, editable);
        }
        if (state != null) {
            // In gradient mode the advanced target edits the second gradient colour.
            boolean secondColor = advancedMode && modeGradient.isSelected();
            double red = secondColor ? state.gradientRed : state.red;
            double green = secondColor ? state.gradientGreen : state.green;
            double blue = secondColor ? state.gradientBlue : state.blue;
            // Fractions scale by 255, so red 1.0, green 0.5 and blue 0 give rgb(255, 128, 0).
            int rgb = Color.rgb((int) Math.round(red * 255.0), (int) Math.round(green * 255.0),
                    (int) Math.round(255.0 * blue));
            for (int index = 0; index < swatchButtons.length; index++) {
                boolean selected = colorDistance(rgb, SWATCH_COLORS[index]) < 8;
                swatchButtons[index].setSelected(selected);
                swatchButtons[index].setBackground(swatchDrawable(SWATCH_COLORS[index], selected));
            }
            // Tracks whether any preset swatch matches, for the custom button below.
            boolean matchesSwatch = false;
            for (int color : SWATCH_COLORS) {
                if (colorDistance(rgb, color) < 8) {
                    matchesSwatch = true;
                    break;
                }
            }
            double alpha = secondColor ? state.gradientAlpha : state.alpha;
            int argb = Color.argb(clampChannel(alpha), clampChannel(red), clampChannel(green), clampChannel(blue));
            // Custom is selected when no swatch matches or alpha is below 0.999. So white at alpha
            // 0.5 selects custom while the white swatch is also highlighted.
            customColorButton.setSelected(!matchesSwatch || alpha < 0.999);
            // The background previews the exact colour, including alpha, as built through
            // clampChannel.
            customColorButton.setBackground(swatchDrawable(argb, customColorButton.isSelected()));
            customColorButton.setTextColor(Color.WHITE);
        }
        boolean photoMode = modePhoto.isSelected() || modeBlurred.isSelected();
        backgroundPhotoButton.setVisibility(photoMode ? VISIBLE : GONE);
        // Enabled only when editing is allowed and a photo mode is selected.
        backgroundPhotoButton.setEnabled(editable && photoMode);
        String photoId;
        // A chosen background photo is identified by "background-" and a 64-digit hex hash.
        boolean photoChosen = state != null && (photoId = state.backgroundAssetId) != null
                && photoId.matches("background-[0-9a-f]{64}");
        // matches() requires the whole id to fit, so uppercase hex or a 63-digit hash falls back
        // to the default label.
        backgroundPhotoButton.setText(photoChosen ? 2131689930 : 2131689936);
        // Never drawn as selected; only its enabled look changes.
        applyToggleStyle(backgroundPhotoButton, false, backgroundPhotoButton.isEnabled());
        // Visible only in gradient and blurredPhoto modes. The label and description use the
        // non-gradient text for every other mode.
        parameterRow.setVisibility(!modeGradient.isSelected() && !modeBlurred.isSelected() ? GONE : VISIBLE);
        parameterLabel.setText(modeGradient.isSelected() ? 2131689918 : 2131689797);
        parameterSeek.setContentDescription(getContext().getString(modeGradient.isSelected() ? 2131689918 : 2131689797));
        // The value text comes from the slider's current progress, not from state, so setState
        // must move the seek bar before it calls refresh.
        updateParameterLabel(parameterSeek.getProgress());
        // Brightness is hidden when there is no state or in transparent mode.
        brightnessRow.setVisibility(state != null && !modeTransparent.isSelected() ? VISIBLE : GONE);
        brightnessSeek.setContentDescription(getContext().getString(2131689896));
        // The sign is always printed, so 0.25 gives "+25%", -0.4 gives "-40%" and 0 gives "+0%".
        brightnessValue.setText(state == null ? ""
                : String.format(Locale.US, "%+.0f%%", state.brightness * 100.0));
        // Choosing the format is disabled for transparent backgrounds.
        formatButton.setEnabled(editable && !modeTransparent.isSelected());
        exportButton.setEnabled(editable);
        // Upper-cases the stored format, so "jpeg" shows as "JPEG"; outputFormat must be non-null
        // whenever state is set.
        formatButton.setText(state == null ? "PNG" : state.outputFormat.toUpperCase(Locale.US));
        applyToggleStyle(formatButton, false, formatButton.isEnabled());
        // The export fill is rebuilt on each refresh: accent when enabled, faint white when not.
        exportButton.setBackground(roundedBackground(exportButton.isEnabled() ? ACCENT_COLOR
                : Color.argb(42, 255, 255, 255), 7f, this));
        exportButton.setTextColor(exportButton.isEnabled() ? Color.WHITE : Color.argb(90, 255, 255, 255));
    }

    /**
     * Stores the config, sets undo/redo availability (both off while locked), positions both
     * sliders inside the updatingState window, then refreshes. A null config leaves the sliders
     * where they were.
     */
    public final void setState(BackgroundConfig config, boolean canUndo, boolean canRedo) {
        // Assigned first because isMode below reads state.
        state = config;
        undoButton.setEnabled(canUndo && !locked);
        redoButton.setEnabled(canRedo && !locked);
        updatingState = true;
        if (state != null) {
            // Inverse of stateForProgress: angle 90 gives round(250) = 250 and blur radius 12.5
            // gives 125. Out-of-range results are clamped, so an angle of 400 (1111) becomes 1000.
            int progress = Math.max(0, Math.min(1000, (int) (isMode("gradient")
                    ? Math.round(state.gradientAngle / 0.36) : Math.round(state.blurRadius * 10.0))));
            parameterSeek.setProgress(progress);
            // Maps brightness -1..1 onto 0..1000, so 0 gives 500, 0.2 gives 600 and -1 gives 0.
            int brightnessProgress = (int) Math.round((state.brightness + 1.0) * 500.0);
            brightnessSeek.setProgress(brightnessProgress);
        }
        // Cleared before refresh, so only the setProgress calls above run with the flag set.
        updatingState = false;
        refresh();
    }

    /**
     * Builds a vertical row with a 20dp header (faded label at the start, 72dp value at the end)
     * and adds it to the panel at the given offset. It returns the row, label and value in a
     * WorkspaceTask, and the caller appends a 38dp seek bar to fill the 58dp row.
     */
    public final WorkspaceTask createSliderRow(Activity activity, FrameLayout panel, int topMargin) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        TextView label = createText(10f, Color.argb(150, 255, 255, 255), "", false);
        label.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        TextView value = createText(10f, Color.WHITE, "", false);
        value.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        FrameLayout header = new FrameLayout(activity);
        header.addView(label, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(20), Gravity.START));
        header.addView(value, new FrameLayout.LayoutParams(dp(72), dp(20), Gravity.END));
        row.addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(20)));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                dp(58), Gravity.TOP);
        params.leftMargin = dp(16);
        params.rightMargin = dp(16);
        params.topMargin = topMargin;
        panel.addView(row, params);
        return new WorkspaceTask(row, label, value, 16);
    }

    /**
     * A 22dp radius on the 44dp swatch buttons gives a circle. A selected swatch gets a 3dp white
     * ring; the others get a 1dp translucent one.
     */
    public final GradientDrawable swatchDrawable(int color, boolean selected) {
        GradientDrawable drawable = roundedBackground(color, 22f, this);
        drawable.setStroke(dp(selected ? 3f : 1f), selected ? Color.WHITE : Color.argb(80, 255, 255, 255));
        return drawable;
    }

    /**
     * Font padding is off, so text fits the fixed 20dp slider headers without extra space above
     * and below.
     */
    public final TextView createText(float size, int color, String text, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(size);
        view.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        view.setIncludeFontPadding(false);
        return view;
    }

    /**
     * The content description copies the visible text. Callers with symbolic or empty text, such
     * as the custom colour button, replace it afterwards.
     */
    public final TextView createTextButton(String text, String tag, Runnable action) {
        TextView view = createText(11f, Color.WHITE, text, true);
        view.setGravity(Gravity.CENTER);
        view.setTag(tag);
        view.setContentDescription(text);
        GradientDrawable content = roundedBackground(Color.argb(24, 255, 255, 255), 7f, this);
        GradientDrawable mask = roundedBackground(Color.WHITE, 7f, this);
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(48, 255, 255, 255)), content,
                mask));
        view.setClickable(true);
        view.setFocusable(true);
        view.setOnClickListener(new DeferredClick(view, action, 1));
        return view;
    }

    /**
     * Formats progress with the current mode's scale. In gradient mode 250 shows "90°"; otherwise
     * 300 shows "30".
     */
    public final void updateParameterLabel(int value) {
        if (modeGradient.isSelected()) {
            parameterValue.setText(String.format(Locale.US, "%.0f°", value * 0.36));
            return;
        }
        parameterValue.setText(String.format(Locale.US, "%.0f", value / 10.0));
    }
}
