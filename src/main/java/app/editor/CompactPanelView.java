package app.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import app.state.UiState;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.strings.StringResources;

/**
 * The Image Studio's compact control panel (the collage editor's bottom bar and the enhance dialog's
 * controls). Its rows hand every edit on to listener. activeSliderKey names the control being
 * dragged, so that incoming state leaves that control alone; activeHandle is the output handle being
 * dragged.
 */
public final class CompactPanelView extends FrameLayout {
    /** Text colour of an unselected chip on a light background. */
    public static final int UNSELECTED_COLOR = Color.argb(200, 255, 255, 255);
    public static final int selectedBackgroundColor = 0x33FFFFFF;
    public static final int defaultBackgroundColor = 0x0EFFFFFF;
    /** The colour popup's swatches: white, greys, black, then the hues around the wheel. */
    public static final int[] presetColors = {
            0xFFFFFFFF, 0xFFBDBDBD, 0xFF616161, 0xFF000000,
            0xFFE53935, 0xFFFB8C00, 0xFFFDD835, 0xFF43A047,
            0xFF00ACC1, 0xFF1E88E5, 0xFF5E35B1, 0xFFD81B60};

    public EditListener listener;
    /** The key of the control the user is dragging, or null. */
    public String activeSliderKey;
    /** The output handle being dragged, or null. */
    public Object activeHandle;
    /** Set while the collage editor's colour sampler replaces the eyedropper button. */
    public boolean eyedropperEnabled;
    /** The rows of the panel, top to bottom. */
    public final LinearLayout root;
    /** The panel on show (a PanelDefinitions id) and the state it was last given. */
    public String panelId;
    public UiState state = new UiState();
    /** Push each new state into the rows that showPanel built. */
    public final ArrayList<ResultCallback2> binders = new ArrayList<>();
    /** Horizontal offset that the next refresh restores. */
    public int pendingScroll;
    /** Advanced rows (row 1) show only while the panel is expanded. */
    public boolean expanded;
    /** Per-tool choice state (the brush colour of brushMask, for one). */
    public final LinkedHashMap<String, ChoiceState> choices = new LinkedHashMap<>();

    public CompactPanelView(Context context) {
        super(context);
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(8);
        root.setPadding(padding, padding, padding, padding);
        addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public final int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final int dpToPx(float value) {
        return dp(value);
    }

    /**
     * The value shown beside a slider: whole numbers for ranges wider than 10, two decimals below
     * 10 and one decimal above, e.g. 0.5 shows as "0.50" and 24 on a 0..100 range as "24".
     */
    public static String formatValue(CompactParameter parameter, double value) {
        if (parameter.maximum - parameter.minimum > 10.0) {
            return String.format(Locale.ROOT, "%.0f", value);
        }
        return String.format(Locale.ROOT, Math.abs(value) < 10.0 ? "%.2f" : "%.1f", value);
    }

    /** The label of a control or option: its "image_studio.parameter.<id>" text, else the id's last part. */
    public final String labelFor(String identifier) {
        String key = "image_studio.parameter." + identifier;
        String text = StringResources.getString(getContext(), key);
        if (!key.equals(text)) {
            return text;
        }
        return identifier.substring(identifier.lastIndexOf('.') + 1);
    }

    /** An option's label: its own label when it has one, else the one looked up for its id. */
    public final String labelFor(String identifier, String label) {
        return label != null && !label.isEmpty() ? StringResources.getString(getContext(), label) : labelFor(identifier);
    }

    public static GradientDrawable createBackground(CompactPanelView panel, int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(panel.dp(radiusDp));
        return drawable;
    }

    public final GradientDrawable roundedBackground(int color, int radiusDp) {
        return createBackground(this, color, radiusDp);
    }

    /**
     * A colour swatch: the colour in a rounded square (transparent for -1, no colour stored), with
     * a white ring when selected and a faint one otherwise.
     */
    public final GradientDrawable makeSwatch(int color, boolean selected) {
        GradientDrawable swatch = createBackground(this, color == -1 ? Color.TRANSPARENT : color, 12);
        swatch.setStroke(dp(selected ? 2 : 1), selected ? Color.WHITE : UNSELECTED_COLOR);
        return swatch;
    }

    /** A tool button: the icon above its label, in a vertical strip on the unselected background. */
    public static LinearLayout labeledButton(Context context, ImageView icon, String label) {
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout button = new LinearLayout(context);
        button.setOrientation(LinearLayout.VERTICAL);
        button.setGravity(Gravity.CENTER);
        int padding = Math.round(6 * density);
        button.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(defaultBackgroundColor);
        background.setCornerRadius(7 * density);
        button.setBackground(background);
        int iconSize = Math.round(22 * density);
        button.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
        TextView text = new TextView(context);
        text.setText(StringResources.get(context, label));
        text.setTextColor(Color.WHITE);
        text.setTextSize(11f);
        text.setGravity(Gravity.CENTER);
        text.setSingleLine(true);
        button.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    /**
     * Draws an option's glyph of size px centred at (x, y): the text alignments as lines aligned
     * left, centre or right (justified fills them); any other option as an outlined rounded square
     * holding the option name's first letter.
     */
    public static void drawLabel(CompactPanelView panel, Canvas canvas, String styleKey, String actionName, int color,
            float x, float y, float size, Paint paint) {
        paint.setColor(color);
        paint.setAntiAlias(true);
        float half = size * 0.5f;
        if ("textStyle.alignment".equals(styleKey)) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, size / 10f));
            paint.setStrokeCap(Paint.Cap.ROUND);
            float[] widths = {1f, 0.6f, 0.85f, 0.5f};
            for (int i = 0; i < widths.length; i++) {
                float lineY = y - half + size * (i + 0.5f) / widths.length;
                float width = "justified".equals(actionName) ? size : size * widths[i];
                float left;
                if ("right".equals(actionName)) {
                    left = x + half - width;
                } else if ("center".equals(actionName)) {
                    left = x - width * 0.5f;
                } else {
                    left = x - half;
                }
                canvas.drawLine(left, lineY, left + width, lineY, paint);
            }
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, size / 12f));
        canvas.drawRoundRect(new RectF(x - half, y - half, x + half, y + half), size * 0.2f, size * 0.2f, paint);
        if (actionName != null && !actionName.isEmpty()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(size * 0.6f);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            String letter = actionName.substring(actionName.lastIndexOf('.') + 1, actionName.lastIndexOf('.') + 2)
                    .toUpperCase(Locale.ROOT);
            canvas.drawText(letter, x, y - (metrics.ascent + metrics.descent) * 0.5f, paint);
        }
    }

    /** Hands the text field's content to the listener as the value of the control identifier. */
    public final void commitText(EditText field, String identifier) {
        if (listener != null) {
            listener.onStringChanged(identifier, field.getText().toString());
        }
    }

    /** Takes the eyedropper button out of the panel while the colour sampler is shown. */
    public final void detachEyedropper(ImageView button) {
        ViewGroup parent = (ViewGroup) button.getParent();
        if (parent != null) {
            parent.removeView(button);
        }
    }

    /** Builds the rows of panelId when it is not already on show, then hands them state. */
    public final void showPanel(String panelId, UiState state) {
        if (!panelId.equals(this.panelId)) {
            this.panelId = panelId;
            root.removeAllViews();
            binders.clear();
            CompactPanel panel = PanelDefinitions.getCompactPanel(panelId);
            if (panel != null) {
                for (Object item : panel.parameters) {
                    addRow((CompactParameter) item);
                }
            }
        }
        setValues(root, state);
    }

    /** Shows the panel of this key with the current state. */
    public final void setSelectedKey(String key) {
        if (key != null) {
            showPanel(key, state);
        }
    }

    public final void setValues(LinearLayout root, UiState state) {
        this.state = state == null ? new UiState() : state;
        for (ResultCallback2 binder : new ArrayList<>(binders)) {
            binder.onResult(this.state);
        }
    }

    /** The collage editor's settings map, sorted into a UiState by value type. */
    public final void setValues(LinearLayout root, Map<String, Object> values) {
        UiState next = new UiState();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Number && !(value instanceof Integer)) {
                next.doubleValues.put(entry.getKey(), ((Number) value).doubleValue());
            } else if (value instanceof Integer) {
                next.intValues.put(entry.getKey(), (Integer) value);
            } else if (value instanceof Boolean) {
                next.booleanValues.put(entry.getKey(), (Boolean) value);
            } else if (value instanceof List) {
                next.optionLists.put(entry.getKey(), (List) value);
            } else if (value != null) {
                next.stringValues.put(entry.getKey(), value.toString());
            }
        }
        setValues(root, next);
    }

    /** Hands the current state to the rows again and restores pendingScroll. */
    public final void refresh() {
        setValues(root, state);
        if (pendingScroll > 0) {
            scrollTo(pendingScroll, 0);
            pendingScroll = 0;
        }
    }

    public final void setExpanded(boolean expanded) {
        this.expanded = expanded;
        setValues(root, state);
    }

    public final void setToolEnabled(String key, boolean enabled) {
        View row = root.findViewWithTag(key);
        if (row != null) {
            row.setEnabled(enabled);
            row.setAlpha(enabled ? 1.0F : 0.4F);
        }
    }

    public final ChoiceState getChoice(String key) {
        return choices.computeIfAbsent(key, k -> new ChoiceState());
    }

    public final void onToggled(String key, boolean enabled) {
        if (listener != null) {
            listener.onToggle(key, enabled);
        }
    }

    /**
     * The options a choice row shows: a selection (type 2) takes them from the state's option
     * lists, the others from the parameter itself.
     */
    public static List optionsFor(CompactParameter parameter, UiState state) {
        if (parameter.type == 2) {
            List options = state.optionLists.get(parameter.identifier);
            return options == null ? new ArrayList() : options;
        }
        ArrayList<LabeledOption> options = new ArrayList<>();
        for (Object option : parameter.options) {
            options.add(new LabeledOption((String) option, null));
        }
        return options;
    }

    /** One row per parameter, tagged with its identifier; its binder shows or hides it. */
    public final void addRow(CompactParameter parameter) {
        String id = parameter.identifier;
        LinearLayout row = new LinearLayout(getContext());
        row.setTag(id);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(4), 0, dp(4));
        root.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        binders.add(result -> row.setVisibility(result.isVisible(id) && (parameter.row == 0 || expanded)
                ? View.VISIBLE : View.GONE));
        switch (parameter.type) {
            case 3: {
                TextView label = new TextView(getContext());
                label.setText(labelFor(id));
                label.setTextColor(Color.WHITE);
                row.addView(label, new LinearLayout.LayoutParams(dp(88), ViewGroup.LayoutParams.WRAP_CONTENT));
                SeekBar slider = new SeekBar(getContext());
                slider.setMax(1000);
                row.addView(slider, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
                TextView valueLabel = new TextView(getContext());
                valueLabel.setTextColor(Color.WHITE);
                row.addView(valueLabel, new LinearLayout.LayoutParams(dp(48), ViewGroup.LayoutParams.WRAP_CONTENT));
                binders.add(new SeekBarBinder(this, parameter, slider, valueLabel));
                slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    double valueAt(int progress) {
                        return parameter.minimum + (parameter.maximum - parameter.minimum) * progress / 1000.0;
                    }

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && listener != null) {
                            valueLabel.setText(formatValue(parameter, valueAt(progress)));
                            listener.onValueChanged(id, valueAt(progress), false);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                        activeSliderKey = id;
                        requestDisallowInterceptTouchEvent(true);
                        if (listener != null) listener.onRemove(id);
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                        activeSliderKey = null;
                        requestDisallowInterceptTouchEvent(false);
                        if (listener != null) {
                            listener.onValueChanged(id, valueAt(bar.getProgress()), true);
                            listener.onSelect(id);
                        }
                    }
                });
                break;
            }
            case 4: {
                Switch toggle = new Switch(getContext());
                toggle.setText(labelFor(id));
                toggle.setTextColor(Color.WHITE);
                row.addView(toggle);
                binders.add(result -> toggle.setChecked(Boolean.TRUE.equals(result.booleanValues.get(id))));
                toggle.setOnClickListener(v -> onToggled(id, toggle.isChecked()));
                break;
            }
            case 6: {
                for (int color : presetColors) {
                    View swatch = new View(getContext());
                    swatch.setBackground(roundedBackground(color, 12));
                    swatch.setOnClickListener(v -> {
                        if (listener != null) listener.onIndexChanged(color, id);
                    });
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(24), dp(24));
                    params.setMargins(dp(3), 0, dp(3), 0);
                    row.addView(swatch, params);
                }
                break;
            }
            case 7: {
                EditText field = new EditText(getContext());
                field.setSingleLine(true);
                field.setTextColor(Color.WHITE);
                row.addView(field, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
                binders.add(result -> {
                    String text = result.stringValues.get(id);
                    if (!field.hasFocus() && text != null && !text.equals(field.getText().toString())) field.setText(text);
                });
                field.setOnEditorActionListener((v, actionId, event) -> {
                    commitText(field, id);
                    return false;
                });
                break;
            }
            case 8: {
                TextView notice = new TextView(getContext());
                notice.setText(labelFor(id));
                notice.setTextColor(UNSELECTED_COLOR);
                row.addView(notice);
                break;
            }
            default: {
                // Choices (1), selections (2) and actions (5): one chip per option.
                binders.add(result -> {
                    row.removeAllViews();
                    String selected = result.stringValues.get(id);
                    for (Object item : optionsFor(parameter, result)) {
                        LabeledOption option = (LabeledOption) item;
                        TextView chip = new TextView(getContext());
                        chip.setText(labelFor(option.id, option.label));
                        chip.setTextColor(Color.WHITE);
                        chip.setPadding(dp(10), dp(6), dp(10), dp(6));
                        chip.setBackground(roundedBackground(option.id.equals(selected)
                                ? selectedBackgroundColor : defaultBackgroundColor, 14));
                        chip.setOnClickListener(v -> {
                            if (listener == null) return;
                            if (parameter.type == 5) {
                                listener.onOptionChosen(id, option.id);
                            } else {
                                listener.onSetting(id, option.id);
                            }
                        });
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.setMargins(dp(3), 0, dp(3), 0);
                        row.addView(chip, params);
                    }
                });
                break;
            }
        }
    }
}
