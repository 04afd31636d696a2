/*
 * Builds and runs an export-settings screen entirely in code. It has a header with close and
 * open-settings controls, and a panel that slides up with presets, width and height fields, format
 * and color-space toggles, a quality slider and a switch, plus a message strip and a busy overlay.
 * State comes in through bind, which stores the options, source size and encoder capabilities
 * without notifying anyone. It goes out through applySettings, which stores new options, refreshes
 * the controls and pushes the options to the preview and its callback. updateControls turns
 * settings, capabilities and the busy flag into enabled, selected and visible states, and while
 * settings or capabilities is null every editing control stays disabled.
 */
package app.editor;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import app.camera.CheckedChangeHandler;
import app.camera.ViewTaskRunnable;
import app.device.QuickActionConfig;

import com.mm.camera.editor.ImageStudioOutputActivity;

import java.util.Locale;

public final class OutputSettingsView extends FrameLayout {
    /**
     * Supplies the close and cancel callbacks, and through host.target the preview that
     * applySettings updates on every change.
     */
    public final EditorEventAdapter host;

    public final TextView headerSummary;

    public final TextView openSettingsButton;

    public final FrameLayout settingsPanel;

    public final TextView settingsSummary;

    public final PresetStrip presetPicker;

    public final EditText widthInput;

    public final EditText heightInput;

    public final LinearLayout qualityGroup;

    public final TextView qualityValue;

    public final SeekBar qualitySeekBar;

    public final Switch metadataSwitch;

    public final TextView exportButton;

    public final TextView shareButton;

    public final TextView messageView;

    public final FrameLayout busyOverlay;

    public final TextView busyText;

    /**
     * Nonzero by construction; the value 1 sends requestInitialFocus to the width field, and any
     * other value sends it to a format button.
     */
    public final int initialFocus;

    /**
     * Ordered jpeg, png, webp; updateControls relies on this order when it styles indices 0, 1 and
     * 2.
     */
    public final TextView[] formatButtons = new TextView[3];

    public final PanelRunnable hideAction;

    /**
     * Null until bind or applySettings runs; canEdit, updateControls and updateSummary all treat
     * null as nothing to edit or show.
     */
    public ExportOptions settings;

    public EncoderSupport capabilities;

    public int sourceWidth;

    public int sourceHeight;

    /**
     * When above 1, updateSummary prefixes a count and, for the original preset, shows a text
     * instead of one fixed width and height.
     */
    public int imageCount = 1;

    public boolean panelShown;

    public boolean busy;

    /**
     * applySizeInput returns at once while this is set, so the texts written by bind and
     * applySettings are never read back as user input.
     */
    public boolean updatingFields;

    /**
     * Raised only while updateControls sets the switch from settings, so code that reads the flag
     * can tell that change from a user toggle.
     */
    public boolean updatingSwitch;

    /**
     * One-shot: requestInitialFocus clears it after its first successful focus request, and later
     * calls do nothing.
     */
    public boolean needsFocus = true;

    public static final int PANEL_BACKGROUND = Color.rgb(14, 13, 16);

    public static final int ACCENT_COLOR = Color.rgb(235, 87, 69);

    /**
     * Ordered sRGB, DisplayP3, matching the indices that updateControls styles.
     */
    public final TextView[] colorSpaceButtons = new TextView[2];

    public OutputSettingsView(Activity activity, int initialFocus, EditorEventAdapter host) {
        super(activity);
        // A zero initialFocus is rejected before any child view is built.
        if (initialFocus == 0) throw new NullPointerException("initialFocus");
        this.initialFocus = initialFocus;
        this.host = host;
        // The view itself paints nothing; every visible part is a child view or a child
        // background.
        setWillNotDraw(true);
        setClipChildren(false);
        setClipToPadding(false);
        setContentDescription(activity.getString(2131689951));
        // Children are added header, open-settings row, panel, message, busy overlay, and a
        // FrameLayout draws later children on top, so this order sets the stacking.
        FrameLayout header = new FrameLayout(activity);
        // -1 is MATCH_PARENT, so the header spans the full width and is 64dp tall.
        addView(header, new FrameLayout.LayoutParams(-1, dp(64.0F), 48));
        ImageButton close = createIconButton(activity.getString(2131689763), "imageStudio.close", new CallbackRunner(host, 0));
        header.addView(close, new FrameLayout.LayoutParams(dp(56.0F), dp(56.0F), 8388627));
        TextView title = createTextView(17.0F, Color.WHITE, activity.getString(2131690153), true);
        title.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(-1, dp(44.0F), 17);
        titleParams.leftMargin = dp(64.0F);
        titleParams.rightMargin = dp(64.0F);
        header.addView(title, titleParams);
        LinearLayout openSettings = new LinearLayout(activity);
        openSettings.setOrientation(LinearLayout.VERTICAL);
        openSettings.setGravity(Gravity.CENTER_VERTICAL);
        openSettings.setPadding(dp(18.0F), 0, dp(52.0F), 0);
        openSettings.setTag("imageStudio.openExportSettings");
        openSettings.setContentDescription(activity.getString(2131689988));
        openSettings.setBackground(createRippleBackground(7.0F));
        openSettings.setClickable(true);
        openSettings.setFocusable(true);
        openSettings.setOnClickListener(new app.input.ClickActionListener(18, this));
        openSettingsButton = createTextView(13.0F, Color.WHITE, activity.getString(2131689988), true);
        openSettings.addView(openSettingsButton, new LinearLayout.LayoutParams(-1, dp(24.0F)));
        headerSummary = createTextView(11.0F, Color.argb(150, 255, 255, 255), "", false);
        openSettings.addView(headerSummary, new LinearLayout.LayoutParams(-1, dp(22.0F)));
        FrameLayout.LayoutParams openParams = new FrameLayout.LayoutParams(-1, dp(58.0F), 80);
        openParams.leftMargin = dp(14.0F);
        openParams.rightMargin = dp(14.0F);
        // The 60dp bottom margin keeps the row clear of the bottom edge.
        openParams.bottomMargin = dp(60.0F);
        addView(openSettings, openParams);
        settingsPanel = new FrameLayout(activity);
        settingsPanel.setBackgroundColor(PANEL_BACKGROUND);
        // Starts hidden; only showPanel makes it visible, and hidePanel hides it again.
        settingsPanel.setVisibility(View.GONE);
        settingsPanel.setTag("imageStudio.output.settingsPanel");
        addView(settingsPanel, new FrameLayout.LayoutParams(-1, -1, 17));
        FrameLayout panelHeader = new FrameLayout(activity);
        settingsPanel.addView(panelHeader, new FrameLayout.LayoutParams(-1, dp(76.0F), 48));
        ImageButton panelClose = createIconButton(activity.getString(2131689967), "imageStudio.exportSettings.close", new PanelRunnable(this, 2));
        panelHeader.addView(panelClose, new FrameLayout.LayoutParams(dp(56.0F), dp(56.0F), 8388659));
        LinearLayout panelTitleColumn = new LinearLayout(activity);
        panelTitleColumn.setOrientation(LinearLayout.VERTICAL);
        panelTitleColumn.setGravity(Gravity.CENTER_VERTICAL);
        panelTitleColumn.addView(createTextView(17.0F, Color.WHITE, activity.getString(2131689988), true), new LinearLayout.LayoutParams(-1, dp(28.0F)));
        settingsSummary = createTextView(11.0F, Color.argb(145, 255, 255, 255), "", false);
        panelTitleColumn.addView(settingsSummary, new LinearLayout.LayoutParams(-1, dp(22.0F)));
        FrameLayout.LayoutParams panelTitleParams = new FrameLayout.LayoutParams(-1, dp(58.0F), 48);
        panelTitleParams.leftMargin = dp(64.0F);
        panelTitleParams.rightMargin = dp(16.0F);
        panelHeader.addView(panelTitleColumn, panelTitleParams);
        ScrollView content = new ScrollView(activity);
        content.setFillViewport(false);
        content.setVerticalScrollBarEnabled(true);
        // Turns off overscroll effects on the settings list.
        content.setOverScrollMode(2);
        content.setTag("imageStudio.output.settingsScroll");
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(-1, -1, 48);
        // These margins equal the 76dp panel header and the 132dp action area, so the scrolling
        // body never sits under either.
        contentParams.topMargin = dp(76.0F);
        contentParams.bottomMargin = dp(132.0F);
        settingsPanel.addView(content, contentParams);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(16.0F), dp(14.0F), dp(16.0F), dp(20.0F));
        content.addView(body, new FrameLayout.LayoutParams(-1, -2));
        TextView presets = createSectionLabel(activity.getString(2131689966));
        body.addView(presets, new LinearLayout.LayoutParams(-1, dp(30.0F)));
        presetPicker = new PresetStrip(activity, false);
        presetPicker.setTag("imageStudio.outputPresets");
        presetPicker.listener = new MultiSourceDelegate(3, this);
        body.addView(presetPicker, new LinearLayout.LayoutParams(-1, dp(48.0F)));
        LinearLayout size = new LinearLayout(activity);
        size.setOrientation(LinearLayout.HORIZONTAL);
        size.setGravity(Gravity.CENTER_VERTICAL);
        widthInput = createSizeField(2131689991, activity, "imageStudio.outputWidth");
        heightInput = createSizeField(2131689976, activity, "imageStudio.outputHeight");
        size.addView(widthInput, new LinearLayout.LayoutParams(0, dp(52.0F), 1.0F));
        TextView separator = createTextView(13.0F, Color.argb(140, 255, 255, 255), "×", false);
        separator.setGravity(Gravity.CENTER);
        size.addView(separator, new LinearLayout.LayoutParams(dp(30.0F), dp(52.0F)));
        size.addView(heightInput, new LinearLayout.LayoutParams(0, dp(52.0F), 1.0F));
        LinearLayout.LayoutParams sizeParams = new LinearLayout.LayoutParams(-1, dp(52.0F));
        sizeParams.topMargin = dp(10.0F);
        body.addView(size, sizeParams);
        TextView format = createSectionLabel(activity.getString(2131689973));
        LinearLayout.LayoutParams formatLabelParams = new LinearLayout.LayoutParams(-1, dp(38.0F));
        formatLabelParams.topMargin = dp(16.0F);
        body.addView(format, formatLabelParams);
        LinearLayout formatRow = new LinearLayout(activity);
        formatRow.setOrientation(LinearLayout.HORIZONTAL);
        formatRow.setTag("imageStudio.output.formats");
        body.addView(formatRow, new LinearLayout.LayoutParams(-1, dp(48.0F)));
        // The keys are what settings.format is compared against, and the labels are only what the
        // buttons show.
        String[] formatKeys = {"jpeg", "png", "webp"};
        String[] formatLabels = {"JPG", "PNG", "WebP"};
        for (int i = 0; i < 3; i++) {
            String format1 = formatKeys[i];
            // Each task captures the key of its own iteration, so every button reports its own
            // format.
            TextView button = createFormatButton(formatLabels[i], "imageStudio.outputFormat." + format1, new DeliverTask(this, format1, 0));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1.0F);
            // The gap is 2 raw pixels, not dp, so it does not scale with density.
            if (i > 0) params.leftMargin = 2;
            formatRow.addView(button, params);
            formatButtons[i] = button;
        }
        LinearLayout colorRow = new LinearLayout(activity);
        colorRow.setOrientation(LinearLayout.HORIZONTAL);
        colorRow.setTag("imageStudio.output.colorSpaces");
        String[] colorSpaceKeys = {"sRGB", "DisplayP3"};
        String[] colorSpaceLabels = {"sRGB", "Display P3"};
        for (int i = 0; i < 2; i++) {
            String colorSpace = colorSpaceKeys[i];
            TextView button = createFormatButton(colorSpaceLabels[i], "imageStudio.outputColorSpace." + colorSpace, new DeliverTask(this, colorSpace, 1));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1.0F);
            if (i > 0) params.leftMargin = 2;
            colorRow.addView(button, params);
            colorSpaceButtons[i] = button;
        }
        LinearLayout.LayoutParams cs2 = new LinearLayout.LayoutParams(-1, dp(48.0F));
        cs2.topMargin = dp(10.0F);
        body.addView(colorRow, cs2);
        qualityGroup = new LinearLayout(activity);
        qualityGroup.setOrientation(LinearLayout.VERTICAL);
        FrameLayout qualityHeader = new FrameLayout(activity);
        qualityHeader.addView(createTextView(11.0F, Color.WHITE, activity.getString(2131689986), true), new FrameLayout.LayoutParams(-1, dp(22.0F), 8388611));
        qualityValue = createTextView(11.0F, Color.argb(145, 255, 255, 255), "", false);
        qualityValue.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        qualityHeader.addView(qualityValue, new FrameLayout.LayoutParams(dp(72.0F), dp(22.0F), 8388613));
        qualityGroup.addView(qualityHeader, new LinearLayout.LayoutParams(-1, dp(22.0F)));
        qualitySeekBar = new SeekBar(activity);
        qualitySeekBar.setTag("imageStudio.outputQuality");
        // The quality range 0.1 to 1.0 maps onto 0 to 900 as (quality − 0.1) × 1000; for example,
        // 0.9 gives 800.
        qualitySeekBar.setMax(900);
        qualitySeekBar.setProgressTintList(ColorStateList.valueOf(Color.WHITE));
        qualitySeekBar.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
        qualitySeekBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.argb(55, 255, 255, 255)));
        qualitySeekBar.setOnSeekBarChangeListener(new SeekBarListener(1, this));
        qualityGroup.addView(qualitySeekBar, new LinearLayout.LayoutParams(-1, dp(42.0F)));
        LinearLayout.LayoutParams qualityParams = new LinearLayout.LayoutParams(-1, dp(64.0F));
        qualityParams.topMargin = dp(16.0F);
        body.addView(qualityGroup, qualityParams);
        TextView metadata = createSectionLabel(activity.getString(2131689987));
        LinearLayout.LayoutParams metadataParams = new LinearLayout.LayoutParams(-1, dp(38.0F));
        metadataParams.topMargin = dp(12.0F);
        body.addView(metadata, metadataParams);
        metadataSwitch = new Switch(activity);
        metadataSwitch.setTag("imageStudio.preserveMetadata");
        // The switch's checked state comes from settings.progressive in updateControls, and
        // applySettings reports that same field under the preserveMetadata key.
        metadataSwitch.setText(2131689980);
        metadataSwitch.setTextColor(Color.WHITE);
        metadataSwitch.setTextSize(12.0F);
        metadataSwitch.setShowText(false);
        metadataSwitch.setButtonTintList(ColorStateList.valueOf(Color.WHITE));
        metadataSwitch.setOnCheckedChangeListener(new CheckedChangeHandler(this, 1));
        body.addView(metadataSwitch, new LinearLayout.LayoutParams(-1, dp(54.0F)));
        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.VERTICAL);
        actions.setPadding(dp(16.0F), dp(8.0F), dp(16.0F), dp(16.0F));
        settingsPanel.addView(actions, new FrameLayout.LayoutParams(-1, dp(132.0F), 80));
        exportButton = createActionButton(activity.getString(2131689969), "imageStudio.exportNow", new ExportClickAction(this, host, 0));
        // Styled as an enabled primary button here, then restyled by the updateControls call at
        // the end of the constructor.
        updateButtonStates(exportButton, true, true);
        actions.addView(exportButton, new LinearLayout.LayoutParams(-1, dp(48.0F)));
        shareButton = createActionButton(activity.getString(2131689989), "imageStudio.shareOrSaveToFiles", new ExportClickAction(this, host, 1));
        LinearLayout.LayoutParams shareParams = new LinearLayout.LayoutParams(-1, dp(44.0F));
        shareParams.topMargin = dp(8.0F);
        actions.addView(shareButton, shareParams);
        messageView = createTextView(12.0F, Color.WHITE, "", true);
        messageView.setGravity(Gravity.CENTER);
        messageView.setBackground(roundedBackground(Color.argb(235, 38, 36, 42), 7.0F, this));
        messageView.setVisibility(View.GONE);
        messageView.setTag("imageStudio.output.message");
        FrameLayout.LayoutParams messageParams = new FrameLayout.LayoutParams(-1, dp(56.0F), 80);
        messageParams.leftMargin = dp(24.0F);
        messageParams.rightMargin = dp(24.0F);
        // The 132dp bottom margin matches the panel's action area, so the message floats just
        // above the export and share buttons.
        messageParams.bottomMargin = dp(132.0F);
        addView(messageView, messageParams);
        hideAction = new PanelRunnable(this, 0);
        busyOverlay = new FrameLayout(activity);
        busyOverlay.setBackgroundColor(Color.argb(190, 0, 0, 0));
        // Being clickable lets the overlay take touches, so nothing beneath it reacts while it is
        // shown.
        busyOverlay.setClickable(true);
        busyOverlay.setFocusable(true);
        busyOverlay.setVisibility(View.GONE);
        busyOverlay.setTag("imageStudio.output.busy");
        LinearLayout busyContent = new LinearLayout(activity);
        busyContent.setOrientation(LinearLayout.VERTICAL);
        busyContent.setGravity(Gravity.CENTER);
        ProgressBar spinner = new ProgressBar(activity);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(ACCENT_COLOR));
        busyContent.addView(spinner, new LinearLayout.LayoutParams(dp(36.0F), dp(36.0F)));
        busyText = createTextView(13.0F, Color.WHITE, "", true);
        busyText.setGravity(Gravity.CENTER);
        busyContent.addView(busyText, new LinearLayout.LayoutParams(-2, dp(48.0F)));
        TextView cancel = createActionButton(activity.getString(2131689964), "imageStudio.output.cancel", new CallbackRunner(host, 1));
        busyContent.addView(cancel, new LinearLayout.LayoutParams(dp(132.0F), dp(46.0F)));
        busyOverlay.addView(busyContent, new FrameLayout.LayoutParams(-2, -2, 17));
        // Added last, so it is drawn over the header, the panel and the message.
        addView(busyOverlay, new FrameLayout.LayoutParams(-1, -1, 17));
        // Settings and capabilities are still null here, so this leaves all editing controls
        // disabled and both summaries empty.
        updateControls();
    }

    public final void requestInitialFocus() {
        // Focus is attempted only once, only with the panel open, and only when editing is
        // possible; otherwise needsFocus stays set for a later call.
        if (!needsFocus || !panelShown || !canEdit()) return;
        View target = widthInput;
        // Any initialFocus other than 1 searches the format buttons in jpeg, png, webp order.
        if (initialFocus != 1) {
            target = null;
            for (TextView button : formatButtons) {
                if (button.isSelected() && button.isEnabled()) {
                    target = button;
                    break;
                }
            }
            // no usable selected format: fall back to the first enabled one
            if (target == null) {
                for (TextView button : formatButtons) {
                    if (button.isEnabled()) {
                        target = button;
                        break;
                    }
                }
            }
        }
        // If no enabled target is found, needsFocus stays true, so a later bind or showPanel tries
        // again.
        if (target == null || !target.isEnabled()) return;
        needsFocus = false;
        target.requestFocus();
        if (target == widthInput) {
            // The task is posted so that it runs after the focus request has been processed.
            widthInput.post(new ViewTaskRunnable(13, widthInput));
        }
    }

    public final boolean canEdit() {
        // Editing needs options, capabilities and no running job; updateControls uses this one
        // test for nearly every control.
        return settings != null && capabilities != null && !busy;
    }

    public final EditText createSizeField(int hintRes, Activity activity, String field) {
        EditText field1 = new EditText(activity);
        field1.setTag(field);
        field1.setHint(hintRes);
        field1.setHintTextColor(Color.argb(110, 255, 255, 255));
        field1.setTextColor(Color.WHITE);
        field1.setTextSize(14.0F);
        field1.setGravity(Gravity.CENTER);
        ui.ViewUtils.applyStyle(field1, 11);
        // Input type 2 is the plain number class and IME option 6 is the Done action, so the
        // keyboard offers digits and a Done key.
        field1.setInputType(2);
        field1.setImeOptions(6);
        field1.setSelectAllOnFocus(true);
        field1.setBackground(roundedBackground(Color.argb(22, 255, 255, 255), 7.0F, this));
        field1.setOnEditorActionListener(new EditorDoneListener(this, field1));
        field1.setOnFocusChangeListener(new app.input.FocusDispatcher(2, this));
        return field1;
    }

    public final int dp(float value) {
        // Rounds to the nearest pixel; for example, 64dp at density 2.625 is 168px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final void hidePanel() {
        // A hide is ignored while busy or when the panel is already closed.
        if (busy || !panelShown) return;
        FrameLayout panel = settingsPanel;
        // Stops any slide still running so the new slide starts from the current offset.
        panel.animate().cancel();
        // Before layout the height is 0, so there is no distance to animate and the panel is
        // closed at once.
        if (getHeight() <= 0) {
            panelShown = false;
            panel.setVisibility(View.GONE);
            panel.setTranslationY(0.0F);
            widthInput.clearFocus();
            heightInput.clearFocus();
            return;
        }
        // On this path panelShown stays true until the animation's end action runs, 220ms later.
        panel.animate().translationY((float) this.getHeight()).setDuration((long) 220).withEndAction(new PanelRunnable(this, 1)).start();
    }

    public final ImageButton createIconButton(String description, String testId, Runnable action) {
        ImageButton button = new ImageButton(getContext());
        // Every icon button made here shows the same stock close icon, whatever its action.
        button.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        button.setColorFilter(Color.WHITE);
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setBackground(createRippleBackground(8.0F));
        button.setContentDescription(description);
        button.setTag(testId);
        button.setClickable(true);
        button.setFocusable(true);
        button.setOnClickListener(new EnabledClickListener(button, action, 2));
        return button;
    }

    public final void updateControls() {
        boolean canEdit = canEdit();
        // capabilities is read only when canEdit is true, and canEdit already requires it to be
        // non-null.
        boolean jpegSupported = canEdit && capabilities.jpeg;
        boolean pngSupported = canEdit && capabilities.pngWithAlpha;
        boolean webpSupported = canEdit && capabilities.webpSupported;
        // A format that matches no key selects none of the three buttons.
        styleFormatButton(formatButtons[0], settings != null && "jpeg".equals(settings.format), jpegSupported);
        styleFormatButton(formatButtons[1], settings != null && "png".equals(settings.format), pngSupported);
        styleFormatButton(formatButtons[2], settings != null && "webp".equals(settings.format), webpSupported);
        // sRGB is enabled whenever editing is possible, while Display P3 also needs the capability
        // flag.
        styleFormatButton(colorSpaceButtons[0], settings != null && "sRGB".equals(settings.colorSpace), canEdit);
        styleFormatButton(colorSpaceButtons[1], settings != null && "DisplayP3".equals(settings.colorSpace), canEdit && capabilities.displayP3Supported);
        widthInput.setEnabled(canEdit);
        heightInput.setEnabled(canEdit);
        presetPicker.setEnabled(canEdit);
        boolean pngFormat = settings != null && "png".equals(settings.format);
        // PNG hides the whole quality group and disables the slider, since only the other formats
        // use quality.
        qualityGroup.setVisibility(pngFormat ? View.GONE : View.VISIBLE);
        qualitySeekBar.setEnabled(canEdit && !pngFormat);
        // For example, quality 0.85 is formatted as "85%"; US locale keeps the digits ASCII.
        qualityValue.setText(settings == null ? "" : String.format(Locale.US, "%.0f%%", settings.quality * 100.0));
        updatingSwitch = true;
        boolean progressive = settings != null && settings.progressive;
        metadataSwitch.setChecked(progressive);
        updatingSwitch = false;
        // The switch is disabled for the webp format; with null settings the format reads as "",
        // but canEdit is already false.
        metadataSwitch.setEnabled(canEdit && !"webp".equals(settings != null ? settings.format : ""));
        exportButton.setEnabled(canEdit);
        shareButton.setEnabled(canEdit);
        // Each button is restyled from the enabled state just set, and only export counts as
        // primary.
        updateButtonStates(exportButton, exportButton.isEnabled(), true);
        updateButtonStates(shareButton, shareButton.isEnabled(), false);
        // The open-settings label depends only on busy, not on settings being present.
        openSettingsButton.setEnabled(!busy);
        updateSummary();
    }

    public final void updateSummary() {
        String summary = "";
        if (settings != null) {
            // Any format other than jpeg or png is labelled WebP.
            String format = "jpeg".equals(settings.format) ? "JPG" : ("png".equals(settings.format) ? "PNG" : "WebP");
            String colorSpace = "DisplayP3".equals(settings.colorSpace) ? "P3" : "sRGB";
            // For 3 images in jpeg at 1920 × 1080 in sRGB, the result is the count text, then "JPG
            // ·  1920 × 1080  ·  sRGB", all joined by the same separator.
            if (imageCount > 1) summary += getContext().getString(2131689955, imageCount) + "  ·  ";
            // With several images on the original preset, no single size applies, so a text takes
            // the place of width × height.
            String size = "original".equals(settings.presetName) && imageCount > 1
                    ? getContext().getString(2131689982)
                    : settings.width + " × " + settings.height;
            summary += format + "  ·  " + size
                    + "  ·  " + colorSpace;
        }
        // The header and the panel always show the same summary text.
        headerSummary.setText(summary);
        settingsSummary.setText(summary);
    }

    public final RippleDrawable createRippleBackground(float radiusDp) {
        // Color -1 is opaque white; as a mask it only clips the ripple to the rounded shape.
        GradientDrawable mask = roundedBackground(-1, radiusDp, this);
        return new RippleDrawable(ColorStateList.valueOf(Color.argb(46, 255, 255, 255)),
                roundedBackground(Color.argb(18, 255, 255, 255), radiusDp, this), mask);
    }

    public final TextView createActionButton(String text, String testId, Runnable action) {
        TextView button = createTextView(13.0F, Color.WHITE, text, true);
        button.setGravity(Gravity.CENTER);
        button.setTag(testId);
        button.setContentDescription(text);
        button.setBackground(createRippleBackground(7.0F));
        button.setClickable(true);
        button.setFocusable(true);
        // The click goes through a wrapper that holds both the button and the action.
        button.setOnClickListener(new DeferredClick(button, action, 3));
        return button;
    }

    public final TextView createSectionLabel(String text) {
        TextView label = createTextView(12.0F, Color.argb(160, 255, 255, 255), text, true);
        label.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        return label;
    }

    public final TextView createFormatButton(String label, String testId, Runnable action) {
        TextView button = createTextView(12.0F, Color.WHITE, label, true);
        button.setGravity(Gravity.CENTER);
        button.setTag(testId);
        button.setContentDescription(label);
        button.setClickable(true);
        button.setFocusable(true);
        button.setOnClickListener(new DeferredClick(button, action, 2));
        return button;
    }

    public final void bind(ExportOptions settings, int sourceWidth, int sourceHeight, EncoderSupport capabilities) {
        this.settings = settings;
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
        this.capabilities = capabilities;
        updatingFields = true;
        widthInput.setText(String.format(Locale.getDefault(), "%d", settings.width));
        heightInput.setText(String.format(Locale.getDefault(), "%d", settings.height));
        updatingFields = false;
        // Uses the same mapping as the seek bar maximum; quality 1.0 gives 900 and 0.1 gives 0.
        qualitySeekBar.setProgress((int) Math.round((settings.quality - 0.1) * 1000.0));
        String presetName = settings.presetName;
        // A null preset name is shown as "original" in the picker.
        presetPicker.selectedPreset = presetName == null ? "original" : presetName;
        presetPicker.refreshSelection();
        updateControls();
        // bind requests focus, while applySettings does not, so later edits never move focus.
        requestInitialFocus();
    }

    public final void showPanel(boolean animated) {
        // Showing is refused while a job runs, and the panel state stays unchanged.
        if (busy) return;
        panelShown = true;
        FrameLayout panel = settingsPanel;
        panel.setVisibility(View.VISIBLE);
        // Cancelling a running hide also drops its end action, so that action cannot close the
        // panel again after this show.
        panel.animate().cancel();
        // Without animation, or before layout, the panel snaps straight into place.
        if (!animated || getHeight() <= 0) {
            panel.setTranslationY(0.0F);
        } else {
            // The panel starts one full view height down and slides up to 0 over 220ms.
            panel.setTranslationY((float) getHeight());
            panel.animate().translationY(0.0F).setDuration((long) 220).start();
        }
        updateControls();
        requestInitialFocus();
    }

    public static void styleFormatButton(TextView button, boolean selected, boolean enabled) {
        button.setEnabled(enabled);
        button.setSelected(selected);
        // Selected buttons use black text on white; unselected ones use white text at alpha 190
        // when enabled and 70 when disabled.
        button.setTextColor(selected ? Color.BLACK : Color.argb(enabled ? 190 : 70, 255, 255, 255));
        button.setBackground(roundedBackground(selected ? Color.WHITE : Color.argb(18, 255, 255, 255), 7.0F, button));
    }

    public final void updateButtonStates(TextView button, boolean enabled, boolean primary) {
        button.setEnabled(enabled);
        button.setTextColor(enabled ? Color.WHITE : Color.argb(90, 255, 255, 255));
        // Only an enabled primary button gets the accent fill; the others get a faint white fill
        // whose alpha depends on the enabled state.
        button.setBackground(roundedBackground(enabled && primary ? ACCENT_COLOR : Color.argb(enabled ? 22 : 12, 255, 255, 255), 7.0F, this));
    }

    public final void applySizeInput() {
        // Does nothing before options exist, or while the fields are being written from code.
        if (settings == null || updatingFields) return;
        try {
            // Empty text, non-digits, or a value beyond the int range throws, and the catch below
            // takes over.
            int width = Integer.parseInt(widthInput.getText().toString());
            int height = Integer.parseInt(heightInput.getText().toString());
            ExportOptions updated = settings;
            int clampedWidth = ExportPresets.clampSize(width);
            int clampedHeight = ExportPresets.clampSize(height);
            // For example, with options at 1920 × 1080, entering 1280 and 720 creates new options
            // only if the clamped values differ from the stored ones.
            if (clampedWidth != updated.width || clampedHeight != updated.height) {
                // Only the size changes, and the preset becomes "custom"; format, quality, color
                // space and the progressive flag are kept.
                updated = new ExportOptions("custom", clampedWidth, clampedHeight, updated.format, updated.quality, updated.colorSpace, updated.progressive);
            }
            // This is a reference comparison, so applySettings runs only when a new object was
            // created above.
            if (updated != settings) {
                applySettings(updated);
            }
        } catch (NumberFormatException e) {
            // restore the fields from the current settings
            bind(settings, sourceWidth, sourceHeight, capabilities);
        }
    }

    public final TextView createTextView(float size, int color, String text, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(size);
        view.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        // Turning off font padding keeps text centred in the small fixed-height rows used here.
        view.setIncludeFontPadding(false);
        return view;
    }

    public final void applySettings(ExportOptions options) {
        settings = options;
        // Writing both fields under the flag keeps applySizeInput from treating these texts as
        // user edits.
        updatingFields = true;
        widthInput.setText(String.format(Locale.getDefault(), "%d", options.width));
        heightInput.setText(String.format(Locale.getDefault(), "%d", options.height));
        updatingFields = false;
        // Uses the same quality-to-progress mapping as bind, so the slider and the label stay in
        // step.
        qualitySeekBar.setProgress((int) Math.round((options.quality - 0.1) * 1000.0));
        String presetName = options.presetName;
        presetPicker.selectedPreset = presetName == null ? "original" : presetName;
        presetPicker.refreshSelection();
        updateControls();
        // host.target is cast without a check, so it must be an OutputPreviewView.
        OutputPreviewView preview = (OutputPreviewView) host.target;
        // The preview keeps the new options and is invalidated so it redraws with them.
        preview.sourceInfo = options;
        preview.invalidate();
        EditorEventAdapter callback = preview.callback;
        if (callback != null) {
            // either report the options to a quick action or hand them to the output activity
            switch (callback.kind) {
                // Callback kind 5 goes to a quick-action configuration; every other kind is
                // treated as the output activity.
                case 5: {
                    QuickActionConfig bridge = (QuickActionConfig) callback.target;
                    // The options are stored on the bridge whether or not a result listener is
                    // set.
                    bridge.outputOptions = options;
                    // Builds a payload from the quick action and every option field, then turns it
                    // into a string for the listener.
                    I1.t_2 json = new I1.t_2();
                    json.putString("quickAction", ((StudioHistoryEntry) bridge.entry).quickAction);
                    json.putString("preset", options.presetName);
                    json.putNumber("width", options.width);
                    json.putNumber("height", options.height);
                    json.putString("format", options.format);
                    json.putNumber("quality", options.quality);
                    json.putString("colorSpace", options.colorSpace);
                    // The progressive flag is reported under the preserveMetadata key.
                    json.putBoolean("preserveMetadata", options.progressive);
                    String payload = json.toString();
                    ValueCallback listener = (ValueCallback) bridge.resultListener;
                    if (listener != null) {
                        // The listener gets the string form, not the options object.
                        listener.onValueChanged(payload);
                    }
                    break;
                }
                default: {
                    ImageStudioOutputActivity activity = (ImageStudioOutputActivity) callback.target;
                    // The activity keeps the options directly, and a task carrying them is run on
                    // the activity's executor.
                    activity.settings = options;
                    ActionRunnable task = new ActionRunnable(1, activity, options);
                    activity.executor.execute(task);
                    break;
                }
            }
        }
    }

    public static GradientDrawable roundedBackground(int color, float cornersDp, View view) {
        GradientDrawable drawable = Messages.ShapeFactory.create(color);
        // Corners are scaled by the given view's display density; for example, 7dp at density 3.0
        // is a 21px radius.
        drawable.setCornerRadius(cornersDp * view.getResources().getDisplayMetrics().density);
        return drawable;
    }
}
