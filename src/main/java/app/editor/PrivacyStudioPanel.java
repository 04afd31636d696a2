/*
 * Builds the privacy editor's on-screen controls entirely in code and exposes every piece as a
 * public field so the owning editor can update text, visibility and selection later. The root
 * stacks, in drawing order, a 62dp top bar (close, title, undo, redo), a 342dp bottom panel
 * (region count, effect and shape toggles, strength and brush-size sliders, Done), a hidden
 * message bubble and a hidden full-screen busy overlay. Buttons forward to the host through
 * PanelActionTask2 objects built with the host and a distinct integer, and both sliders report
 * through IntensityListener with index 0 or 1. Region, stroke-undo and clear actions live in a
 * PopupWindow that is not added to the view tree.
 */
package app.editor;

import com.mm.camera.R;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import app.camera.ClickAction;
import app.camera.ViewTaskRunnable;
import app.strings.StringResources;
import util.MessageBuilder;

public final class PrivacyStudioPanel extends FrameLayout {
    public static final int panelColor = Color.rgb(17, 16, 19);
    public static final int accentColor = Color.rgb(235, 87, 69);
    public final FrameLayout panel;
    public final TextView title;
    public final ImageButton closeButton;
    public final ToolButton undoButton;
    public final ToolButton redoButton;
    public final TextView countLabel;
    public final TextView messageView;
    public final FrameLayout busyOverlay;
    public final android.widget.TextView busyText;
    public final PopupWindow popup;
    public final TextView previousButton;
    public final TextView nextButton;
    public final TextView addButton;
    public final TextView deleteButton;
    public final TextView doneButton;
    public final TextView effectButton;
    public final TextView blurButton;
    public final TextView shapeButton;
    public final TextView brushButton;
    public final TextView undoStrokeButton;
    public final TextView clearButton;
    public final LinearLayout effectRow;
    public final SeekBar strengthSeekBar;
    public final TextView strengthLabel;
    public final TextView strengthValue;
    public final TextView brushSizeLabel;
    public final TextView brushSizeValue;
    public final SeekBar brushSizeSeekBar;
    public final TextView modeLabel;
    public final TextView effectLabel;
    public final View divider;
    public final View divider2;
    /**
     * Created once in the constructor from this panel; it is not posted or removed anywhere in
     * this class.
     */
    public final ViewTaskRunnable dismissTask;
    /** Set while the workspace moves the sliders itself, so their listeners ignore it. */
    public boolean updatingSliders;
    /**
     * Matches the 342dp height given to the panel's layout params in the constructor.
     */
    public int panelHeight = 342;
    /** The brush-size row offset last laid out (dp); MIN_VALUE until the first layout. */
    public int sliderOffset = Integer.MIN_VALUE;

    public PrivacyStudioPanel(Activity activity, final EditorEventAdapter host) {
        super(activity);
        // The root draws nothing itself, and with clipping off, children may draw outside its
        // bounds.
        setWillNotDraw(true);
        setClipChildren(false);

        FrameLayout top = new FrameLayout(activity);
        // -1 is MATCH_PARENT and gravity 48 is TOP, so the bar spans the full width along the top
        // edge.
        addView(top, new FrameLayout.LayoutParams(-1, dpToPx(62), 48));

        String cancelLabel = activity.getString(R.string.common_close);
        closeButton = new ImageButton(getContext());
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        // -1 is opaque white (0xFFFFFFFF), so the system close icon is tinted white.
        closeButton.setColorFilter(-1);
        closeButton.setScaleType(android.widget.ImageView.ScaleType.CENTER);
        closeButton.setTag("imageStudio.privacy.close");
        closeButton.setContentDescription(cancelLabel);
        closeButton.setBackground(createRippleBackground(Color.TRANSPARENT, 22));
        closeButton.setOnClickListener(new app.input.ClickActionListener(20, new PanelActionTask2(host, 0)));
        // Gravity 8388627 is START | CENTER_VERTICAL, which places the 56dp touch target at the
        // leading edge of the bar.
        top.addView(closeButton, new FrameLayout.LayoutParams(dpToPx(56), dpToPx(56), 8388627));

        title = createLabel(17, -1, "", true);
        title.setGravity(Gravity.CENTER);
        title.setTag("imageStudio.privacy.title");
        // The title spans the full width and is added after the close button, so it sits above it
        // in z-order; its text stays centered over the whole bar.
        top.addView(title, new FrameLayout.LayoutParams(-1, dpToPx(44), 17));

        // Gravity 8388629 is END | CENTER_VERTICAL, which puts redo at the trailing edge.
        redoButton = BoundsMath.createIconButton(getContext(), "imageStudio.privacy.redo", activity.getString(R.string.common_redo), 3, new PanelActionTask2(host, 13));
        top.addView(redoButton, new FrameLayout.LayoutParams(dpToPx(52), dpToPx(56), 8388629));

        undoButton = BoundsMath.createIconButton(getContext(), "imageStudio.privacy.undo", activity.getString(R.string.common_undo), 2, new PanelActionTask2(host, 14));
        FrameLayout.LayoutParams undoParams = new FrameLayout.LayoutParams(dpToPx(52), dpToPx(56), 8388629);
        // The right margin equals redo's 52dp width, so undo sits directly beside it; if either
        // width changes, this margin must change with it.
        undoParams.rightMargin = dpToPx(52);
        top.addView(undoButton, undoParams);

        panel = new FrameLayout(activity);
        panel.setBackgroundColor(panelColor);
        panel.setTag("imageStudio.privacy.panel");
        // Gravity 80 is BOTTOM, which anchors the 342dp panel to the bottom of the root.
        addView(panel, new FrameLayout.LayoutParams(-1, dpToPx(342), 80));

        // Pop-up menu with the region and stroke actions
        LinearLayout menu = new LinearLayout(activity);
        // Orientation 1 is vertical, so menu rows stack in the order they are added: previous,
        // next, add, delete, and then the two stroke rows appended further down.
        menu.setOrientation(1);
        menu.setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4));
        menu.setBackground(createRoundedBackground(Color.rgb(40, 39, 42), 6));
        previousButton = createRegionButton(R.string.editor_removal_previous, new PanelActionTask2(host, 1), "imageStudio.privacy.region.previous");
        nextButton = createRegionButton(R.string.editor_removal_next, new PanelActionTask2(host, 2), "imageStudio.privacy.region.next");
        addButton = createRegionButton(R.string.editor_removal_add, new PanelActionTask2(host, 3), "imageStudio.privacy.region.add");
        deleteButton = createRegionButton(R.string.editor_removal_delete, new PanelActionTask2(host, 4), "imageStudio.privacy.region.delete");
        // Delete is the only menu row in the accent color.
        deleteButton.setTextColor(accentColor);
        menu.addView(previousButton, new LinearLayout.LayoutParams(-1, dpToPx(48)));
        menu.addView(nextButton, new LinearLayout.LayoutParams(-1, dpToPx(48)));
        menu.addView(addButton, new LinearLayout.LayoutParams(-1, dpToPx(48)));
        menu.addView(deleteButton, new LinearLayout.LayoutParams(-1, dpToPx(48)));
        // The popup is 184dp wide, -2 (WRAP_CONTENT) tall and focusable; the transparent
        // background drawable leaves the menu's own rounded background visible while outside
        // touches can still dismiss it.
        popup = new PopupWindow(menu, dpToPx(184), -2, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setElevation(dpToPx(8));

        countLabel = createLabel(12, -1, "", true);
        countLabel.setGravity(Gravity.CENTER);
        countLabel.setTag("imageStudio.privacy.region.count");
        countLabel.setClickable(true);
        countLabel.setFocusable(true);
        countLabel.setBackground(createRippleBackground(Color.argb(26, 255, 255, 255), 6));
        // The count label's click goes to this panel through code 19, not to the host.
        countLabel.setOnClickListener(new app.input.ClickActionListener(19, this));
        // Gravity 8388661 is TOP | END: a 132x48dp box, 8dp from the top and 16dp in from the
        // right edge.
        FrameLayout.LayoutParams countParams = new FrameLayout.LayoutParams(dpToPx(132), dpToPx(48), 8388661);
        countParams.topMargin = dpToPx(8);
        countParams.rightMargin = dpToPx(16);
        panel.addView(countLabel, countParams);

        modeLabel = createLabel(10, Color.argb(130, 255, 255, 255), "", false);
        modeLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        modeLabel.setTag("imageStudio.privacy.modeLabel");
        TextView shapeLabel = createLabel(10, Color.argb(130, 255, 255, 255), activity.getString(R.string.editor_removal_shape_label), false);
        shapeLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        shapeLabel.setTag("imageStudio.privacy.shapeLabel");
        LinearLayout labels = new LinearLayout(activity);
        // This row uses the same layout as modeRow below (two weight-1 halves around an 8dp
        // divider), so each caption lines up over its button group.
        labels.setOrientation(0);
        labels.addView(modeLabel, new LinearLayout.LayoutParams(0, -1, 1));
        divider = new View(activity);
        // The divider is 8dp wide and 1 pixel tall; it only makes the gap between the two halves.
        labels.addView(divider, new LinearLayout.LayoutParams(dpToPx(8), 1));
        labels.addView(shapeLabel, new LinearLayout.LayoutParams(0, -1, 1));
        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(-1, dpToPx(20), 48);
        labelParams.leftMargin = dpToPx(16);
        labelParams.rightMargin = dpToPx(16);
        // The captions start 64dp down, just below the count label's 8dp + 48dp.
        labelParams.topMargin = dpToPx(64);
        panel.addView(labels, labelParams);

        LinearLayout modeRow = new LinearLayout(activity);
        modeRow.setOrientation(0);
        effectRow = new LinearLayout(activity);
        effectRow.setOrientation(0);
        effectRow.setBackground(createRoundedBackground(Color.argb(25, 255, 255, 255), 6));
        LinearLayout shapeRow = new LinearLayout(activity);
        shapeRow.setOrientation(0);
        shapeRow.setBackground(createRoundedBackground(Color.argb(25, 255, 255, 255), 6));
        effectButton = createSmallButton(R.string.editor_removal_effect, new PanelActionTask2(host, 5), "imageStudio.privacy.effect");
        blurButton = createSmallButton(R.string.common_blur, new PanelActionTask2(host, 6), "imageStudio.privacy.effect.blur");
        shapeButton = createSmallButton(R.string.editor_removal_shape, new PanelActionTask2(host, 7), "imageStudio.removal.shape");
        brushButton = createSmallButton(R.string.editor_removal_brush, new PanelActionTask2(host, 8), "imageStudio.removal.shape.brush");
        effectRow.addView(effectButton, new LinearLayout.LayoutParams(0, -1, 1));
        effectRow.addView(blurButton, new LinearLayout.LayoutParams(0, -1, 1));
        shapeRow.addView(shapeButton, new LinearLayout.LayoutParams(0, -1, 1));
        shapeRow.addView(brushButton, new LinearLayout.LayoutParams(0, -1, 1));
        // effectRow is a field so the owner can reach it later, while shapeRow stays local.
        modeRow.addView(effectRow, new LinearLayout.LayoutParams(0, -1, 1));
        divider2 = new View(activity);
        modeRow.addView(divider2, new LinearLayout.LayoutParams(dpToPx(8), 1));
        modeRow.addView(shapeRow, new LinearLayout.LayoutParams(0, -1, 1));
        FrameLayout.LayoutParams modeParams = new FrameLayout.LayoutParams(-1, dpToPx(48), 48);
        modeParams.leftMargin = dpToPx(16);
        modeParams.rightMargin = dpToPx(16);
        // 88dp = 64dp caption top + 20dp caption height + 4dp gap.
        modeParams.topMargin = dpToPx(88);
        panel.addView(modeRow, modeParams);

        // These two buttons are built after the mode row but are appended to the popup menu, so
        // they appear below Delete.
        undoStrokeButton = createRegionButton(R.string.editor_removal_undo_stroke, new PanelActionTask2(host, 9), "imageStudio.removal.undoStroke");
        clearButton = createRegionButton(R.string.editor_removal_clear, new PanelActionTask2(host, 10), "imageStudio.removal.clear");
        menu.addView(undoStrokeButton, new LinearLayout.LayoutParams(-1, dpToPx(48)));
        menu.addView(clearButton, new LinearLayout.LayoutParams(-1, dpToPx(48)));

        // The effect caption shares the 64dp caption line at the top-end corner; it is added after
        // the captions, so it draws over the right part of the shape caption.
        effectLabel = createLabel(10, accentColor, activity.getString(R.string.editor_removal_effect_value), true);
        effectLabel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams effectLabelParams = new FrameLayout.LayoutParams(-2, dpToPx(20), 8388661);
        effectLabelParams.rightMargin = dpToPx(16);
        effectLabelParams.topMargin = dpToPx(64);
        panel.addView(effectLabel, effectLabelParams);

        strengthLabel = createLabel(10, -1, "", false);
        strengthLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        strengthLabel.setTag("imageStudio.privacy.effectStrengthLabel");
        FrameLayout.LayoutParams strengthLabelParams = new FrameLayout.LayoutParams(-2, dpToPx(20), 48);
        strengthLabelParams.leftMargin = dpToPx(16);
        // 150dp = mode row top 88dp + 48dp height + a 14dp gap.
        strengthLabelParams.topMargin = dpToPx(150);
        panel.addView(strengthLabel, strengthLabelParams);

        strengthValue = createLabel(10, Color.argb(130, 255, 255, 255), "", false);
        strengthValue.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        strengthValue.setTag("imageStudio.privacy.effectStrengthValue");
        FrameLayout.LayoutParams strengthValueParams = new FrameLayout.LayoutParams(dpToPx(88), dpToPx(20), 8388661);
        strengthValueParams.rightMargin = dpToPx(16);
        strengthValueParams.topMargin = dpToPx(150);
        panel.addView(strengthValue, strengthValueParams);

        strengthSeekBar = new SeekBar(activity);
        strengthSeekBar.setTag("imageStudio.privacy.effectStrength");
        // Both sliders run from 0 to 1000. Any scaling of that range happens in IntensityListener
        // or the host, not here.
        strengthSeekBar.setMax(1000);
        strengthSeekBar.setProgressTintList(ColorStateList.valueOf(-1));
        strengthSeekBar.setThumbTintList(ColorStateList.valueOf(-1));
        strengthSeekBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.argb(55, 255, 255, 255)));
        strengthSeekBar.setOnSeekBarChangeListener(new IntensityListener(this, host, 0));
        FrameLayout.LayoutParams strengthParams = new FrameLayout.LayoutParams(-1, dpToPx(38), 48);
        strengthParams.leftMargin = dpToPx(8);
        strengthParams.rightMargin = dpToPx(8);
        // 171dp = strength caption top 150dp + 20dp + 1dp. The sliders use 8dp side margins,
        // unlike the 16dp used by the captions.
        strengthParams.topMargin = dpToPx(171);
        panel.addView(strengthSeekBar, strengthParams);

        brushSizeLabel = createLabel(10, -1, activity.getString(R.string.editor_removal_brush_size), false);
        brushSizeLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        brushSizeLabel.setTag("imageStudio.privacy.brushSizeLabel");
        FrameLayout.LayoutParams brushLabelParams = new FrameLayout.LayoutParams(-2, dpToPx(20), 48);
        brushLabelParams.leftMargin = dpToPx(16);
        // 210dp = slider top 171dp + 38dp height + 1dp, so the brush block repeats the strength
        // block's spacing.
        brushLabelParams.topMargin = dpToPx(210);
        panel.addView(brushSizeLabel, brushLabelParams);

        brushSizeValue = createLabel(10, Color.argb(130, 255, 255, 255), "", false);
        brushSizeValue.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        brushSizeValue.setTag("imageStudio.privacy.brushSizeValue");
        FrameLayout.LayoutParams brushValueParams = new FrameLayout.LayoutParams(dpToPx(88), dpToPx(20), 8388661);
        brushValueParams.rightMargin = dpToPx(16);
        brushValueParams.topMargin = dpToPx(210);
        panel.addView(brushSizeValue, brushValueParams);

        brushSizeSeekBar = new SeekBar(activity);
        brushSizeSeekBar.setTag("imageStudio.privacy.brushSize");
        brushSizeSeekBar.setContentDescription(activity.getString(R.string.editor_removal_brush_size));
        brushSizeSeekBar.setMax(1000);
        brushSizeSeekBar.setProgressTintList(ColorStateList.valueOf(-1));
        brushSizeSeekBar.setThumbTintList(ColorStateList.valueOf(-1));
        brushSizeSeekBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.argb(55, 255, 255, 255)));
        brushSizeSeekBar.setOnSeekBarChangeListener(new IntensityListener(this, host, 1));
        FrameLayout.LayoutParams brushParams = new FrameLayout.LayoutParams(-1, dpToPx(38), 48);
        brushParams.leftMargin = dpToPx(8);
        brushParams.rightMargin = dpToPx(8);
        // This slider ends at 269dp, which leaves a gap above the Done button (50dp tall with an
        // 8dp bottom margin, so it occupies 284dp to 334dp of the 342dp panel).
        brushParams.topMargin = dpToPx(231);
        panel.addView(brushSizeSeekBar, brushParams);

        // Done gets its text by the string key "common.done" through StringResources, while the
        // other labels use R.string resources.
        doneButton = createButton(StringResources.get(activity, "common.done"), "imageStudio.privacy.export", new PanelActionTask2(host, 11));
        doneButton.setTextSize(14);
        doneButton.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        FrameLayout.LayoutParams doneParams = new FrameLayout.LayoutParams(-1, dpToPx(50), 80);
        doneParams.leftMargin = dpToPx(16);
        doneParams.rightMargin = dpToPx(16);
        doneParams.bottomMargin = dpToPx(8);
        panel.addView(doneButton, doneParams);

        messageView = createLabel(12, -1, "", false);
        messageView.setGravity(Gravity.CENTER);
        messageView.setBackground(createRoundedBackground(Color.argb(236, 35, 34, 38), 7));
        // The message bubble starts hidden and is added to the root, not the panel, so it can sit
        // above the panel.
        messageView.setVisibility(View.GONE);
        messageView.setTag("imageStudio.privacy.message");
        dismissTask = new ViewTaskRunnable(14, this);
        FrameLayout.LayoutParams messageParams = new FrameLayout.LayoutParams(-1, dpToPx(50), 80);
        messageParams.leftMargin = dpToPx(24);
        messageParams.rightMargin = dpToPx(24);
        // A bottom margin of 350dp = the 342dp panel height + 8dp, which floats the bubble just
        // above the panel; if the panel height changes, this value must change with it.
        messageParams.bottomMargin = dpToPx(350);
        addView(messageView, messageParams);

        // Full-screen overlay with a spinner, a text and a cancel button; hidden at first
        busyOverlay = new FrameLayout(activity);
        busyOverlay.setBackgroundColor(Color.argb(165, 0, 0, 0));
        // A clickable overlay consumes touches, so while it is visible, taps cannot reach the
        // editor controls beneath it.
        busyOverlay.setClickable(true);
        busyOverlay.setFocusable(true);
        busyOverlay.setVisibility(View.GONE);
        busyOverlay.setTag("imageStudio.privacy.busyOverlay");
        // Added last, so the overlay draws above every other child; gravity 0 with MATCH_PARENT in
        // both directions covers the whole root.
        addView(busyOverlay, new FrameLayout.LayoutParams(-1, -1, 0));
        LinearLayout busyPanel = new LinearLayout(activity);
        busyPanel.setOrientation(1);
        busyPanel.setGravity(Gravity.CENTER_HORIZONTAL);
        ProgressBar progress = new ProgressBar(activity);
        progress.setIndeterminateTintList(ColorStateList.valueOf(-1));
        busyPanel.addView(progress, new LinearLayout.LayoutParams(dpToPx(34), dpToPx(34)));
        busyText = createLabel(12, -1, "", false);
        busyText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams busyTextParams = new LinearLayout.LayoutParams(dpToPx(260), dpToPx(40));
        busyTextParams.topMargin = dpToPx(4);
        busyPanel.addView(busyText, busyTextParams);
        // The busy overlay's cancel button is not kept in a field; it reaches the host only
        // through its PanelActionTask2.
        busyPanel.addView(createButton(activity.getString(R.string.common_cancel), "imageStudio.privacy.cancel", new PanelActionTask2(host, 12)), new LinearLayout.LayoutParams(dpToPx(132), dpToPx(48)));
        busyOverlay.addView(busyPanel, new FrameLayout.LayoutParams(-2, -2, 17));
    }

    /**
     * Compact variant for the half-width toggle cells: 11sp, a single line and 2dp side padding,
     * so labels fit in narrow cells.
     */
    public final TextView createSmallButton(int text, Runnable action, String tag) {
        TextView button = createButton(getContext().getString(text), tag, action);
        button.setTextSize(11);
        button.setMaxLines(1);
        button.setPadding(dpToPx(2), 0, dpToPx(2), 0);
        return button;
    }

    /**
     * Menu rows wrap the caller's action in an ActionRunnable built with this panel, then
     * left-align the text with 14dp padding.
     */
    public final TextView createRegionButton(int text, Runnable action, String tag) {
        TextView button = createButton(getContext().getString(text), tag, new ActionRunnable(7, this, action));
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setPadding(dpToPx(14), 0, dpToPx(14), 0);
        return button;
    }

    /**
     * Shared base for every text button here: 12sp bold white text, a content description equal to
     * the text, a 6dp ripple background and a click handler through ClickAction with code 12.
     */
    public final TextView createButton(String text, String tag, Runnable action) {
        TextView button = createLabel(12, -1, text, true);
        button.setGravity(Gravity.CENTER);
        button.setTag(tag);
        button.setContentDescription(text);
        button.setClickable(true);
        button.setFocusable(true);
        button.setBackground(createRippleBackground(Color.argb(26, 255, 255, 255), 6));
        button.setOnClickListener(new ClickAction(action, 12));
        return button;
    }

    /**
     * textSize is in sp, since TextView.setTextSize(float) uses that unit. Font padding and letter
     * spacing are turned off so the text fills the fixed-height dp boxes it is placed in.
     */
    public final TextView createLabel(float textSize, int color, String text, boolean bold) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(color);
        label.setTextSize(textSize);
        label.setIncludeFontPadding(false);
        label.setLetterSpacing(0);
        label.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        return label;
    }

    /**
     * Takes a GradientDrawable for the color from Messages.ShapeFactory.solid and rounds its
     * corners by radius, which is in dp and converted here.
     */
    public final GradientDrawable createRoundedBackground(int color, float radius) {
        GradientDrawable drawable = Messages.ShapeFactory.solid(color);
        drawable.setCornerRadius(dpToPx(radius));
        return drawable;
    }

    /**
     * The base supplies the visible fill. The opaque white mask of the same radius limits the
     * ripple to the rounded shape, even when the base color is transparent. The ripple itself is
     * white at alpha 38.
     */
    public final RippleDrawable createRippleBackground(int color, float radius) {
        GradientDrawable base = createRoundedBackground(color, radius);
        GradientDrawable mask = createRoundedBackground(-1, radius);
        return new RippleDrawable(ColorStateList.valueOf(Color.argb(38, 255, 255, 255)), base, mask);
    }

    /**
     * Scales by the screen density and rounds to the nearest pixel: at density 2.75, 62dp gives
     * 170.5, which Math.round turns into 171px.
     */
    public final int dpToPx(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Selected buttons get a white rounded fill with black text; unselected ones get a transparent
     * fill with white text at alpha 190. A new ripple background replaces the old one on every
     * call.
     */
    public final void setButtonState(TextView button, boolean selected, boolean enabled) {
        button.setSelected(selected);
        button.setEnabled(enabled);
        button.setBackground(createRippleBackground(selected ? Color.WHITE : Color.TRANSPARENT, (float) 6));
        button.setTextColor(selected ? Color.BLACK : Color.argb(190, 255, 255, 255));
        // The content description is rebuilt from the current text, so call this after changing a
        // button's text. A selected button is read as "name, " followed by the selected string.
        String name = button.getText().toString();
        button.setContentDescription(selected ? MessageBuilder.start(name, ", ").append(getContext().getString(R.string.access_selected)).toString() : name);
    }
}
