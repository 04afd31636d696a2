/*
 * Builds one of two sheets chosen by sheetKey. "outputSize" gets a scrollable canvas-size editor
 * with presets, width and height inputs and an aspect-ratio lock toggle; any other key gets
 * format, color-space, quality and metadata controls. applyState copies a matching StickerConfig
 * into the views while suppressListeners is set, and commitSizeInput ignores commits during that
 * time. Size edits pass through commitSizeInput or setAspectLocked and are validated by ImageOps.
 * applySize then writes them back to the inputs and sends an "output.size" edit to host.editor
 * only when something changed.
 */
package app.editor;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.widget.AutoSizeableTextView;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import app.camera.CheckedChangeHandler;
import app.camera.ClickHandler2;
import app.camera.ConstantLookups;
import Messages.ShapeFactory;
import app.strings.StringResources;

/**
 * Editor 的格式与尺寸 sheet，一处服务两个入口
 */
public final class OutputSettingsSheet extends LinearLayout {
    public final EditorActionHandler host;
    public final String sheetKey;
    public final LinearLayout container;
    /**
     * Detected once at construction; applyState uses it to disable the WebP and Display P3 chips
     * when they are unsupported.
     */
    public final EncoderSupport capabilities = ImageOps.detectEncoderSupport();
    public PresetStrip presetBar;
    /**
     * Insertion-ordered map from "param.value" keys, e.g. "output.format.png", to their chips;
     * addChoiceRow fills it, so it stays empty on the size sheet.
     */
    public final LinkedHashMap optionViews = new LinkedHashMap();
    public StickerConfig currentState;
    public EditText widthInput;
    public EditText heightInput;
    public TextView widthLabel;
    public TextView heightLabel;
    public TextView lockButton;
    public TextView unlockButton;
    public TextView errorText;
    public SeekBar qualitySeekBar;
    public TextView qualityLabel;
    public TextView qualityValue;
    public Switch metadataSwitch;
    public LinearLayout qualityRow;
    /**
     * Set while code writes view contents, so commitSizeInput returns early instead of treating
     * those writes as user edits.
     */
    public boolean suppressListeners;
    /**
     * While true, commitSizeInput ignores edits and returns true.
     */
    public boolean inputLocked;
    public boolean aspectLocked = true;
    /**
     * When non-null, setAspectLocked takes its sides instead of the input text; successful commits
     * and lock changes reset it to null.
     */
    public int[] pendingSize;
    public int outputWidth;
    public int outputHeight;
    /**
     * Width divided by height, passed to ImageOps for parsing, clamping and range hints; it is set
     * from the first state and again on each lock toggle.
     */
    public double aspectRatio = 1.0d;
    /**
     * Keeps later states from overwriting aspectRatio.
     */
    public boolean ratioInitialized;

    public OutputSettingsSheet(Context context, String sheetKey, EditorActionHandler host) {
        super(context);
        this.host = host;
        this.sheetKey = sheetKey;
        setOrientation(VERTICAL);
        setClickable(true);
        setTag("imageStudio." + sheetKey + ".sheet");
        GradientDrawable background = new GradientDrawable();
        background.setColor(-15790575);
        background.setCornerRadius(dp(24));
        setBackground(background);
        container = new LinearLayout(context);
        container.setOrientation(VERTICAL);
        container.setPadding(dp(14), dp(18), dp(14), dp(18));
        // Only the size sheet is wrapped in a ScrollView; either way the content takes the
        // remaining height with weight 1.
        if ("outputSize".equals(sheetKey)) {
            ScrollView scroll = new ScrollView(context);
            scroll.setVerticalScrollBarEnabled(false);
            scroll.addView(container);
            addView(scroll, new LayoutParams(-1, 0, 1));
        } else {
            addView(container, new LayoutParams(-1, 0, 1));
        }
        // The footer's confirm label depends on the sheet.
        String confirm = "outputSize".equals(sheetKey) ? "修改尺寸" : "格式转换";
        if ("outputSize".equals(sheetKey)) {
            addSectionTitle("画布尺寸");
            presetBar = new PresetStrip(getContext(), true);
            presetBar.listener = new MultiSourceDelegate(5, this);
            LayoutParams presetsParams = new LayoutParams(-1, dp(44));
            presetsParams.topMargin = dp(8);
            container.addView(presetBar, presetsParams);
            widthInput = createSizeInput("output.width");
            heightInput = createSizeInput("output.height");
            widthLabel = addSizeRow(widthInput, "宽度");
            heightLabel = addSizeRow(heightInput, "高度");
            LinearLayout ratioRow = newRow();
            ratioRow.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            TextView ratioLabel = newLabel(12, "image_studio.aspect_ratio");
            ratioLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            ratioLabel.setSingleLine(true);
            ratioRow.addView(ratioLabel, new LayoutParams(labelWidth(), dp(36)));
            LinearLayout toggle = newRow();
            toggle.setPadding(dp(3), dp(3), dp(3), dp(3));
            toggle.setBackground(pillBackground(-14408922));
            lockButton = newLabel(12, "migration.lock");
            unlockButton = newLabel(12, "解锁");
            lockButton.setSingleLine();
            unlockButton.setSingleLine();
            lockButton.setPadding(dp(12), 0, dp(12), 0);
            unlockButton.setPadding(dp(12), 0, dp(12), 0);
            lockButton.setTag("imageStudio.output.lock");
            unlockButton.setTag("imageStudio.output.unlock");
            toggle.addView(lockButton, new LayoutParams(-2, dp(28)));
            toggle.addView(unlockButton, new LayoutParams(-2, dp(28)));
            lockButton.setOnClickListener(new ToggleClickListener(this, 0));
            unlockButton.setOnClickListener(new ToggleClickListener(this, 1));
            ratioRow.addView(toggle);
            LayoutParams ratioParams = new LayoutParams(-1, dp(36));
            ratioParams.topMargin = dp(24);
            container.addView(ratioRow, ratioParams);
            errorText = newLabel(11, "");
            errorText.setTextColor(-29832);
            errorText.setGravity(Gravity.START);
            errorText.setTag("imageStudio.output.inputError");
            // Stays hidden until a commit or lock change fails; applySize hides it again.
            errorText.setVisibility(GONE);
            container.addView(errorText);
            container.setPadding(dp(14), dp(18), dp(14), dp(18));
        } else {
            container.setPadding(dp(14), dp(18), dp(14), dp(18));
            addSectionTitle("image_studio.output_file_format");
            addChoiceRow("output.format", new String[]{"jpeg", "png", "webp"}, new String[]{"JPG", "PNG", "WebP"});
            addSectionTitle("image_studio.output_color_gamut");
            addChoiceRow("output.colorSpace", new String[]{"sRGB", "DisplayP3"}, new String[]{"sRGB", "Display P3"});
            qualityLabel = newLabel(12, "质量");
            qualityLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            qualityRow = newRow();
            qualityRow.addView(qualityLabel, new LayoutParams(dp(56), dp(36)));
            qualitySeekBar = new SeekBar(getContext());
            // The bar spans 0–65, and applyState subtracts 35 from the percentage, so the bar
            // covers quality 35%–100%.
            qualitySeekBar.setMax(65);
            qualitySeekBar.setTag("imageStudio.output.quality");
            qualitySeekBar.setProgressTintList(ColorStateList.valueOf(-1));
            qualitySeekBar.setThumbTintList(ColorStateList.valueOf(-1));
            qualitySeekBar.setOnSeekBarChangeListener(new SeekBarListener(2, this));
            qualityRow.addView(qualitySeekBar, new LayoutParams(0, dp(36), 1));
            qualityValue = newLabel(12, "");
            qualityValue.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            qualityRow.addView(qualityValue, new LayoutParams(dp(42), dp(36)));
            LayoutParams qualityParams = new LayoutParams(-1, dp(36));
            qualityParams.topMargin = dp(12);
            container.addView(qualityRow, qualityParams);
            LinearLayout metadataRow = newRow();
            metadataRow.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            TextView metadataLabel = newLabel(12, "image_studio.keep_capture_metadata");
            metadataLabel.setPadding(0, 0, dp(16), 0);
            metadataLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            metadataRow.addView(metadataLabel, new LayoutParams(-2, dp(44)));
            metadataSwitch = new Switch(getContext());
            metadataSwitch.setContentDescription(StringResources.resolve(getContext(), "image_studio.keep_capture_metadata"));
            metadataSwitch.setTextColor(-1);
            metadataSwitch.setTag("imageStudio.output.preserveMetadata");
            metadataSwitch.setOnCheckedChangeListener(new CheckedChangeHandler(this, 2));
            metadataRow.addView(metadataSwitch, new LayoutParams(-2, dp(44)));
            LayoutParams metaParams = new LayoutParams(-1, dp(44));
            metaParams.topMargin = dp(12);
            container.addView(metadataRow, metaParams);
        }
        // Both sheets share this footer; its tag prefix is "imageStudio." plus sheetKey.
        ColorSheetView.addFooter(this, confirm, ConstantLookups.concatStrings("imageStudio.", sheetKey), new PendingUpdate(this, host, 0), new PendingUpdate(this, host, 1));
    }

    public final void applyState(StickerConfig state) {
        // A null state, or one whose secondary is not this sheet's key, leaves the views
        // untouched.
        if (state == null || !sheetKey.equals(state.secondary)) {
            return;
        }
        currentState = state;
        suppressListeners = true;
        EditText imageWidth = widthInput;
        Map pStr = state.strings;

        Map pNum = state.values;
        // widthInput exists only on the size sheet, so its presence selects which set of controls
        // to update.
        if (imageWidth != null) {
            // Numbers arrive as Double and are truncated with intValue, e.g. 1080.9 becomes 1080.
            outputWidth = ((Double) pNum.get("output.width")).intValue();
            int imageHeight = outputHeight = ((Double) pNum.get("output.height")).intValue();
            // Only the first state sets the ratio, e.g. 4000×3000 gives 1.333; later states leave
            // it to setAspectLocked.
            if (!ratioInitialized) {
                aspectRatio = outputWidth / (double) imageHeight;
                ratioInitialized = true;
            }
            // A focused input keeps the user's text, so an incoming state does not overwrite
            // typing in progress.
            if (!widthInput.hasFocus()) {
                widthInput.setText(String.valueOf(((Double) pNum.get("output.width")).intValue()));
            }
            if (!heightInput.hasFocus()) {
                heightInput.setText(String.valueOf(((Double) pNum.get("output.height")).intValue()));
            }
            PresetStrip presetStrip = presetBar;
            String presetValue = (String) pStr.get("output.preset");
            // A missing preset selects "original".
            presetStrip.selectedPreset = presetValue == null ? "original" : presetValue;
            presetStrip.refreshSelection();
            refreshLockButtons();
        } else {
            Iterator it = optionViews.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String key = (String) entry.getKey();
                // 46 is the '.' character, so "output.colorSpace.DisplayP3" splits into base
                // "output.colorSpace" and value "DisplayP3". The chip is selected when the state
                // string for the base equals that value.
                int dotIndex = key.lastIndexOf(46);
                String baseName = key.substring(0, dotIndex);
                String str = ((String) entry.getKey()).substring(dotIndex + 1);
                boolean selected = str.equals(pStr.get(baseName));
                PresetStrip.styleChip((TextView) entry.getValue(), selected);
                // Unsupported chips stay visible but are disabled and drawn at 35% alpha.
                boolean disabled = ((((String) entry.getKey()).endsWith(".webp") && !capabilities.webpSupported) || (((String) entry.getKey()).endsWith(".DisplayP3") && !capabilities.displayP3Supported));
                ((TextView) entry.getValue()).setEnabled(!disabled);
                ((TextView) entry.getValue()).setAlpha(!disabled ? 1.0f : 0.35f);
            }
            // Quality is a fraction: 0.92 becomes 92, so progress is 57 and the label reads "92%".
            qualitySeekBar.setProgress((int) Math.round(((Double) pNum.get("output.quality")).doubleValue() * 100.0d) - 35);
            qualityValue.setText(Math.round(((Double) pNum.get("output.quality")).doubleValue() * 100.0d) + "%");
            // Quality has no effect on the PNG row, so that row is hidden for PNG, and the
            // metadata switch is disabled for WebP.
            qualityRow.setVisibility("png".equals(pStr.get("output.format")) ? GONE : VISIBLE);
            metadataSwitch.setChecked((Boolean) state.toggles.get("output.preserveMetadata"));
            metadataSwitch.setEnabled(!"webp".equals(pStr.get("output.format")));
        }
        suppressListeners = false;
    }

    // 校验输入框中的尺寸并应用；超出范围时显示提示并返回 false
    public final boolean commitSizeInput(EditText input, String param) {
        // Returns true without doing anything while input is locked, during programmatic updates,
        // before any state arrives, or on the format sheet.
        if (!inputLocked && !suppressListeners && currentState != null && "outputSize".equals(sheetKey)) {
            boolean isWidth = "output.width".equals(param);
            String text = input.getText().toString();
            // Text equal to the applied value needs no parsing. parseDimensions returns null when the
            // value is out of range, and the applied size then stays unchanged.
            if (!text.equals(String.valueOf(isWidth ? outputWidth : outputHeight))) {
                int[] size = ImageOps.parseDimensions(text, isWidth, outputWidth, outputHeight, aspectRatio, aspectLocked);
                if (size == null) {
                    errorText.setVisibility(VISIBLE);
                    // The hint is for the edited side only, using the current ratio and lock.
                    errorText.setText(rangeHint(isWidth));
                    return false;
                }
                // A successful commit discards any pendingSize before applying the parsed pair.
                pendingSize = null;
                applySize(size, null);
            }
        }
        // True also means nothing needed committing.
        return true;
    }

    public final void setAspectLocked(boolean locked) {
        int width;
        int height;
        // Selecting the mode already in effect changes nothing, not even the ratio.
        if (aspectLocked == locked) {
            return;
        }
        aspectLocked = locked;
        String widthText = widthInput.getText().toString();
        String heightText = heightInput.getText().toString();
        // Each side comes from pendingSize if it is set, else from its input if that is 1–9
        // digits, else from the applied size; e.g. inputs "1920" and "" with an applied height of
        // 1080 give 1920×1080.
        if (pendingSize == null) {
            if (widthText.matches("[0-9]{1,9}")) {
                width = Integer.parseInt(widthText);
            } else {
                width = outputWidth;
            }
        } else {
            width = pendingSize[0];
        }
        if (pendingSize == null) {
            if (heightText.matches("[0-9]{1,9}")) {
                height = Integer.parseInt(heightText);
            } else {
                height = outputHeight;
            }
        } else {
            height = pendingSize[1];
        }
        // The ratio is recomputed from these sides on lock and on unlock, e.g. 1920/1080 ≈ 1.778.
        aspectRatio = width / (double) height;
        // When clampSize returns null, the error is shown and the applied size stays unchanged;
        // either way the hints and toggle are refreshed.
        int[] clamped = ImageOps.clampSize(width, height, locked);
        if (clamped == null) {
            showRangeError();
        } else {
            pendingSize = null;
            applySize(clamped, null);
        }
        refreshLockButtons();
    }

    public final int dp(int value) {
        // Converts dp to whole pixels with the display density, e.g. 24 at density 2.75 gives 66.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final void addSectionTitle(String text) {
        TextView label = newLabel(12, text);
        label.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        label.setTextColor(-6119003);
        LayoutParams params = new LayoutParams(-1, dp(36));
        container.addView(label, params);
    }

    /**
     * Each chip is tagged "imageStudio.param.value" and stored in optionViews under "param.value";
     * applyState later selects, enables and fades chips by those keys.
     */
    public final void addChoiceRow(String param, String[] values, String[] labels) {
        LinearLayout row = newRow();
        row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        for (int i = 0; i < values.length; i++) {
            String value = values[i];
            TextView optionView = newLabel(12, labels[i]);
            PresetStrip.styleChip(optionView, false);
            optionView.setMinWidth(dp(56));
            optionView.setSingleLine();
            if ("DisplayP3".equals(value)) {
                optionView.setPadding(dp(12), 0, dp(12), 0);
            }
            optionView.setClickable(true);
            optionView.setFocusable(true);
            optionView.setContentDescription(labels[i]);
            optionView.setTag("imageStudio." + param + "." + value);
            optionView.setOnClickListener(new ClickHandler2(this, param, value, 8));
            LayoutParams params = new LayoutParams(-2, dp(44));
            // Every chip but the last gets an 8 dp gap on its right.
            if (i + 1 < values.length) {
                params.rightMargin = dp(8);
            }
            row.addView(optionView, params);
            optionViews.put(param + "." + value, optionView);
        }
        LayoutParams rowParams = new LayoutParams(-1, dp(44));
        rowParams.topMargin = dp(8);
        container.addView(row, rowParams);
    }

    public final LinearLayout newRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER);
        return row;
    }

    /**
     * Each input gets a text watcher, a focus listener and an editor-action listener, each given
     * the input and its param, so one listener class serves both width and height.
     */
    public final EditText createSizeInput(String param) {
        EditText input = new EditText(getContext());
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setSingleLine();
        input.setTextColor(-1);
        input.setTextSize(16.0f);
        input.setGravity(Gravity.CENTER);
        input.setPadding(dp(4), 0, dp(4), 0);
        input.setTag("imageStudio." + param);
        input.setBackground(pillBackground(-14408922));
        input.addTextChangedListener(new OutputSizeWatcher(this, input, param));
        input.setOnFocusChangeListener(new EditFocusListener(this, input, param));
        input.setOnEditorActionListener(new EditorActionListener(this, input, param));
        return input;
    }

    /**
     * Returns the unit label to the right of the input, not the name label; refreshLockButtons
     * later writes the range hint into it.
     */
    public final TextView addSizeRow(EditText edit, String label) {
        LinearLayout row = newRow();
        TextView labelView = newLabel(12, label);
        labelView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        labelView.setSingleLine(true);
        row.addView(labelView, new LayoutParams(labelWidth(), dp(36)));
        row.addView(edit, new LayoutParams(dp(72), dp(36)));
        TextView unitView = newLabel(12, "");
        unitView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        unitView.setTextColor(-8027000);
        unitView.setSingleLine(true);
        // On releases below 27 the autosize goes through AutoSizeableTextView, with 8–12 sp in 1
        // sp steps (unit 2 is sp).
        if (Build.VERSION.SDK_INT >= 27) {
            I.j_2.d(unitView);
        } else if (unitView instanceof AutoSizeableTextView) {
            ((AutoSizeableTextView) unitView).setAutoSizeTextTypeUniformWithConfiguration(8, 12, 1, 2);
        }
        LayoutParams unitParams = new LayoutParams(0, dp(36), 1.0f);
        unitParams.leftMargin = dp(8);
        row.addView(unitView, unitParams);
        LayoutParams rowParams = new LayoutParams(-1, dp(36));
        // The width row sits 20 dp below the presets; the height row sits 24 dp below the width
        // row.
        rowParams.topMargin = dp(edit == widthInput ? 20 : 24);
        container.addView(row, rowParams);
        return unitView;
    }

    public final void applySize(int[] size, String preset) {
        // The check runs before the fields are overwritten; a new preset with an unchanged size
        // still counts as a change.
        boolean changed = outputWidth != size[0] || outputHeight != size[1] || (preset != null && !preset.equals(currentState.strings.get("output.preset")));
        int width = outputWidth = size[0];
        outputHeight = size[1];
        // Set around both setText calls so commitSizeInput ignores any commit these text changes
        // trigger.
        suppressListeners = true;
        widthInput.setText(String.valueOf(width));
        heightInput.setText(String.valueOf(outputHeight));
        suppressListeners = false;
        errorText.setText("");
        errorText.setVisibility(GONE);
        widthInput.setError(null);
        heightInput.setError(null);
        if (changed) {
            // Width, height and the optional preset are serialized to text and sent as one
            // "output.size" edit.
            I1.t_2 value = new I1.t_2();
            value.putNumber("width", outputWidth);
            value.putNumber("height", outputHeight);
            if (preset != null) {
                value.putString("preset", preset);
            }
            host.editor.notifyEdit("output.size", CompactValue.textOf(value.toString()), true);
        }
        // Runs even when nothing changed, so the hints match the current lock state.
        refreshLockButtons();
    }

    public final String rangeHint(boolean width) {
        // Null bounds show the unlock prompt instead of a range; otherwise bounds {16, 8000} show
        // the resolved range text plus "：16～8000px".
        int[] bounds = ImageOps.sizeBounds(aspectRatio, width, aspectLocked);
        if (bounds == null) {
            return StringResources.resolve(getContext(), "image_studio.unlock_ratio");
        }
        return StringResources.resolve(getContext(), "image_studio.range") + "：" + bounds[0] + "～" + bounds[1] + "px";
    }

    public final void showRangeError() {
        errorText.setVisibility(VISIBLE);
        errorText.setText(StringResources.resolve(getContext(), "比例超出范围，请解锁后修改"));
    }

    /**
     * Called after each size or lock change; the unit labels show the current ranges, and the
     * active lock or unlock button gets the other fill and text color.
     */
    public final void refreshLockButtons() {
        widthLabel.setText(rangeHint(true));
        heightLabel.setText(rangeHint(false));
        lockButton.setBackground(pillBackground(aspectLocked ? -1 : 0));
        unlockButton.setBackground(pillBackground(!aspectLocked ? -1 : 0));
        lockButton.setTextColor(aspectLocked ? -16777216 : -8027000);
        unlockButton.setTextColor(!aspectLocked ? -16777216 : -8027000);
    }

    /**
     * Measures the widest of the three resolved label strings at 12 sp and adds 8 dp, so the
     * labels in the size and ratio rows share one column width.
     */
    public final int labelWidth() {
        TextView measure = newLabel(12, "");
        float maxWidth = 0.0f;
        for (String text : new String[]{"宽度", "高度", "image_studio.aspect_ratio"}) {
            maxWidth = Math.max(maxWidth, measure.getPaint().measureText(StringResources.resolve(getContext(), text)));
        }
        return dp(8) + Math.round(maxWidth);
    }

    public final GradientDrawable pillBackground(int color) {
        GradientDrawable drawable = ShapeFactory.filled(color);
        drawable.setCornerRadius(dp(7));
        return drawable;
    }

    /**
     * Each text, whether a key such as "image_studio.range" or literal text, goes through
     * StringResources.resolve before display.
     */
    public final TextView newLabel(int sizeSp, String text) {
        TextView label = new TextView(getContext());
        label.setText(StringResources.resolve(getContext(), text));
        label.setTextSize(sizeSp);
        label.setTextColor(-1);
        label.setGravity(Gravity.CENTER);
        return label;
    }
}
