/*
 * Builds a dark, rounded editor panel for one poster text. A header with discard and done buttons
 * sits over a scrolling column that holds a text field, font and alignment buttons, color
 * swatches, and size and line-spacing sliders. The panel edits its own copy of the given
 * PosterText, and the click, text and slider handlers each receive this panel. commitChanges later
 * hands a further copy to the collage view. refreshSelections restyles the choices by position, so
 * fontViews, alignmentViews and colorViews must stay in the order of FONT_NAMES, the three
 * alignment strings and COLOR_PALETTE.
 */
package com.mm.camera.editor;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import com.mm.camera.R;

import app.camera.ClickAction;
import camera.OptionClickListener2;

import app.editor.ActionRunnable;
import app.editor.CollageActionRunnable;
import app.editor.ImageStudioProject;
import app.editor.IndexedTarget;
import app.editor.SliderChangeListener2;
import app.editor.TextPropertyTask;

public final class PosterTextPanel extends FrameLayout {

    public static final int BACKGROUND_COLOR = Color.rgb(0x13, 0x12, 0x15);
    public static final int PANEL_COLOR = Color.rgb(0x27, 0x25, 0x2A);
    /**
     * Outlines the selected color swatch and is also the third palette entry.
     */
    public static final int ACCENT_COLOR = Color.rgb(0xEB, 0x57, 0x45);

    /**
     * A swatch is marked only when its value equals posterText.color exactly, so a color outside
     * this list leaves every swatch unmarked. The index order must match colorViews.
     */
    public static final int[] COLOR_PALETTE = {
        Color.WHITE,
        Color.BLACK,
        ACCENT_COLOR,
        0xFFFFC83D,
        0xFF42C786,
        0xFF4F8CFF,
        0xFFB66CFF
    };

    /**
     * The panel's working copy; edits change it without touching the caller's object until
     * commitChanges.
     */
    public final ImageStudioCollageProject.PosterText posterText;
    public final TextEditResult controller;

    /**
     * Filled in the same order as ImageStudioProject.FONT_NAMES, so index i is the button for font
     * i.
     */
    public final ArrayList fontViews = new ArrayList();
    public final ArrayList alignmentViews = new ArrayList();
    public final ArrayList colorViews = new ArrayList();

    /**
     * True while the constructor builds and seeds the controls, and set false only after the last
     * slider is added.
     */
    public boolean initializing = true;

    /**
     * Builds the whole view tree at once. Each control is seeded from the copied text before its
     * listener is attached, and initializing drops only at the very end.
     */
    public PosterTextPanel(Context context, ImageStudioCollageProject.PosterText posterText, TextEditResult controller) {
        super(context);
        this.controller = controller;
        this.posterText = posterText.copy();
        setTag("imageStudio.posterTextAssets.panel");
        setBackground(createRoundedBackground(BACKGROUND_COLOR, 14));
        setClickable(true);
        FrameLayout header = new FrameLayout(getContext());
        View handle = new View(getContext());
        handle.setBackground(createRoundedBackground(Color.argb(100, 255, 255, 255), 3));
        // A 36 by 5 dp rounded bar, centered 6 dp below the top edge.
        FrameLayout.LayoutParams handleParams = new FrameLayout.LayoutParams(dp(36.0F), dp(5.0F), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        handleParams.topMargin = dp(6.0F);
        header.addView(handle, handleParams);
        TextView cancel = createButton(getContext().getString(R.string.discard), false, new CollageActionRunnable(this, 0));
        cancel.setTag("imageStudio.posterTextAssets.cancel");
        header.addView(cancel, new FrameLayout.LayoutParams(dp(76.0F), dp(48.0F), Gravity.START | Gravity.BOTTOM));
        TextView title = createLabel(16.0F, Color.WHITE, getContext().getString(R.string.posterTextAssetsTitle));
        title.setGravity(Gravity.CENTER);
        header.addView(title, new FrameLayout.LayoutParams(dp(180.0F), dp(48.0F), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
        TextView done = createButton(getContext().getString(R.string.done), true, new CollageActionRunnable(this, 1));
        done.setTag("imageStudio.posterTextAssets.done");
        header.addView(done, new FrameLayout.LayoutParams(dp(76.0F), dp(48.0F), Gravity.END | Gravity.BOTTOM));
        // The header is 64 dp tall, and the scroll view gets the same top margin so the two do not
        // overlap.
        addView(header, new FrameLayout.LayoutParams(-1, dp(64.0F), Gravity.TOP));
        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(true);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(14.0F), dp(8.0F), dp(14.0F), dp(28.0F));
        scrollView.addView(content, new FrameLayout.LayoutParams(-1, -2));
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(-1, -1, Gravity.TOP);
        scrollParams.topMargin = dp(64.0F);
        addView(scrollView, scrollParams);
        EditText textInput = new EditText(context);
        textInput.setTag("imageStudio.posterTextAssets.text");
        textInput.setText(this.posterText.text);
        // Places the cursor after the existing text.
        textInput.setSelection(textInput.length());
        textInput.setHint(R.string.yourText);
        textInput.setTextColor(Color.WHITE);
        textInput.setHintTextColor(Color.argb(92, 255, 255, 255));
        textInput.setTextSize(14.0F);
        textInput.setGravity(Gravity.TOP | Gravity.START);
        textInput.setSingleLine(false);
        // Multi-line input, limited to four lines inside a fixed 76 dp box.
        textInput.setMaxLines(4);
        textInput.setPadding(dp(12.0F), dp(10.0F), dp(12.0F), dp(10.0F));
        textInput.setBackground(createRoundedBackground(PANEL_COLOR, 7));
        textInput.addTextChangedListener(new EditTextWatcher(this));
        content.addView(textInput, new LinearLayout.LayoutParams(-1, dp(76.0F)));
        TextView fontsTitle = createSectionHeader(R.string.fonts);
        content.addView(fontsTitle, new LinearLayout.LayoutParams(-1, dp(32.0F)));
        HorizontalScrollView fontsScroller = new HorizontalScrollView(getContext());
        fontsScroller.setHorizontalScrollBarEnabled(false);
        fontsScroller.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout fontsRow = new LinearLayout(getContext());
        fontsRow.setOrientation(LinearLayout.HORIZONTAL);
        String[] fontNames = ImageStudioProject.FONT_NAMES;
        int[] fontTitleKeys = {R.string.sans, R.string.serif, R.string.monospace, R.string.rounded, R.string.condensed};
        // The loop makes exactly five buttons. FONT_NAMES needs at least five entries, in the same
        // order as the five label keys, because both arrays are indexed by i here.
        for (int i = 0; i < 5; i++) {
            String fontName = fontNames[i];
            String fontLabel = getContext().getString(fontTitleKeys[i]);
            TextView fontButton = createButton(fontLabel, fontName.equals(this.posterText.fontName), new TextPropertyTask(this, fontName, 0));
            // Each button shows its own label in that font family, in bold.
            fontButton.setTypeface(Typeface.create(fontName, Typeface.BOLD));
            fontButton.setContentDescription(fontLabel);
            fontViews.add(fontButton);
            fontsRow.addView(fontButton, new LinearLayout.LayoutParams(dp(96.0F), dp(44.0F)));
        }
        fontsScroller.addView(fontsRow, new FrameLayout.LayoutParams(-2, -1));
        content.addView(fontsScroller, new LinearLayout.LayoutParams(-1, dp(50.0F)));
        TextView alignmentTitle = createSectionHeader(R.string.alignment);
        content.addView(alignmentTitle, new LinearLayout.LayoutParams(-1, dp(32.0F)));
        LinearLayout alignmentRow = new LinearLayout(getContext());
        alignmentRow.setOrientation(LinearLayout.HORIZONTAL);
        int[] alignmentTitleKeys = {R.string.left, R.string.center, R.string.right};
        String[] alignments = {"left", "center", "right"};
        for (int i = 0; i < alignments.length; i++) {
            String alignment = alignments[i];
            String alignmentLabel = getContext().getString(alignmentTitleKeys[i]);
            TextView alignmentButton = createButton(alignmentLabel, alignment.equals(this.posterText.alignment), new TextPropertyTask(this, alignment, 1));
            alignmentButton.setTag("imageStudio.posterTextAssets.alignment." + alignment);
            alignmentViews.add(alignmentButton);
            // Zero width with weight 1 splits the row into three equal buttons.
            alignmentRow.addView(alignmentButton, new LinearLayout.LayoutParams(0, dp(44.0F), 1.0F));
        }
        content.addView(alignmentRow, new LinearLayout.LayoutParams(-1, dp(46.0F)));
        TextView colorTitle = createSectionHeader(R.string.color);
        content.addView(colorTitle, new LinearLayout.LayoutParams(-1, dp(32.0F)));
        HorizontalScrollView colorScroller = new HorizontalScrollView(getContext());
        colorScroller.setHorizontalScrollBarEnabled(false);
        LinearLayout colorRow = new LinearLayout(getContext());
        colorRow.setGravity(Gravity.CENTER_VERTICAL);
        for (int colorValue : COLOR_PALETTE) {
            View colorView = new View(getContext());
            // The tag ends in the color as eight lowercase hex digits, so white gives
            // "...color.ffffffff".
            colorView.setTag(String.format(Locale.US, "imageStudio.posterTextAssets.color.%08x", colorValue));
            GradientDrawable colorBackground = createRoundedBackground(colorValue, 18.0F);
            boolean active = colorValue == this.posterText.color;
            // The selected swatch gets a 3 dp accent outline, and the others a 1 dp translucent
            // white one.
            colorBackground.setStroke(dp(active ? 3 : 1), active ? ACCENT_COLOR : Color.argb(100, 255, 255, 255));
            colorView.setBackground(colorBackground);
            colorView.setOnClickListener(new OptionClickListener2(this, colorValue, 5));
            LinearLayout.LayoutParams colorParams = new LinearLayout.LayoutParams(dp(38.0F), dp(38.0F));
            colorParams.rightMargin = dp(10.0F);
            colorRow.addView(colorView, colorParams);
            colorViews.add(colorView);
        }
        colorScroller.addView(colorRow, new FrameLayout.LayoutParams(-2, -1));
        content.addView(colorScroller, new LinearLayout.LayoutParams(-1, dp(48.0F)));
        // Slider positions are the stored values in thousandths.
        LinearLayout sizeSlider = createSlider(R.string.size, (int)Math.round(this.posterText.fontSize * 1000.0), 8, 250, new IndexedTarget(this, 0));
        content.addView(sizeSlider, new LinearLayout.LayoutParams(-1, dp(66.0F)));
        // Line spacing spans 0 to 0.08 in the same thousandths.
        LinearLayout lineSpacingSlider = createSlider(R.string.lineSpacing, (int)Math.round(this.posterText.lineSpacing * 1000.0), 0, 80, new IndexedTarget(this, 1));
        content.addView(lineSpacingSlider, new LinearLayout.LayoutParams(-1, dp(66.0F)));
        initializing = false;
        // Posted rather than run now, so it executes after the constructor returns, once the view
        // is attached.
        post(new ActionRunnable(4, textInput, context));
    }

    /**
     * A selected button is black text on a solid white rounded fill, and any other is white text
     * on a ripple. The action runs through a ClickAction wrapper instead of serving as the
     * listener itself.
     */
    public final TextView createButton(String title, boolean active, Runnable action) {
        TextView button = createLabel(12.0F, active ? Color.BLACK : Color.WHITE, title);
        button.setGravity(Gravity.CENTER);
        button.setBackground(active ? createRoundedBackground(Color.WHITE, 7) : createRipple());
        button.setClickable(true);
        button.setFocusable(true);
        button.setOnClickListener(new ClickAction(action, 11));
        return button;
    }

    /**
     * Converts dp to whole pixels by density and rounding: at density 2.75, 36 dp becomes 99 px,
     * and 5 dp becomes 13.75, rounded to 14.
     */
    public final int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Bold text without font padding, so the fixed heights that callers give are not taken up by
     * extra space above and below the text.
     */
    public final TextView createLabel(float size, int color, String title) {
        TextView view = new TextView(getContext());
        view.setText(title);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setIncludeFontPadding(false);
        return view;
    }

    /**
     * Does nothing without a controller. It hands over a fresh copy so later edits in the panel
     * don't change what was committed, then redraws the canvas with the updated project.
     */
    public final void commitChanges() {
        if (controller != null) {
            ImageStudioCollageProject.PosterText copy = posterText.copy();
            ImageStudioCollageView ctrl = controller.controller;
            ImageStudioCollageView.replacePosterText(ctrl, copy);
            // The canvas redraws the collage from the updated state.
            ctrl.canvasView.setContent(ctrl.cachedItems, ctrl.pendingItems, ctrl.state);
        }
    }

    /**
     * Restyles every choice from the working copy, building fresh drawables in the same styles
     * used at construction. The alignment strings repeat those in the constructor and must stay in
     * the same order.
     */
    public final void refreshSelections() {
        for (int i = 0; i < fontViews.size(); i++) {
            boolean active = ImageStudioProject.FONT_NAMES[i].equals(posterText.fontName);
            TextView view = (TextView) fontViews.get(i);
            view.setTextColor(active ? Color.BLACK : Color.WHITE);
            view.setBackground(active ? createRoundedBackground(Color.WHITE, 7.0F) : createRipple());
        }
        String[] alignments = {"left", "center", "right"};
        for (int i = 0; i < alignmentViews.size(); i++) {
            boolean active = alignments[i].equals(posterText.alignment);
            TextView view = (TextView) alignmentViews.get(i);
            view.setTextColor(active ? Color.BLACK : Color.WHITE);
            view.setBackground(active ? createRoundedBackground(Color.WHITE, 7.0F) : createRipple());
        }
        for (int i = 0; i < colorViews.size(); i++) {
            int colorValue = COLOR_PALETTE[i];
            GradientDrawable background = createRoundedBackground(colorValue, 18.0F);
            boolean active = colorValue == posterText.color;
            background.setStroke(dp(active ? 3.0F : 1.0F), active ? ACCENT_COLOR : Color.argb(100, 255, 255, 255));
            ((View) colorViews.get(i)).setBackground(background);
        }
    }

    /**
     * The mask is a solid white rounded rectangle, so the ripple is clipped to the same 7 dp
     * corners as the faint fill beneath it.
     */
    public final RippleDrawable createRipple() {
        return new RippleDrawable(
                ColorStateList.valueOf(Color.argb(46, 255, 255, 255)),
                createRoundedBackground(Color.argb(22, 255, 255, 255), 7.0F),
                createRoundedBackground(Color.WHITE, 7.0F));
    }

    /**
     * The radius goes through dp, so it is rounded to whole pixels before use.
     */
    public final GradientDrawable createRoundedBackground(int color, float radiusDp) {
        GradientDrawable drawable = Messages.ShapeFactory.fromColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    /**
     * A dim, smaller label aligned to the bottom start, so it sits just above the row that follows
     * it.
     */
    public final TextView createSectionHeader(int title) {
        TextView header = createLabel(11.0F, Color.argb(176, 255, 255, 255), getContext().getString(title));
        header.setGravity(Gravity.START | Gravity.BOTTOM);
        return header;
    }

    /**
     * Places a label above a seek bar spanning min to max. Progress is set before the change
     * listener is attached, so the starting value is not reported as a change. The listener
     * receives this panel and the target.
     */
    public final LinearLayout createSlider(int title, int value, int min, int max, IndexedTarget target) {
        LinearLayout wrapper = new LinearLayout(getContext());
        wrapper.setOrientation(LinearLayout.VERTICAL);
        TextView label = createLabel(11.0F, Color.argb(190, 255, 255, 255), getContext().getString(title));
        wrapper.addView(label, new LinearLayout.LayoutParams(-1, dp(22.0F)));
        SeekBar seekBar = new SeekBar(getContext());
        seekBar.setMin(min);
        seekBar.setMax(max);
        seekBar.setProgress(value);
        seekBar.setProgressTintList(ColorStateList.valueOf(Color.WHITE));
        seekBar.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
        seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.argb(55, 255, 255, 255)));
        seekBar.setOnSeekBarChangeListener(new SliderChangeListener2(this, target, 3));
        wrapper.addView(seekBar, new LinearLayout.LayoutParams(-1, dp(40.0F)));
        return wrapper;
    }
}
