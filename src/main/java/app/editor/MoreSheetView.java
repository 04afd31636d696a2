/*
 * A sheet that shows a PanelConfig's controls as editable rows under a fixed header holding a drag
 * indicator, a title, cancel and done. bind clears and rebuilds the rows from the panel's expanded
 * sections. It picks a row kind for each control and wires each widget to a listener built with
 * this sheet and that control; the listeners do their work outside this class. showContent instead
 * replaces the header and rows with a color picker and a full-width done button. The dp,
 * createTextView, rippleBackground and roundedBackground helpers give every row the same sizes,
 * fonts and rounded field backgrounds.
 */
package app.editor;

import com.mm.camera.R;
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import app.camera.ClickAction;
import app.camera.ClickActionListener;
import app.ui.PanelConfig;
import Messages.ShapeFactory;
import app.camera.mapping.ButtonIdMapper;

public final class MoreSheetView extends FrameLayout {
    public static final int BACKGROUND_COLOR = Color.rgb(15, 15, 17);
    /**
     * Dim secondary text color, white at alpha 156. FIELD_COLOR is the faint white fill behind
     * rows and unselected chips.
     */
    public static final int TEXT_COLOR = Color.argb(156, 255, 255, 255);
    public static final int FIELD_COLOR = Color.argb(22, 255, 255, 255);

    public EditorActionHandler host;
    /**
     * While this is non-null, bind returns at once and leaves the current rows as they are.
     */
    public String selectedId;
    /** The panel last bound, so the sheet can be rebuilt when its runtime options change. */
    public PanelConfig panel;
    /**
     * Vertical root with the header on top and the scrolling options below. showContent removes
     * the header and appends its own done button here.
     */
    public final LinearLayout contentLayout;
    public final FrameLayout headerBar;
    public final TextView titleView;
    /**
     * Holds every row built by bind, or the color picker after showContent.
     */
    public final LinearLayout optionsLayout;

    /**
     * Builds the fixed chrome once. Later, only optionsLayout's children and the header's presence
     * change.
     */
    public MoreSheetView(Context context) {
        super(context);
        setTag("imageStudio.more.sheet");
        setBackgroundColor(BACKGROUND_COLOR);
        // Being clickable, the sheet consumes touches on its empty areas instead of passing them
        // to views behind it.
        setClickable(true);
        setFocusable(true);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        addView(contentLayout, new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        ));

        headerBar = new FrameLayout(context);
        headerBar.setBackgroundColor(BACKGROUND_COLOR);
        View drag = new View(context);
        drag.setTag("imageStudio.more.dragIndicator");
        // A 36 by 5dp pill with 3dp corners, centered at the top with a 6dp margin.
        drag.setBackground(roundedBackground(Color.argb(105, 255, 255, 255), 3f));
        LayoutParams dragParams = new LayoutParams(
                dp(36),
                dp(5),
                Gravity.TOP | Gravity.CENTER_HORIZONTAL
        );
        dragParams.topMargin = dp(6);
        headerBar.addView(drag, dragParams);

        titleView = createTextView(15f, Color.WHITE, "", true);
        titleView.setGravity(Gravity.CENTER);
        // The title, cancel and done share the bottom 44dp of the 76dp header, each sitting 4dp
        // above its bottom edge.
        LayoutParams titleParams = new LayoutParams(dp(180), dp(44), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        titleParams.bottomMargin = dp(4f);
        headerBar.addView(titleView, titleParams);

        TextView cancel = createTextView(13, TEXT_COLOR, context.getString(R.string.common_cancel), true);
        cancel.setTag("imageStudio.more.close");
        cancel.setContentDescription(context.getString(R.string.common_cancel));
        cancel.setGravity(Gravity.CENTER);
        cancel.setClickable(true);
        cancel.setFocusable(true);
        cancel.setBackground(rippleBackground(Color.TRANSPARENT, 22f));
        // Cancel passes 0 and done passes 1 to the shared ActionClickListener.
        cancel.setOnClickListener(new ActionClickListener(this, 0));
        LayoutParams cancelParams =
                new LayoutParams(dp(76), dp(44), Gravity.BOTTOM | Gravity.START);
        cancelParams.leftMargin = dp(4);
        cancelParams.bottomMargin = dp(4);
        headerBar.addView(cancel, cancelParams);

        TextView done = createTextView(13, Color.rgb(235, 87, 69), context.getString(R.string.common_done), true);
        done.setTag("imageStudio.more.done");
        done.setGravity(Gravity.CENTER);
        done.setClickable(true);
        done.setFocusable(true);
        done.setBackground(rippleBackground(Color.TRANSPARENT, 22f));
        done.setOnClickListener(new ActionClickListener(this, 1));
        LayoutParams doneParams =
                new LayoutParams(dp(76), dp(44), Gravity.BOTTOM | Gravity.END);
        doneParams.rightMargin = dp(4);
        doneParams.bottomMargin = dp(4);
        headerBar.addView(done, doneParams);

        // The header is fixed at 76dp. The scroll view below gets height 0 with weight 1, so it
        // fills all the remaining height.
        contentLayout.addView(headerBar, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                dp(76)
        ));

        ScrollView scrollView = new ScrollView(context);
        // fillViewport stretches optionsLayout to at least the visible height, and overscroll
        // effects are turned off.
        scrollView.setFillViewport(true);
        scrollView.setOverScrollMode(OVER_SCROLL_NEVER);
        optionsLayout = new LinearLayout(context);
        optionsLayout.setOrientation(LinearLayout.VERTICAL);
        // The 28dp bottom padding leaves room under the last row.
        optionsLayout.setPadding(dp(16), dp(2), dp(16), dp(28));
        scrollView.addView(optionsLayout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ));
        contentLayout.addView(scrollView, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                0,
                1
        ));
    }

    /**
     * Rebuilds all rows for panel. While selectedId is set it changes nothing. Otherwise it stores
     * panel, sets the title from the panel's status string resource, and clears the old rows
     * before adding new ones. optionLists maps a control name to runtime options that replace that
     * control's static options.
     */
    public void bind(PanelConfig panel, LinkedHashMap<String, List<ToolOption>> optionLists) {
        if (selectedId != null) return;
        this.panel = panel;
        titleView.setText(panel.status);
        setContentDescription(getContext().getString(panel.status));
        optionsLayout.removeAllViews();

        for (ControlSection section : panel.sections) {
            // A collapsed section adds neither its title nor its rows.
            if (!section.expanded) continue;

            TextView sectionTitle = createTextView(
                    10f,
                    TEXT_COLOR,
                    getContext().getString(section.titleRes),
                    true
            );
            sectionTitle.setGravity(Gravity.CENTER_VERTICAL);
            optionsLayout.addView(sectionTitle, new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    dp(34f)
            ));

            for (MoreControl control : section.controls) {
                // Only controls whose readOnly flag is true get a row; all others are skipped.
                if (!control.readOnly) continue;
                // Control kinds by ordinal: 0 and 1 option rows, 2 slider, 3 switch, 4 color, 5 label.
                View row = switch (ButtonIdMapper.ordinal(control.controlType)) {
                    case 0, 1 -> {
                        HorizontalScrollView scroll = new HorizontalScrollView(getContext());
                        scroll.setHorizontalScrollBarEnabled(false);
                        scroll.setOverScrollMode(HorizontalScrollView.OVER_SCROLL_NEVER);
                        LinearLayout options = new LinearLayout(getContext());
                        options.setOrientation(LinearLayout.HORIZONTAL);
                        options.setGravity(Gravity.CENTER_VERTICAL);
                        boolean templateIdentifier =
                                "layout.templateIdentifier".equals(control.name);
                        boolean panelLayout = templateIdentifier
                                || "workspace.selectedLayerID".equals(control.name)
                                || control.controlType == 1;
                        // Row heights are 92dp for layout.templateIdentifier, 64dp for
                        // workspace.selectedLayerID or controlType 1, and 48dp otherwise.
                        // addOption computes the same heights on its own, so the two places must
                        // stay in step.
                        int itemHeight = templateIdentifier ? 92 : panelLayout ? 64 : 48;
                        // Runtime options are used only when the control has an optionsSource and
                        // optionLists has an entry under its name. Otherwise the static MoreOption
                        // list is used, even for a control that has an optionsSource.
                        List<ToolOption> tools = control.optionsSource == null
                                ? null
                                : optionLists.get(control.name);
                        if (tools != null) {
                            for (ToolOption item : tools) {
                                // A runtime option counts as selected when its identifier equals
                                // the control's label. Runtime options always pass false for the
                                // system picker.
                                boolean selected = item.identifier.equals(control.label);
                                addOption(
                                        options, control, item.identifier, item.label,
                                        item.selectable, selected, false
                                );
                            }
                        } else {
                            for (MoreOption item : (List<MoreOption>) control.options) {
                                // Unavailable static options are left out entirely, not shown as
                                // disabled.
                                if (!item.available) continue;
                                addOption(options, control, item.value,
                                        getContext().getString(item.title),
                                        item.checked, item.dismissOnSelect, item.systemPicker);
                            }
                        }
                        scroll.addView(options, new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                dp(itemHeight)
                        ));
                        scroll.setMinimumHeight(dp(itemHeight));
                        yield scroll;
                    }
                    case 4 -> {
                        LinearLayout color = new LinearLayout(getContext());
                        color.setGravity(Gravity.CENTER_VERTICAL);
                        color.setPadding(dp(12), 0, dp(8), 0);
                        color.setBackground(roundedBackground(FIELD_COLOR, 6f));
                        TextView label = createTextView(
                                10.5f,
                                Color.WHITE,
                                getContext().getString(control.title),
                                true
                        );
                        View swatch = new View(getContext());
                        swatch.setTag("imageStudio.more." + control.name);
                        swatch.setContentDescription(getContext().getString(control.title));
                        // The swatch is filled with control.colorValue and gets a 1dp translucent
                        // white border, so its edge shows even when the color matches the sheet.
                        int current = control.colorValue;
                        int stroke = Color.argb(80, 255, 255, 255);
                        GradientDrawable shape = roundedBackground(current, 6f);
                        shape.setStroke(dp(1f), stroke);
                        swatch.setBackground(shape);
                        swatch.setForeground(rippleBackground(Color.TRANSPARENT, 6f));
                        swatch.setClickable(true);
                        swatch.setFocusable(true);
                        // Color, switch and slider rows are enabled only when control.required is
                        // true; option chips add a per-option check on top of this.
                        swatch.setEnabled(control.required);
                        swatch.setOnClickListener(new ClickActionListener(19, this, control));
                        color.addView(label, new LinearLayout.LayoutParams(
                                0,
                                dp(48f),
                                1f
                        ));
                        color.addView(swatch, new LinearLayout.LayoutParams(
                                dp(48f),
                                dp(48f)
                        ));
                        color.setMinimumHeight(dp(48));
                        yield color;
                    }
                    case 3 -> {
                        Switch toggle = new Switch(getContext());
                        toggle.setTag("imageStudio.more." + control.name);
                        toggle.setText(control.title);
                        toggle.setTextColor(Color.WHITE);
                        toggle.setTextSize(10.5f);
                        toggle.setGravity(Gravity.CENTER_VERTICAL);
                        toggle.setPadding(dp(12), 0, dp(12), 0);
                        toggle.setBackground(roundedBackground(FIELD_COLOR, 6f));
                        // Boolean.TRUE.equals treats a null toggleValue as unchecked.
                        toggle.setChecked(Boolean.TRUE.equals(control.toggleValue));
                        toggle.setEnabled(control.required);
                        toggle.setOnCheckedChangeListener(
                                new CheckedListener(this, control, 0)
                        );
                        toggle.setMinimumHeight(dp(48));
                        yield toggle;
                    }
                    case 2 -> {
                        LinearLayout container = new LinearLayout(getContext());
                        container.setOrientation(LinearLayout.VERTICAL);
                        container.setPadding(dp(10), dp(5), dp(10), dp(3));
                        container.setBackground(roundedBackground(FIELD_COLOR, 6f));
                        LinearLayout labels = new LinearLayout(getContext());
                        TextView title = createTextView(
                                10.5f,
                                Color.WHITE,
                                getContext().getString(control.title),
                                true
                        );
                        TextView value = createTextView(
                                10.5f,
                                TEXT_COLOR,
                                formatNumber(control.defaultValue),
                                false
                        );
                        value.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
                        labels.addView(title, new LinearLayout.LayoutParams(
                                0,
                                dp(24f),
                                1f
                        ));
                        labels.addView(value, new LinearLayout.LayoutParams(
                                dp(70f),
                                dp(24f)
                        ));
                        SeekBar seekBar = new SeekBar(getContext());
                        seekBar.setTag("imageStudio.more." + control.name);
                        // The bar runs from 0 to 1000. A default at minValue maps to 0, one at
                        // maxValue maps to 1000, and values in between map to their share of that
                        // range.
                        seekBar.setMax(1000);
                        seekBar.setProgress((int) Math.round(
                                (control.defaultValue - control.minValue)
                                        / (control.maxValue - control.minValue)
                                        * 1000
                        ));
                        seekBar.setEnabled(control.required);
                        seekBar.setProgressTintList(ColorStateList.valueOf(Color.WHITE));
                        seekBar.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
                        // The listener receives the value TextView as well as the control.
                        seekBar.setOnSeekBarChangeListener(new SliderListener3(
                                this,
                                control,
                                value,
                                1
                        ));
                        container.addView(labels, new LinearLayout.LayoutParams(
                                LayoutParams.MATCH_PARENT,
                                dp(24f)
                        ));
                        container.addView(seekBar, new LinearLayout.LayoutParams(
                                LayoutParams.MATCH_PARENT,
                                dp(44f)
                        ));
                        container.setMinimumHeight(dp(76));
                        yield container;
                    }
                    case 5 -> {
                        TextView label = createTextView(
                                11f,
                                TEXT_COLOR,
                                getContext().getString(control.title),
                                false
                        );
                        label.setGravity(Gravity.CENTER_VERTICAL);
                        label.setPadding(dp(12), 0, dp(12), 0);
                        label.setBackground(roundedBackground(FIELD_COLOR, 6f));
                        label.setMinimumHeight(dp(48));
                        yield label;
                    }
                    // Unknown kinds yield null and are skipped below, so they add nothing to the
                    // sheet.
                    default -> null;
                };
                if (row == null) continue;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT
                );
                // Every row spans the full width with a 10dp gap beneath it.
                params.bottomMargin = dp(10f);
                optionsLayout.addView(row, params);
            }
        }
    }

    /**
     * Adds one option to a horizontal options row. Template, layer and controlType 1 controls get
     * a PanelTile; all others get a text chip. The width is the larger of a per-kind minimum and
     * the measured text plus padding. The option is enabled only when the control is required and
     * the option is selectable.
     */
    public void addOption(
            LinearLayout parent,
            MoreControl control,
            String value,
            String label,
            boolean selectable,
            boolean selected,
            boolean systemPicker
    ) {
        boolean templateIdentifier = "layout.templateIdentifier".equals(control.name);
        boolean panelLayout = templateIdentifier
                || "workspace.selectedLayerID".equals(control.name)
                || control.controlType == 1;
        View option;
        if (panelLayout) {
            option = new PanelTile(this, getContext(), control.name, value, label, selected);
        } else {
            TextView text = createTextView(
                    10.5f,
                    selected ? Color.BLACK : TEXT_COLOR,
                    label,
                    selected
            );
            option = text;
        }
        option.setTag("imageStudio.more." + control.name + "." + value);
        option.setSelected(selected);
        option.setContentDescription(label);
        if (option instanceof TextView) {
            ((TextView) option).setGravity(Gravity.CENTER);
        }
        // Minimum widths are 74dp for templates, 72dp for panel tiles and 58dp for text chips.
        int minimumWidth = dp(templateIdentifier ? 74 : panelLayout ? 72 : 58);
        int measuredWidth;
        // Text chips add 24dp to the measured label. For example, at density 2 a label measuring
        // 40px gives max(116, 88) = 116px, and one measuring 150px gives max(116, 198) = 198px.
        if (option instanceof TextView text) {
            measuredWidth = Math.max(
                    minimumWidth,
                    (int) Math.ceil(text.getPaint().measureText(label)) + dp(24)
            );
        } else {
            // Tiles measure their panelId with the tile's label paint, not the label passed in,
            // and add 16dp from the tile's own theme.
            PanelTile tile = (PanelTile) option;
            measuredWidth = Math.max(
                    minimumWidth,
                    (int) Math.ceil(tile.label.getPaint().measureText(tile.panelId))
                            + tile.theme.dp(16)
            );
        }
        option.setMinimumWidth(measuredWidth);
        option.setMinimumHeight(dp(48));
        // Tiles supply their own look, so only text chips get padding and a ripple background.
        if (!panelLayout) {
            int horizontal = dp(12f);
            option.setPadding(horizontal, 0, horizontal, 0);
            option.setBackground(rippleBackground(selected ? Color.WHITE : FIELD_COLOR, 6f));
        }

        boolean usable = control.required && selectable;
        option.setEnabled(usable);
        // Disabled options stay in the row, faded to 35% opacity, and still receive a click
        // listener.
        option.setAlpha(usable ? 1f : .35f);
        option.setClickable(true);
        option.setFocusable(true);
        option.setOnClickListener(
                new ItemClickListener(this, control, value, systemPicker)
        );

        // The height matches the row height chosen in bind for the same control.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                measuredWidth,
                dp(templateIdentifier ? 92 : panelLayout ? 64 : 48)
        );
        params.rightMargin = dp(7f);
        parent.addView(option, params);
    }

    /**
     * Switches the sheet to a color picker. It removes the header, clears the rows and their
     * padding, adds the picker as the only row, and appends a 44dp full-width done button that
     * runs onDone below the scroll area. Nothing in this class later re-adds the header, restores
     * the padding or removes that button.
     */
    public void showContent(ColorPickerView picker, Runnable onDone) {
        contentLayout.removeView(headerBar);
        optionsLayout.removeAllViews();
        optionsLayout.setPadding(0, 0, 0, 0);
        optionsLayout.addView(picker, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        ));

        TextView done = createTextView(16, Color.WHITE, getContext().getString(R.string.common_done), false);
        done.setTag("imageStudio.more.done");
        done.setGravity(Gravity.CENTER);
        done.setBackground(rippleBackground(Color.rgb(36, 36, 36), 0f));
        done.setOnClickListener(new ClickAction(onDone, 10));
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(44));
        params.leftMargin = dp(20);
        params.rightMargin = dp(20);
        params.bottomMargin = dp(34);
        contentLayout.addView(done, params);
    }

    /**
     * Rounds to whole pixels. For example, 4.5dp at density 3 gives 13.5, which rounds to 14.
     */
    public int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Uses fewer decimals for larger magnitudes, judged on the absolute value: 12.34 gives "12",
     * 3.14159 gives "3.1", and -0.25 gives "-0.250". Locale.US keeps a dot as the decimal
     * separator.
     */
    public static String formatNumber(double value) {
        return Math.abs(value) >= 10
                ? String.format(Locale.US, "%.0f", value)
                : Math.abs(value) >= 1
                ? String.format(Locale.US, "%.1f", value)
                : String.format(Locale.US, "%.3f", value);
    }

    /**
     * Returns single-line text sized in sp, since setTextSize(float) uses scaled pixels. semiBold
     * selects the bold sans-serif face.
     */
    public TextView createTextView(
            float size,
            int color,
            String text,
            boolean semiBold
    ) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(size);
        view.setTypeface(Typeface.create(
                "sans-serif",
                semiBold ? Typeface.BOLD : Typeface.NORMAL
        ));
        view.setLetterSpacing(0f);
        view.setMaxLines(1);
        return view;
    }

    /**
     * The white rounded mask keeps the translucent white ripple within the same corner radius as
     * the content shape.
     */
    public RippleDrawable rippleBackground(int color, float radius) {
        return new RippleDrawable(
                ColorStateList.valueOf(Color.argb(42, 255, 255, 255)),
                roundedBackground(color, radius),
                roundedBackground(Color.WHITE, radius)
        );
    }

    /**
     * The radius is given in dp and rounded by dp(). A GradientDrawable is returned so callers can
     * add a stroke.
     */
    public GradientDrawable roundedBackground(int color, float radius) {
        GradientDrawable shape = ShapeFactory.solid(color);
        shape.setCornerRadius(dp(radius));
        return shape;
    }
}
