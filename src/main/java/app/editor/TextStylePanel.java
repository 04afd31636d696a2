/*
 * Builds the text-style editing panel as a rounded dark frame holding a tab strip, a scrolling
 * content column and a fixed footer. bindState reads the Layer carried by a DisplayCutoutPatch and
 * rebuilds the content column for the current category, using a color row, sliders, toggles or
 * alignment icons. Control changes reach the CollageEditorView through applyChange, which gets to
 * it via the listener. The per-category maps customColors and customSelection and the cached
 * paletteViews survive rebuilds; onColorChanged updates them, dispatches the color and then
 * rebinds so the new choice shows.
 */
package app.editor;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.input.ActionRouter;
import app.camera.ClickAction;
import app.camera.ClickAction2;
import app.camera.ClickActionListener;
import app.camera.ClickHandler2;
import app.camera.OptionClickListener;
import app.camera.PreviewView;
import app.camera.state.CaptureProfile;
import app.compat.ui.DisplayCutoutPatch;
import agent.ShapeFactory;
import app.strings.StringResources;
import app.sheet.PageSwitchRunnable;

import com.mm.camera.editor.CollageEditorView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/*
 * Panel for editing the style of a text layer. A tab strip selects the
 * category (color, stroke, shadow, background, weight, alignment, curve,
 * size) and the scrollable content area is rebuilt per category in bindState().
 */
public final class TextStylePanel extends FrameLayout
{
    /**
     * Fill of the panel background, which the constructor draws with 24dp rounded corners.
     */
    public static final int PANEL_COLOR = Color.rgb(15, 14, 17);
    /**
     * Used for the empty-state message and for the reset icon when the category already has a
     * color; tab labels replace it with their own state list.
     */
    public static final int DEFAULT_TEXT_COLOR = Color.argb(154, 255, 255, 255);
    /**
     * Eight titles, one tab each, in order. Each is passed through StringResources.resolve before
     * display, and each tab's tag ends with its index.
     */
    public static final String[] TAB_TITLES = {"\u5b57\u8272", "\u63cf\u8fb9", "\u9634\u5f71", "\u80cc\u666f", "\u7c97\u659c\u4f53", "\u6392\u5217", "\u5f2f\u66f2", "\u5927\u5c0f"};
    /**
     * Prefix added to style keys sent to the editor; onColorChanged and updateSamplerSelection
     * compare against the prefixed forms, such as "textStyle.strokeColor".
     */
    private static final String STYLE_PREFIX = "textStyle.";

    public final F1.j_2 tabs;
    public final LinearLayout contentLayout;
    public final ScrollView scrollView;

    /**
     * Keyed by color category 0 to 3, this holds the custom color last picked outside the palette.
     * It is stored fully opaque and handed to the palette on each rebind.
     */
    public Map<Integer, Integer> customColors = new HashMap<>();
    /**
     * Keyed by color category 0 to 3, this is true when the custom swatch, not a palette color, is
     * the current choice; a missing entry counts as false.
     */
    public Map<Integer, Boolean> customSelection = new HashMap<>();
    /**
     * One swatch bar per color category, created on first bind and reused afterwards, so indices
     * must stay within 0 to 3.
     */
    public final ColorSwatchBar[] paletteViews = new ColorSwatchBar[4];
    /**
     * The last state that was bound; onColorChanged reads its payload and rebinds with it.
     */
    public DisplayCutoutPatch state;
    /**
     * Chooses what bindState builds: 0 to 3 are the color categories (text, stroke, shadow,
     * background), 4 gives toggles, 5 alignment, 6 curve, and higher values give size.
     */
    public int category;
    /**
     * Full prefixed key of the color the sampler is active for; null means none.
     */
    public String activeSamplerKey;
    /**
     * While this is non-null, bindState ignores new states and leaves both the content and the
     * stored state unchanged.
     */
    public String disabledReason;
    public TextStyleCallback listener;
    public FrameLayout samplerButton;
    public FrameLayout samplerBackground;
    public ImageView samplerIcon;

    /**
     * Children are placed in the FrameLayout by margins. The tab strip sits 12dp down and is 50dp
     * tall, so it ends at 62dp and the scroll area's 62dp top margin starts just below it. The
     * scroll area's 65dp bottom margin leaves room for the 65dp footer pinned to the bottom.
     */
    public TextStylePanel(Context context)
    {
        super(context);
        this.setTag("imageStudio.text.morePanel");

        GradientDrawable panelBackground = new GradientDrawable();
        panelBackground.setColor(PANEL_COLOR);
        panelBackground.setCornerRadius(this.toPx(24));
        this.setBackground(panelBackground);
        // Clickable, so touches on blank parts of the panel are consumed here instead of reaching
        // views beneath it.
        this.setClickable(true);
        this.setFocusable(true);

        this.tabs = new F1.j_2(new ContextThemeWrapper(context, 2131755803));
        this.tabs.setTag("imageStudio.text.style.tabs");
        this.tabs.setBackgroundColor(Color.TRANSPARENT);
        this.tabs.setMinimumHeight(0);
        this.tabs.setTabMode(0);
        this.tabs.setTabGravity(2);
        this.tabs.setTabIndicatorFullWidth(true);
        this.tabs.setSelectedTabIndicatorGravity(Gravity.CENTER_HORIZONTAL);
        this.tabs.setSelectedTabIndicatorHeight(this.toPx(30.0f));
        this.tabs.setTabIndicatorAnimationMode(0);
        // White pill-shaped indicator inset 3dp on each side; its 30dp height matches the 30dp tab
        // labels.
        GradientDrawable indicatorDrawable = ShapeFactory.solidColor(Color.WHITE);
        indicatorDrawable.setCornerRadius((float)this.toPx(16));
        this.tabs.setSelectedTabIndicator(new InsetDrawable(indicatorDrawable, this.toPx(3.0f), 0, this.toPx(3.0f), 0));
        this.tabs.setSelectedTabIndicatorColor(Color.WHITE);
        this.tabs.setTabRippleColor(ColorStateList.valueOf(687865855));
        this.tabs.setPadding(this.toPx(8.0f), 0, this.toPx(8.0f), 0);
        this.tabs.setClipToPadding(false);
        for(int index = 0; index < TAB_TITLES.length; ++index)
        {
            String title = StringResources.resolve(context, TAB_TITLES[index]);
            TextView tabLabel = this.createLabel(11.0f, DEFAULT_TEXT_COLOR, title, true);
            tabLabel.setGravity(Gravity.CENTER);
            tabLabel.setSingleLine(true);
            tabLabel.setPadding(this.toPx(15.0f), 0, this.toPx(15.0f), 0);
            tabLabel.setIncludeFontPadding(false);
            // The first matching state wins: a selected label takes the first color, and the empty
            // state set matches everything else. Reversing the order would leave the selected
            // color unused.
            ColorStateList labelColor = new ColorStateList(
                new int[][] {{android.R.attr.state_selected}, new int[0]},
                new int[] {-16777216, -4934729}
            );
            tabLabel.setTextColor(labelColor);
            tabLabel.setLayoutParams(new ViewGroup.LayoutParams(-2, this.toPx(30.0f)));
            F1.g_2 tab = this.tabs.h();
            tab.c = tabLabel;
            tab.a();
            tab.a = title;
            tab.a();
            tab.e.setTag("imageStudio.text.style.tab." + index);
            tab.e.setMinimumWidth(0);
            tab.e.setMinimumHeight(0);
            tab.e.setPadding(0, 0, 0, 0);
            this.tabs.b(tab, this.tabs.m.isEmpty());
        }
        this.tabs.a(new SelectionListener(this));
        FrameLayout.LayoutParams tabsLp = new FrameLayout.LayoutParams(
            -1,
            this.toPx(50.0f)
        );
        tabsLp.topMargin = this.toPx(12.0f);
        this.addView(this.tabs, tabsLp);

        this.scrollView = new ScrollView(context);
        // Fill viewport stretches the content column to at least the visible height even when only
        // a few rows exist.
        this.scrollView.setFillViewport(true);
        this.scrollView.setOverScrollMode(2);
        this.contentLayout = new LinearLayout(context);
        this.contentLayout.setOrientation(LinearLayout.VERTICAL);
        this.contentLayout.setPadding(0, this.toPx(8.0f), 0, this.toPx(20.0f));
        this.scrollView.addView(this.contentLayout, new FrameLayout.LayoutParams(-1, -2));
        FrameLayout.LayoutParams scrollLp = new FrameLayout.LayoutParams(-1, -1);
        scrollLp.topMargin = this.toPx(62.0f);
        scrollLp.bottomMargin = this.toPx(65.0f);
        this.addView(this.scrollView, scrollLp);

        LinearLayout footer = new LinearLayout(context);
        footer.setOrientation(LinearLayout.VERTICAL);
        // Footer with a title and two EditorAction instances built with 0 and 1, added 65dp tall
        // at the bottom.
        ColorSheetView.addFooter(
            footer,
            context.getString(2131690067),
            "imageStudio.text.more",
            new EditorAction(this, 0),
            new EditorAction(this, 1)
        );
        this.addView(footer, new FrameLayout.LayoutParams(-1, this.toPx(65.0f), Gravity.BOTTOM));
    }

    /**
     * Adds one icon-over-label cell to a row; zero width with weight 1 makes every cell in the row
     * share the width equally. Enabled cells are drawn white, bold and selected, and others use
     * the dimmer tint. A click runs the given action through ClickAction.
     */
    public final void addToggleButton(LinearLayout row, String title, String iconKey, boolean enabled, Runnable action)
    {
        LinearLayout button = new LinearLayout(this.getContext());
        button.setOrientation(LinearLayout.VERTICAL);
        button.setGravity(Gravity.CENTER);
        button.setTag("imageStudio.text.style.".concat(iconKey));
        button.setSelected(enabled);
        button.addView(this.createIcon(enabled ? -1 : 1728053247, 28, iconKey), new LinearLayout.LayoutParams(this.toPx(28.0f), this.toPx(28.0f)));
        TextView label = this.createLabel(13.0f, enabled ? -1 : 1728053247, title, enabled);
        label.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(-1, -2);
        labelLp.topMargin = this.toPx(12.0f);
        button.addView(label, labelLp);
        button.setContentDescription(title);
        button.setOnClickListener(new ClickAction(action, 15));
        row.addView(button, new LinearLayout.LayoutParams(0, -1, 1.0f));
    }

    /**
     * Shorthand for addSliderRow that adds STYLE_PREFIX to the key and uses an ActionRouter as the
     * value mapper.
     */
    public final void addStyleSlider(String label, String styleKey, double value, double min, double max, boolean visible)
    {
        this.addSliderRow(label, STYLE_PREFIX.concat(styleKey), value, min, max, visible, new ActionRouter(16));
    }

    /**
     * Fixed 28dp by 48dp slot with a 12dp right gap, used for the reset, sampler and custom-color
     * buttons before the palette.
     */
    public final void addWithMargin(LinearLayout row, View view)
    {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(this.toPx(28.0f), this.toPx(48.0f));
        lp.rightMargin = this.toPx(12.0f);
        row.addView(view, lp);
    }

    /**
     * Builds one 44dp row: a 66dp label, a SeekBar that takes the remaining width, and a 44dp
     * value readout. The SeekBar works in steps from 0 to 1000. SliderChangeListener is given min,
     * max, the readout, the key and the mapper. When visible is false, the bar is disabled and the
     * row is drawn at 40% opacity.
     */
    public final void addSliderRow(String label, String styleKey, double value, double min, double max, boolean visible, ValueMapper mapper)
    {
        LinearLayout row = new LinearLayout(this.getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(this.toPx(14.0f), 0, this.toPx(14.0f), 0);
        TextView labelView = this.createLabel(12.0f, -7171947, label, false);
        labelView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        labelView.setIncludeFontPadding(false);
        row.addView(labelView, new LinearLayout.LayoutParams(this.toPx(66.0f), -1));
        SeekBar seekBar = new SeekBar(this.getContext());
        seekBar.setMax(1000);
        seekBar.setSplitTrack(false);
        // Position is the value's fraction of the range, clamped to 0..1. For example, shadowAngle
        // 45 in -180..180 gives 225/360 = 0.625, which is progress 625. A fontSize of 200 in
        // 8..160 clamps to 1.0, which is progress 1000.
        double clampedRatio = Math.max(0.0, Math.min(1.0, (value - min) / (max - min)));
        seekBar.setProgress((int)Math.round(clampedRatio * 1000.0));
        seekBar.setProgressTintList(ColorStateList.valueOf(-1));
        seekBar.setThumbTintList(ColorStateList.valueOf(-1));
        seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(-13882578));
        seekBar.setTag("imageStudio.text.style." + styleKey);
        seekBar.setContentDescription(label);
        seekBar.setEnabled(visible);
        // Values below 10 in magnitude get two decimals and others get one: 0.5 shows "0.50" and
        // 24.0 shows "24.0". Locale.ROOT keeps the decimal separator a dot whatever the device
        // locale.
        String valueStr = String.format(Locale.ROOT, Math.abs(value) < 10.0 ? "%.2f" : "%.1f", value);
        TextView valueView = this.createLabel(12.0f, -7171947, valueStr, false);
        valueView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        valueView.setIncludeFontPadding(false);
        seekBar.setOnSeekBarChangeListener(new SliderChangeListener(this, min, max, valueView, styleKey, mapper));
        row.addView(seekBar, new LinearLayout.LayoutParams(0, this.toPx(44.0f), 1.0f));
        row.addView(valueView, new LinearLayout.LayoutParams(this.toPx(44.0f), -1));
        row.setAlpha(visible ? 1.0f : 0.4f);
        this.contentLayout.addView(row, new LinearLayout.LayoutParams(-1, this.toPx(44)));
    }

    /**
     * Reads the color for the current category. Stroke and shadow come from the layer and
     * background from its textStyle. Every other category, including 4 and above, falls back to
     * the text color. The result is null when the layer has no such color.
     */
    public final Integer getColorForCategory(Layer layer)
    {
        switch(this.category)
        {
        case 1: return layer.strokeColor;
        case 2: return layer.shadowColor;
        case 3: return layer.textStyle.backgroundColor;
        default: return layer.color;
        }
    }

    /**
     * Returns the unprefixed key matching getColorForCategory's mapping; these two methods and
     * onColorChanged's table must change together.
     */
    public final String getCurrentColorKey()
    {
        if(this.category == 1)
            return "strokeColor";
        if(this.category == 2)
            return "shadowColor";
        return this.category == 3 ? "backgroundColor" : "color";
    }

    /**
     * Converts dp to whole pixels; at density 2.75, 28dp gives 77px.
     */
    public final int toPx(float value)
    {
        return Math.round(value * this.getResources().getDisplayMetrics().density);
    }

    /**
     * Renders the named icon into a square bitmap, sizeDp on each side. It uses the loaded bitmap
     * scaled to fill when one exists, and ImageOps.drawIcon centred otherwise. SRC_IN tinting then
     * paints the given color only where the icon has pixels, so one drawing serves every state
     * color.
     */
    public final ImageView createIcon(int color, int sizeDp, String iconName)
    {
        float density = this.getResources().getDisplayMetrics().density;
        int sizePx = this.toPx(sizeDp);
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Bitmap icon = StudioIconPaths.loadIcon(this.getContext(), iconName);
        if(icon != null)
        {
            Rect dst = new Rect(0, 0, sizePx, sizePx);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(icon, null, dst, p);
        } else
            ImageOps.drawIcon(canvas, iconName, sizePx / 2.0f, sizePx / 2.0f, sizePx, -1, density, new Paint());
        ImageView view = new ImageView(this.getContext());
        view.setImageBitmap(bitmap);
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        // The bitmap is already at pixel size, so CENTER shows it unscaled.
        view.setScaleType(ImageView.ScaleType.CENTER);
        return view;
    }

    /**
     * Does nothing until bindState has built a color row. The sampler looks active only when the
     * prefixed key of the current category equals activeSamplerKey, so switching category turns
     * off the highlight without clearing the key. The cast relies on bindState having given
     * samplerBackground a GradientDrawable.
     */
    public final void updateSamplerSelection()
    {
        if(this.samplerButton == null)
            return;
        boolean isActive = (STYLE_PREFIX + this.getCurrentColorKey()).equals(this.activeSamplerKey);
        this.samplerButton.setSelected(isActive);
        this.samplerIcon.setColorFilter(isActive ? -16777216 : -1, PorterDuff.Mode.SRC_IN);
        GradientDrawable samplerBg = (GradientDrawable)this.samplerBackground.getBackground();
        samplerBg.setColor(isActive ? -1 : Color.rgb(39, 39, 41));
    }

    /**
     * Expects the prefixed form, such as "textStyle.color"; null clears the highlight.
     */
    public void setSamplerActive(String styleKey)
    {
        this.activeSamplerKey = styleKey;
        this.updateSamplerSelection();
    }

    /**
     * Sends a change for a key given without its prefix, with apply set to true.
     */
    public final void dispatchStyleValue(String key, CompactValue value)
    {
        this.applyChange(STYLE_PREFIX.concat(key), value, true);
    }

    /**
     * Precondition: listener must be a CaptureProfile, or the cast throws. With no listener, a
     * released editor, or no open panel, the change is dropped silently.
     */
    public final void applyChange(String key, CompactValue value, boolean apply)
    {
        TextStyleCallback listener = this.listener;
        if(listener != null)
        {
            CaptureProfile profile = (CaptureProfile)listener;
            CollageEditorView editor = (CollageEditorView)profile.tokenBytes;
            if(!editor.released)
            {
                // notifyEdit drops the change while the editor has no open panel.
                editor.notifyEdit(key, value, apply);
            }
        }
    }

    /**
     * colorKind is the prefixed key, and anything unrecognised is treated as the text color, tab
     * 0. The new color's RGB is combined with the current alpha. For example, picking 0xFF336699
     * while the current value is 0x80FFFFFF yields 0x80336699; with no current value the alpha is
     * 255. The result is then dispatched, the panel is rebound, and that tab's palette view is
     * notified.
     */
    public final void onColorChanged(int color, String colorKind)
    {
        int targetTab = 0;
        if("textStyle.strokeColor".equals(colorKind))
            targetTab = 1;
        else if("textStyle.shadowColor".equals(colorKind))
            targetTab = 2;
        else if("textStyle.backgroundColor".equals(colorKind))
            targetTab = 3;
        DisplayCutoutPatch state = this.state;
        if(state != null)
        {
            Layer layer = (Layer)state.payload;
            if(layer != null)
            {
                Integer currentValue = layer.color;
                if(targetTab == 1)
                    currentValue = layer.strokeColor;
                else if(targetTab == 2)
                    currentValue = layer.shadowColor;
                else if(targetTab == 3)
                    currentValue = layer.textStyle.backgroundColor;
                // Keep the current alpha, replace the RGB part
                int opaque = color & 0xFFFFFF | (currentValue == null ? 255 : Color.alpha(currentValue.intValue())) << 24;
                // A color already in the saved palette selects that swatch. Otherwise it is kept
                // as the tab's custom color, forced opaque, and the custom swatch is marked
                // selected. A palette match leaves the old custom color stored and only clears its
                // selection flag.
                boolean inPalette = ColorPickerView.loadPalette(this.getContext()).contains(ColorSwatchBar.formatHex(opaque));
                if(!inPalette)
                    this.customColors.put(targetTab, opaque | 0xFF000000);
                this.customSelection.put(targetTab, !inPalette);
                String dispatchKey = targetTab == 1 ? "strokeColor" :
                    targetTab == 2 ? "shadowColor" :
                    targetTab == 3 ? "backgroundColor" : "color";
                this.dispatchStyleValue(dispatchKey, CompactValue.colorOf(opaque));
                // Re-reads the field after dispatch and rebuilds, so the palette and sliders show
                // the new color and selection; bindState does nothing while disabledReason is set.
                DisplayCutoutPatch syncedState = this.state;
                if(syncedState != null)
                    this.bindState(syncedState);
                final int finalOpaque = opaque;
                // Posted, so it runs after the synchronous rebuild above has finished; it is
                // skipped if this tab's palette was never created.
                View view = this.paletteViews[targetTab];
                if(view != null)
                    view.post(new PageSwitchRunnable(view, finalOpaque, 15));
            }
        }
    }

    /**
     * Throws on null state. Content is built only when state.disabled is true and the payload is a
     * Layer; otherwise the content area shows a single message label.
     */
    public final void bindState(DisplayCutoutPatch state)
    {
        if(state == null)
            throw new NullPointerException("state");
        // Returns before storing the state, so onColorChanged keeps using the previous state.
        if(this.disabledReason != null)
            return;
        this.state = state;
        // Every bind starts from an empty column, so views kept across binds, such as palette
        // bars, must be detached from their old parents.
        this.contentLayout.removeAllViews();
        if(state.disabled)
        {
            Layer layer = (Layer)state.payload;
            if(layer != null)
            {
                // Categories 0-3 are structured "color" editors (row of color
                // controls + a palette swatch bar)
                if(this.category < 4)
                {
                    LinearLayout colorRow = new LinearLayout(this.getContext());
                    colorRow.setGravity(Gravity.CENTER_VERTICAL);
                    colorRow.setPadding(this.toPx(16.0f), 0, this.toPx(16.0f), 0);
                    Integer colorValue = this.getColorForCategory(layer);
                    String colorKey = this.getCurrentColorKey();
                    int categoryIndex = this.category;
                    // Original color button, not shown for the text color category
                    if(categoryIndex != 0)
                    {
                        // The reset icon is drawn fully white (-1) when the category has no color
                        // set, and uses DEFAULT_TEXT_COLOR otherwise.
                        int resetIconColor = colorValue == null ? -1 : DEFAULT_TEXT_COLOR;
                        View resetIcon = this.createIcon(resetIconColor, 28, "studioColorOriginal");
                        resetIcon.setPadding(this.toPx(4.0f), this.toPx(10.0f), this.toPx(4.0f), this.toPx(10.0f));
                        resetIcon.setContentDescription(StringResources.resolve(this.getContext(), "common.close"));
                        resetIcon.setOnClickListener(new ClickAction2(this, categoryIndex, 6));
                        this.addWithMargin(colorRow, resetIcon);
                    }
                    // New sampler views are made on each bind and stored in fields, so
                    // updateSamplerSelection styles the latest row. It is called only after all
                    // three fields are set.
                    this.samplerIcon = this.createIcon(-1, 16, "hslEyedropper");
                    this.samplerIcon.setTag("imageStudio.text.style.sampler.icon");
                    this.samplerBackground = new FrameLayout(this.getContext());
                    GradientDrawable samplerBg = new GradientDrawable();
                    samplerBg.setShape(GradientDrawable.OVAL);
                    samplerBg.setColor(Color.rgb(39, 39, 41));
                    this.samplerBackground.setBackground(samplerBg);
                    this.samplerBackground.addView(
                        this.samplerIcon,
                        new FrameLayout.LayoutParams(this.toPx(16.0f), this.toPx(16.0f), Gravity.CENTER)
                    );
                    this.samplerButton = new FrameLayout(this.getContext());
                    this.samplerButton.addView(
                        this.samplerBackground,
                        new FrameLayout.LayoutParams(this.toPx(28.0f), this.toPx(28.0f), Gravity.CENTER)
                    );
                    this.samplerButton.setTag("imageStudio.text.style.sampler");
                    this.samplerButton.setContentDescription(StringResources.resolve(this.getContext(), "image_studio.eyedropper"));
                    this.samplerButton.setOnClickListener(new ClickActionListener(22, this, colorKey));
                    this.addWithMargin(colorRow, this.samplerButton);
                    this.updateSamplerSelection();
                    // Custom opener
                    PreviewView customButton = new PreviewView(this.getContext());
                    customButton.setContentDescription(StringResources.resolve(this.getContext(), "image_studio.custom_color"));
                    customButton.setOnClickListener(new ClickHandler2(this, colorKey, colorValue, 9));
                    this.addWithMargin(colorRow, customButton);
                    ColorSwatchBar palette = this.paletteViews[categoryIndex];
                    if(palette == null)
                    {
                        palette = new ColorSwatchBar(this.getContext());
                        palette.setTag("imageStudio.text.style.palette." + categoryIndex);
                        this.paletteViews[categoryIndex] = palette;
                    }
                    // A view can have only one parent. removeAllViews above detached the old row
                    // but not the palette's link to that row, so the reused bar is detached before
                    // being added again; otherwise addView would throw.
                    if(palette.getParent() != null)
                        ((ViewGroup)palette.getParent()).removeView(palette);
                    // The palette receives the current color, the stored custom color and whether
                    // the custom swatch is selected; ColorChangeListener carries the category
                    // index and the unprefixed key.
                    palette.setColors(
                        colorValue,
                        this.customColors.get(categoryIndex),
                        Boolean.TRUE.equals(this.customSelection.get(categoryIndex)),
                        new ColorChangeListener(this, categoryIndex, colorKey)
                    );
                    colorRow.addView(palette, new LinearLayout.LayoutParams(0, this.toPx(48.0f), 1.0f));
                    this.contentLayout.addView(colorRow, new LinearLayout.LayoutParams(-1, this.toPx(48)));
                    Integer colorValue2 = this.getColorForCategory(layer);
                    // When the category has no color set, the sliders below are still built but
                    // are disabled and dimmed.
                    boolean visible = colorValue2 != null;
                    // Stroke width for border style
                    if(this.category == 1)
                    {
                        this.addStyleSlider("\u7c97\u7ec6", "strokeWidth", layer.strokeWidth, 0.0, 12.0, visible);
                    } else
                    {
                        // Opacity of the current color
                        String colorStateKey = this.getCurrentColorKey();
                        // Opacity is shown on a 0..1 scale: an alpha of 128 gives 128/255 ≈ 0.502,
                        // which is progress 502. A missing color reads as alpha 255, and AlphaTint
                        // then gets -1 as its base color.
                        int baseColor = colorValue2 == null ? -1 : colorValue2;
                        int alpha = colorValue2 == null ? 255 : Color.alpha(colorValue2);
                        // Uses the prefixed color key itself, so alpha changes travel under the
                        // same key as the color.
                        this.addSliderRow(
                            "\u900f\u660e",
                            STYLE_PREFIX.concat(colorStateKey),
                            alpha / 255.0,
                            0.0,
                            1.0,
                            visible,
                            new AlphaTint(baseColor)
                        );
                    }
                    // Shadow blur radius, shadow distance, shadow angle
                    // Only when category == shadow
                    if(this.category == 2)
                    {
                        this.addStyleSlider("\u6a21\u7cca", "shadowRadius", layer.shadowRadius, 0.0, 30.0, visible);
                        this.addStyleSlider("\u8ddd\u79bb", "shadowDistance", layer.textStyle.shadowDistance, 0.0, 100.0, visible);
                        this.addStyleSlider("\u89d2\u5ea6", "shadowAngle", layer.textStyle.shadowAngle, -180.0, 180.0, visible);
                    }
                }
                else
                {
                    switch(this.category)
                    {
                    case 4:
                        // Bold and italic run StyleToggleTask with 0 and 1, underline runs
                        // ActionRunnable on the textStyle, and the row is 100dp tall.
                        LinearLayout weightRow = new LinearLayout(this.getContext());
                        weightRow.setPadding(this.toPx(14.0f), 0, this.toPx(14.0f), 0);
                        // Toggle button of bold font style
                        this.addToggleButton(weightRow, "\u52a0\u7c97", "textBold", layer.isBold(), new StyleToggleTask(this, layer, 0));
                        // Toggle button of italic font style
                        this.addToggleButton(weightRow, "\u659c\u4f53", "textItalic", layer.isItalic(), new StyleToggleTask(this, layer, 1));
                        // Toggle button of underline font style
                        this.addToggleButton(weightRow, "\u4e0b\u5212\u7ebf", "textUnderline", layer.textStyle.underline, new ActionRunnable(10, this, layer.textStyle));
                        this.contentLayout.addView(weightRow, new LinearLayout.LayoutParams(-1, this.toPx(100)));
                        break;
                    case 5:
                        LinearLayout alignRow = new LinearLayout(this.getContext());
                        alignRow.setPadding(this.toPx(14.0f), 0, this.toPx(14.0f), 0);
                        String[] alignIcons = {
                            "textAlignLeft", "textAlignCenter", "textAlignRight",
                            "textAlignTop", "textAlignMiddle", "textAlignBottom"
                        };
                        String[] alignValues = {
                            "left", "center", "right",
                            "top", "center", "bottom"
                        };
                        // Indices 0 to 2 compare against the horizontal alignment and 3 to 5
                        // against the vertical one. "center" appears twice but is checked against
                        // different fields, so both can be selected at once.
                        for(int index = 0; index < 6; ++index)
                        {
                            String currentAlign = index < 3 ? layer.alignment : layer.textStyle.verticalAlignment;
                            boolean selected = alignValues[index].equals(currentAlign);
                            ImageView alignIcon = this.createIcon(selected ? -1 : 1728053247, 28, alignIcons[index]);
                            alignIcon.setTag("imageStudio.text.style." + alignIcons[index]);
                            alignIcon.setSelected(selected);
                            alignIcon.setContentDescription((index < 3 ? "horizontal " : "vertical ") + alignValues[index]);
                            alignIcon.setOnClickListener(new OptionClickListener(this, index, alignValues[index], 2));
                            alignRow.addView(alignIcon, new LinearLayout.LayoutParams(0, -1, 1.0f));
                        }
                        // Horizontal alignment and vertical alignment
                        this.contentLayout.addView(alignRow, new LinearLayout.LayoutParams(-1, this.toPx(62)));
                        // Letter spacing
                        this.addStyleSlider("\u5b57\u95f4\u8ddd", "letterSpacing", layer.textStyle.letterSpacing, 0.0, 40.0, true);
                        // Line spacing
                        this.addStyleSlider("\u884c\u95f4\u8ddd", "lineSpacing", layer.lineSpacing, 0.0, 32.0, true);
                        break;
                    case 6:
                        // Curve factor and curve offset
                        this.addStyleSlider("\u5f2f\u66f2", "curve", layer.textStyle.curve, -1.0, 1.0, true);
                        this.addStyleSlider("\u504f\u79fb", "curveOffset", layer.textStyle.curveOffset, -1.0, 1.0, true);
                        break;
                    // Category 7 and any value above it show only the font size slider.
                    default:
                        // Font size
                        this.addStyleSlider("\u5927\u5c0f", "fontSize", layer.fontSize, 8.0, 160.0, true);
                        break;
                    }
                }
                return;
            }
        }
        // Shown when the state is not disabled or carries no layer.
        this.contentLayout.addView(
            this.createLabel(13.0f, DEFAULT_TEXT_COLOR, this.getContext().getString(2131690154), false)
        );
    }

    /**
     * Label text is passed through StringResources.resolve. The view is a single line of
     * sans-serif with zero letter spacing, bold on request.
     */
    public final TextView createLabel(float textSize, int textColor, String label, boolean bold)
    {
        TextView textView = new TextView(this.getContext());
        textView.setText(StringResources.resolve(this.getContext(), label));
        textView.setTextSize(textSize);
        textView.setTextColor(textColor);
        textView.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        textView.setLetterSpacing(0.0f);
        textView.setMaxLines(1);
        return textView;
    }

    /**
     * Replaces the map by reference, so later rebinds and onColorChanged read and write the
     * caller's map directly.
     */
    public void setCustomColors(Map<Integer, Integer> customColors)
    {
        this.customColors = customColors;
    }

    /**
     * Replaces the map by reference, read on the next bind and written by onColorChanged.
     */
    public void setCustomSelection(Map<Integer, Boolean> value)
    {
        this.customSelection = value;
    }

    /**
     * The listener must be a CaptureProfile for applyChange to cast it; null turns off all
     * dispatch.
     */
    public void setListener(TextStyleCallback listener)
    {
        this.listener = listener;
    }
}
