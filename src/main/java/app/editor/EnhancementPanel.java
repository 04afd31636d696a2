/*
 * Builds the full-screen layout for one enhancement tool. A top bar holds close, title, undo and
 * redo. A 220dp bottom panel holds a scrollable row of tool items, an intensity slider, a
 * perspective mode picker with reset, and an export button. Above these sit a hidden message
 * bubble and a hidden busy overlay with a cancel button. Buttons report to the single
 * ImageFilterHandler through ImageStudioTask3 with codes 0 to 7, and the slider reports through
 * SliderChangeListener2 with code 2. The static lookups map a tool key to its title string
 * resource.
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
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.List;

import app.camera.ClickAction;
import app.camera.ConstantLookups;
import app.camera.ViewTaskRunnable;
import app.camera.filter.ImageFilterHandler;
import app.input.ClickActionListener;

public final class EnhancementPanel extends FrameLayout {
    public static final int DARK_BACKGROUND = Color.rgb(17, 16, 19);

    public static final int ACCENT_COLOR = Color.rgb(235, 87, 69);

    /**
     * Maps each tool key to its EnhancementItemView in availableTools order; a repeated key keeps
     * only the last view here, while every view is still added to the row.
     */
    public final LinkedHashMap toolButtons = new LinkedHashMap();

    public final ImageButton closeButton;

    public final ToolButton undoButton;

    public final ToolButton redoButton;

    public final TextView intensityLabel;

    public final TextView intensityValue;

    public final SeekBar intensitySeekBar;

    public final TextView automaticButton;

    public final TextView manualButton;

    public final ToolButton resetButton;

    public final TextView exportButton;

    public final TextView messageView;

    public final FrameLayout busyOverlay;

    public final TextView busyText;

    public final ViewTaskRunnable actionHandler;

    public boolean panelVisible;

    /**
     * Children are added in z-order: top bar, bottom panel, message bubble, then the busy overlay
     * last so it draws above the rest. The title comes from
     * ToolboxCatalog.findItem(toolKey).labelRes, not from getTitleResId below.
     */
    public EnhancementPanel(Activity activity, String toolKey, List availableTools, ImageFilterHandler handler) {
        super(activity);
        setClipChildren(false);
        setClipToPadding(false);
        // The panel paints nothing itself; only its children draw, and with clipping off they may
        // draw past their bounds.
        setWillNotDraw(true);

        ViewGroup topBar = new FrameLayout(activity);
        // -1 is MATCH_PARENT and 48 is Gravity.TOP, so the bar spans the full width and is 62dp
        // tall at the top.
        addView(topBar, new LayoutParams(-1, dp(62), 48));

        String closeLabel = activity.getString(2131689564);
        ImageStudioTask3 closeCell = new ImageStudioTask3(handler, 0);
        ImageButton closeBtn = new ImageButton(getContext());
        closeBtn.setImageResource(17301560);
        // -1 is opaque white, so the icon is tinted white.
        closeBtn.setColorFilter(-1);
        closeBtn.setScaleType(ImageView.ScaleType.CENTER);
        closeBtn.setTag("imageStudio.enhancement.close");
        closeBtn.setContentDescription(closeLabel);
        closeBtn.setBackground(createRoundedRipple(Color.TRANSPARENT, 22.0f));
        closeBtn.setClickable(true);
        closeBtn.setFocusable(true);
        closeBtn.setOnClickListener(new ClickActionListener(17, closeCell));
        closeButton = closeBtn;
        topBar.addView(closeButton, new LayoutParams(dp(56), dp(56), Gravity.START | Gravity.CENTER_VERTICAL));

        String title = activity.getString(ToolboxCatalog.findItem(toolKey).labelRes);
        TextView titleLabel = createLabel(17.0f, -1, title, true);
        titleLabel.setGravity(Gravity.CENTER);
        titleLabel.setTag("imageStudio.enhancement.title");
        // 17 is Gravity.CENTER. The 112dp side margins keep the title clear of the 56dp close
        // button on the left and of undo plus redo (52dp + 52dp = 104dp) on the right.
        LayoutParams titleParams = new LayoutParams(-1, dp(44), 17);
        titleParams.leftMargin = dp(112);
        titleParams.rightMargin = dp(112);
        topBar.addView(titleLabel, titleParams);

        String redoLabel = activity.getString(2131689654);
        ImageStudioTask3 redoCell = new ImageStudioTask3(handler, 1);
        redoButton = BoundsMath.createIconButton(getContext(), "imageStudio.enhancement.redo", redoLabel, 3, redoCell);
        topBar.addView(redoButton, new LayoutParams(dp(52), dp(56), Gravity.END | Gravity.CENTER_VERTICAL));

        String undoLabel = activity.getString(2131689666);
        ImageStudioTask3 undoCell = new ImageStudioTask3(handler, 2);
        undoButton = BoundsMath.createIconButton(getContext(), "imageStudio.enhancement.undo", undoLabel, 2, undoCell);
        LayoutParams undoParams = new LayoutParams(dp(52), dp(56), Gravity.END | Gravity.CENTER_VERTICAL);
        // Undo and redo both use gravity END. This 52dp right margin equals redo's width, so undo
        // sits directly left of redo instead of on top of it.
        undoParams.rightMargin = dp(52);
        topBar.addView(undoButton, undoParams);

        FrameLayout bottomPanel = new FrameLayout(activity);
        bottomPanel.setBackgroundColor(DARK_BACKGROUND);
        bottomPanel.setTag("imageStudio.enhancement.panel");
        // 80 is Gravity.BOTTOM. The panel is 220dp tall and pinned to the bottom edge; the top
        // margins below are measured from its top.
        addView(bottomPanel, new LayoutParams(-1, dp(220), 80));

        HorizontalScrollView toolScroll = new HorizontalScrollView(activity);
        toolScroll.setHorizontalScrollBarEnabled(false);
        toolScroll.setFillViewport(false);
        // 2 is OVER_SCROLL_NEVER, so the row shows no overscroll glow.
        toolScroll.setOverScrollMode(2);
        toolScroll.setTag("imageStudio.enhancement.toolScroll");
        LayoutParams scrollParams = new LayoutParams(-1, dp(74), 48);
        scrollParams.topMargin = dp(8);
        bottomPanel.addView(toolScroll, scrollParams);

        android.widget.LinearLayout toolRow = new android.widget.LinearLayout(activity);
        toolRow.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        toolRow.setGravity(Gravity.CENTER_VERTICAL);
        toolRow.setPadding(dp(8), 0, dp(8), 0);
        // Width -2 (WRAP_CONTENT) lets the row grow wider than the scroll view, which is what lets
        // it scroll when many tools are listed.
        toolScroll.addView(toolRow, new LayoutParams(-2, -1));

        java.util.Iterator it = availableTools.iterator();
        while (it.hasNext()) {
            // Each element must be a String, or the cast throws ClassCastException.
            String tool = (String) it.next();
            EnhancementItemView itemView = new EnhancementItemView(this, activity, tool, handler);
            toolButtons.put(tool, itemView);
            android.widget.LinearLayout.LayoutParams itemParams = new android.widget.LinearLayout.LayoutParams(dp(64), dp(60));
            itemParams.leftMargin = dp(4);
            itemParams.rightMargin = dp(4);
            toolRow.addView(itemView, itemParams);
        }

        intensityLabel = createLabel(10.0f, -1, activity.getString(2131689858), false);
        intensityLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        intensityLabel.setTag("imageStudio.enhancement.intensityLabel");
        LayoutParams labelParams = new LayoutParams(-2, dp(20), 48);
        labelParams.leftMargin = dp(16);
        // 82dp is the scroll view's 8dp top margin plus its 74dp height, so the label starts right
        // under the tool row.
        labelParams.topMargin = dp(82);
        bottomPanel.addView(intensityLabel, labelParams);

        // The value text is dim white at alpha 135 and starts empty.
        intensityValue = createLabel(10.0f, Color.argb(135, 255, 255, 255), "", false);
        intensityValue.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        intensityValue.setTag("imageStudio.enhancement.intensityValue");
        LayoutParams valueParams = new LayoutParams(dp(72), dp(20), Gravity.END | Gravity.TOP);
        valueParams.rightMargin = dp(16);
        valueParams.topMargin = dp(82);
        bottomPanel.addView(intensityValue, valueParams);

        intensitySeekBar = new SeekBar(activity);
        // Progress runs from 0 to 1000 and starts at the midpoint, 500.
        intensitySeekBar.setMax(1000);
        intensitySeekBar.setProgress(500);
        intensitySeekBar.setProgressTintList(ColorStateList.valueOf(-1));
        intensitySeekBar.setThumbTintList(ColorStateList.valueOf(-1));
        intensitySeekBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.argb(55, 255, 255, 255)));
        intensitySeekBar.setTag("imageStudio.enhancement.intensity");
        intensitySeekBar.setContentDescription(activity.getString(2131689858));
        // Slider changes and clicks all go to the same handler. Each listener or ImageStudioTask3
        // carries its own integer code.
        intensitySeekBar.setOnSeekBarChangeListener(new SliderChangeListener2(this, handler, 2));
        LayoutParams seekBarParams = new LayoutParams(-1, dp(40), 48);
        seekBarParams.leftMargin = dp(8);
        seekBarParams.rightMargin = dp(8);
        seekBarParams.topMargin = dp(101);
        bottomPanel.addView(intensitySeekBar, seekBarParams);

        // The picker and reset button share the band used by the intensity label and slider. The
        // 76dp right margin leaves room for the 52dp reset button, its 16dp margin and an 8dp gap.
        android.widget.LinearLayout modePicker = new android.widget.LinearLayout(activity);
        modePicker.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        modePicker.setPadding(0, 0, 0, 0);
        modePicker.setTag("imageStudio.perspective.modePicker");
        LayoutParams pickerParams = new LayoutParams(-1, dp(40), 48);
        pickerParams.leftMargin = dp(16);
        pickerParams.rightMargin = dp(76);
        pickerParams.topMargin = dp(88);
        bottomPanel.addView(modePicker, pickerParams);

        String autoLabel = activity.getString(2131690002);
        automaticButton = createTextButton(autoLabel, "imageStudio.perspective.automatic", new ImageStudioTask3(handler, 3));
        // Width 0 with weight 1 on both buttons splits the picker evenly; manual's 2dp left margin
        // leaves a gap between them.
        android.widget.LinearLayout.LayoutParams autoParams = new android.widget.LinearLayout.LayoutParams(0, -1, 1.0f);
        modePicker.addView(automaticButton, autoParams);

        String manualLabel = activity.getString(2131690006);
        manualButton = createTextButton(manualLabel, "imageStudio.perspective.manual", new ImageStudioTask3(handler, 4));
        android.widget.LinearLayout.LayoutParams manualParams = new android.widget.LinearLayout.LayoutParams(0, -1, 1.0f);
        manualParams.leftMargin = dp(2);
        modePicker.addView(manualButton, manualParams);

        String resetLabel = activity.getString(2131690007);
        ImageStudioTask3 resetCell = new ImageStudioTask3(handler, 5);
        resetButton = BoundsMath.createIconButton(getContext(), "imageStudio.perspective.reset", resetLabel, 2, resetCell);
        LayoutParams resetParams = new LayoutParams(dp(52), dp(40), Gravity.END | Gravity.TOP);
        resetParams.rightMargin = dp(16);
        resetParams.topMargin = dp(88);
        bottomPanel.addView(resetButton, resetParams);

        String exportLabel = activity.getString(2131689969);
        exportButton = createTextButton(exportLabel, "imageStudio.enhancement.export", new ImageStudioTask3(handler, 6));
        exportButton.setTextSize(14.0f);
        exportButton.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        // The 50dp export button sits 8dp above the bottom edge of the panel.
        LayoutParams exportParams = new LayoutParams(-1, dp(50), 80);
        exportParams.leftMargin = dp(16);
        exportParams.rightMargin = dp(16);
        exportParams.bottomMargin = dp(8);
        bottomPanel.addView(exportButton, exportParams);

        messageView = createLabel(12.0f, -1, "", false);
        messageView.setGravity(Gravity.CENTER);
        GradientDrawable messageShape = Messages.ShapeFactory.createSolidShape(Color.argb(236, 35, 34, 38));
        messageShape.setCornerRadius(dp(7));
        messageView.setBackground(messageShape);
        messageView.setVisibility(View.GONE);
        messageView.setTag("imageStudio.enhancement.message");
        actionHandler = new ViewTaskRunnable(12, this);
        LayoutParams msgParams = new LayoutParams(-1, dp(50), 80);
        msgParams.leftMargin = dp(24);
        msgParams.rightMargin = dp(24);
        // 228dp is the 220dp bottom panel plus 8dp, so the bubble floats just above the panel; it
        // is added to this frame, not to the panel.
        msgParams.bottomMargin = dp(228);
        addView(messageView, msgParams);

        FrameLayout overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(Color.argb(165, 0, 0, 0));
        overlay.setClickable(true);
        overlay.setFocusable(true);
        overlay.setVisibility(View.GONE);
        overlay.setTag("imageStudio.enhancement.busyOverlay");
        // The overlay matches the parent and has gravity 0 (none). Added last, it covers every
        // control when shown, and being clickable and focusable it takes taps that would otherwise
        // reach the views beneath. It starts GONE.
        addView(overlay, new LayoutParams(-1, -1, 0));
        busyOverlay = overlay;

        android.widget.LinearLayout busyContent = new android.widget.LinearLayout(activity);
        busyContent.setOrientation(android.widget.LinearLayout.VERTICAL);
        busyContent.setGravity(Gravity.CENTER_HORIZONTAL);
        ProgressBar progressBar = new ProgressBar(activity);
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(-1));
        busyContent.addView(progressBar, new android.widget.LinearLayout.LayoutParams(dp(34), dp(34)));

        busyText = createLabel(12.0f, -1, "", false);
        busyText.setGravity(Gravity.CENTER);
        android.widget.LinearLayout.LayoutParams busyTextParams = new android.widget.LinearLayout.LayoutParams(dp(260), dp(40));
        busyTextParams.topMargin = dp(4);
        busyContent.addView(busyText, busyTextParams);

        String cancelLabel = activity.getString(2131689964);
        ImageStudioTask3 cancelCell = new ImageStudioTask3(handler, 7);
        TextView cancelBtn = createTextButton(cancelLabel, "imageStudio.enhancement.cancel", cancelCell);
        cancelBtn.setTextSize(11.0f);
        busyContent.addView(cancelBtn, new android.widget.LinearLayout.LayoutParams(dp(132), dp(48)));

        // -2 is WRAP_CONTENT and 17 is Gravity.CENTER, so the spinner, text and cancel button are
        // centred as one group.
        busyOverlay.addView(busyContent, new LayoutParams(-2, -2, 17));
    }

    /**
     * Turns lookupTitleResId's 0 result into an error. "hdr" returns its resource id, while an
     * unknown key such as "blur" throws IllegalArgumentException naming the key.
     */
    public static int getTitleResId(String toolKey) {
        int resId = lookupTitleResId(toolKey);
        if (resId != 0) {
            return resId;
        }
        throw new IllegalArgumentException(ConstantLookups.concatStrings("Unknown enhancement title: ", toolKey));
    }

    /**
     * Returns 0 for any key not listed, including null, because each test calls equals on the
     * literal. shadowCleanup and documentCleanup map to the same resource.
     */
    public static int lookupTitleResId(String toolKey) {
        if ("dehaze".equals(toolKey)) return 2131690118;
        if ("clarity".equals(toolKey)) return 2131690113;
        if ("lowLight".equals(toolKey)) return 2131690128;
        if ("backlight".equals(toolKey)) return 2131690108;
        if ("hdr".equals(toolKey)) return 2131690124;
        if ("colorCorrection".equals(toolKey)) return 2131690114;
        if ("denoise".equals(toolKey)) return 2131690119;
        if ("moireReduction".equals(toolKey)) return 2131690129;
        if ("perspective".equals(toolKey)) return 2131690135;
        if ("shadowCleanup".equals(toolKey)) return 2131690142;
        if ("documentCleanup".equals(toolKey)) return 2131690142;
        if ("textSharpen".equals(toolKey)) return 2131690150;
        if ("superResolution".equals(toolKey)) return 2131690148;
        if ("aiDenoise".equals(toolKey)) return 2131690106;
        if ("deblur".equals(toolKey)) return 2131690117;
        if ("oldPhotoRestore".equals(toolKey)) return 2131690132;
        if ("colorize".equals(toolKey)) return 2131690115;
        if ("inpaint".equals(toolKey)) return 2131690125;
        if ("reflectionReduction".equals(toolKey)) return 2131690140;
        return 0;
    }

    /**
     * Scales by screen density and rounds. At density 2.75, dp(62) is 170.5, which Math.round
     * turns into 171 pixels.
     */
    public final int dp(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * A selected view gets white bold text on a 48-alpha white background. An unselected view gets
     * 150-alpha white normal text on a 24-alpha background, the same background createTextButton
     * starts with.
     */
    public final void setToolSelected(TextView view, boolean selected) {
        view.setSelected(selected);
        view.setTextColor(selected ? -1 : Color.argb(150, 255, 255, 255));
        view.setTypeface(Typeface.create("sans-serif-medium", selected ? Typeface.BOLD : Typeface.NORMAL));
        view.setBackground(createRoundedRipple(selected ? Color.argb(48, 255, 255, 255) : Color.argb(24, 255, 255, 255), 7.0f));
    }

    /**
     * The rounded box is the visible content, and the opaque mask shares its radius. That keeps
     * the 38-alpha white ripple inside the rounded corners.
     */
    public final RippleDrawable createRoundedRipple(int color, float radiusDp) {
        ColorStateList ripple = ColorStateList.valueOf(Color.argb(38, 255, 255, 255));
        GradientDrawable box = Messages.ShapeFactory.createSolidShape(color);
        box.setCornerRadius(dp(radiusDp));
        GradientDrawable cornersMask = new GradientDrawable();
        cornersMask.setColor(-1);
        cornersMask.setCornerRadius(dp(radiusDp));
        return new RippleDrawable(ripple, box, cornersMask);
    }

    public final TextView createLabel(float sizeSp, int color, String text, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(sizeSp);
        // Dropping font padding lets text fit tight heights such as the 20dp intensity rows.
        view.setIncludeFontPadding(false);
        view.setLetterSpacing(0.0f);
        view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        return view;
    }

    /**
     * Makes an 11sp centred label act as a button. Its text doubles as the content description,
     * and clicks run clickAction through ClickAction with code 9.
     */
    public final TextView createTextButton(String text, String tag, Runnable clickAction) {
        TextView button = createLabel(11.0f, -1, text, false);
        button.setGravity(Gravity.CENTER);
        button.setTag(tag);
        button.setContentDescription(text);
        button.setClickable(true);
        button.setFocusable(true);
        button.setBackground(createRoundedRipple(Color.argb(24, 255, 255, 255), 7.0f));
        button.setOnClickListener(new ClickAction(clickAction, 9));
        return button;
    }
}
