/*
 * Builds a vertical mask-editing panel with a slider row above a row of three tool buttons. When
 * the action is "blurMask", the row shows a strength slider with a percent readout; otherwise it
 * shows the brush-size slider. The sliders and buttons all read and write the shared
 * NumericEditState. The two mode buttons mirror state.enabled: false selects brush and true
 * selects rectangle. refreshSelection restyles the buttons from that flag and, outside blur mode,
 * hides the slider row while rectangle is active. During a gesture, touches are held back from the
 * parent so slider drags are not taken by an enclosing scroller.
 */
package app.editor;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.camera.ClickActionListener;
import app.strings.StringResources;

public final class MaskControlPanel extends LinearLayout {
  public static final int MODE_NONE = 0;
  public final NumericEditState state;
  public final LinearLayout brushButton;
  public final LinearLayout rectButton;
  public final LinearLayout sliderRow;
  /**
   * Fixed at construction; it chooses which slider the row holds and whether refreshSelection may
   * hide the row.
   */
  public final boolean blurMode;
  /**
   * Screen density captured once and used by dp for every size in the panel.
   */
  public final float density;

  public MaskControlPanel(Context context, String action, NumericEditState state,
      EditListener host) {
    super(context);
    this.state = state;
    this.density = getResources().getDisplayMetrics().density;
    // Only the exact string "blurMask" enables blur mode; any other action, including null, gives
    // brush mode, because equals is called on the literal.
    this.blurMode = "blurMask".equals(action);
    setOrientation(VERTICAL);
    setGravity(Gravity.CENTER_VERTICAL);
    setPadding(0, 0, 0, dp(4));

    sliderRow = new LinearLayout(context);
    sliderRow.setGravity(Gravity.CENTER_VERTICAL);
    TextView label = new TextView(context);
    label.setText(StringResources.get(context, blurMode ? "image_studio.mask_blur_amount" : "image_studio.mask_brush_size"));
    label.setTextColor(Color.WHITE);
            label.setTextSize(12);
    label.setGravity(Gravity.CENTER_VERTICAL);
    label.setIncludeFontPadding(false);
    label.setSingleLine(true);
    label.setPadding(dp(12), 0, dp(8), 0);
    sliderRow.addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, dp(32)));
    if (blurMode) {
      SeekBar strength = createSeekBar(1000, "imageStudio.selectionMask.strength");
      strength.setContentDescription(StringResources.get(getContext(), "image_studio.mask_blur_amount"));
      // Maps offset linearly from 0.005..0.25 onto progress 0..1000, so offset 0.1275 gives
      // (0.1225 / 0.245) * 1000 = 500.
      strength.setProgress((int) Math.round((state.offset - .005d) / .245d * 1000d));
      sliderRow.addView(strength, new LayoutParams(0, dp(44), 1));
      TextView value = new TextView(context);
      value.setTextColor(Color.WHITE);
            value.setTextSize(12);
      value.setGravity(Gravity.CENTER);
      // The readout is relative to the 0.25 maximum, so offset 0.1275 shows 51%.
      value.setText(Math.round(state.offset / 0.25d * 100d) + "%");
      sliderRow.addView(value, new LayoutParams(dp(42), dp(44)));
      // The listener also gets the readout view so it can update the percentage while dragging.
      strength.setOnSeekBarChangeListener(new SliderListener3(host, state, value));
    }
    // The brush slider is always created and wired to state, but it is only added to the row when
    // not in blur mode.
    SeekBar brush = createSeekBar(88, "imageStudio.selectionMask.size");
    brush.setContentDescription(StringResources.get(getContext(), "image_studio.mask_brush_size"));
    // Brush size runs from 8 to 96 on progress 0..88, so amount 40 gives progress 32.
    brush.setProgress((int) Math.round(state.amount - 8d));
    brush.setOnSeekBarChangeListener(new SeekBarListener(3, state));
    if (!blurMode) sliderRow.addView(brush, new LayoutParams(0, dp(44), 1));
    addView(sliderRow, new LayoutParams(LayoutParams.MATCH_PARENT, dp(44)));

    LinearLayout buttons = new LinearLayout(context);
    buttons.setOrientation(HORIZONTAL);
    buttons.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    brushButton = createToolButton("brush", "\u6d82\u62b9");
    rectButton = createToolButton("rectangle", "\u6846\u9009");
    LinearLayout clearButton = createToolButton("reset", "\u91cd\u7f6e");
    // Each button is a 54dp square; the first two get an 8dp end margin and the last gets none.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(54), dp(54));
    lp.setMarginEnd(dp(8));
    buttons.addView(brushButton, lp);

    // A fresh params object is made for the second button instead of handing the same instance to
    // two children.
    lp = new LinearLayout.LayoutParams(dp(54), dp(54));
    lp.setMarginEnd(dp(8));
    buttons.addView(rectButton, lp);

    buttons.addView(clearButton, new LinearLayout.LayoutParams(dp(54), dp(54)));
    // Index 0 selects brush mode and 1 selects rectangle mode, matching the false/true reading of
    // state.enabled in refreshSelection.
    brushButton.setOnClickListener(new SelectionModeClickListener(this, state, host, 0));
    rectButton.setOnClickListener(new SelectionModeClickListener(this, state, host, 1));
    clearButton.setOnClickListener(new ClickActionListener(21, state, host));
    addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, dp(60)));
    // Must run last, because it reads brushButton, rectButton and sliderRow, which are only
    // assigned above.
    refreshSelection();
  }

  /**
   * Converts density-independent units to whole pixels, e.g. dp(44) at density 2.75 rounds 121.0
   * to 121.
   */
  public final int dp(float value) {
    return Math.round(value * density);
  }

  public final void refreshSelection() {
    // Exactly one of the two mode buttons is selected at any time.
    brushButton.setSelected(!state.enabled);
    rectButton.setSelected(state.enabled);
    // styleButton reads isSelected, so the selected flags must be set before restyling.
    styleButton(brushButton);
    styleButton(rectButton);
    if (!blurMode) {
      // In blur mode the row holds the strength slider, so it stays visible in both selection
      // modes.
      sliderRow.setVisibility(state.enabled ? GONE : VISIBLE);
    }
    requestLayout();
  }

  public final SeekBar createSeekBar(int max, String tag) {
    SeekBar bar = new SeekBar(getContext());
    bar.setTag(tag);
    bar.setMax(max);
    bar.setProgressTintList(ColorStateList.valueOf(Color.WHITE));
    bar.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
    bar.setProgressBackgroundTintList(ColorStateList.valueOf(0xff555555));
    return bar;
  }

  public final void styleButton(LinearLayout button) {
    GradientDrawable background = new GradientDrawable();
    // Selected buttons get a brighter translucent white fill; unselected buttons get a faint one.
    background.setColor(button.isSelected() ? 0x33ffffff : 0x0effffff);
    background.setCornerRadius(dp(7));
    button.setBackground(background);
  }

  public final LinearLayout createToolButton(String action, String label) {
    ImageView icon = new ImageView(getContext());
    // The icon is looked up under "studioSelectionMask." plus the action, the same suffix used for
    // the tag below.
    icon.setImageBitmap(StudioIconPaths.loadIcon(getContext(), "studioSelectionMask." + action));
    icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
    icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
    LinearLayout button = CompactPanelView.labeledButton(getContext(), icon, label);
    button.setClickable(true);
    button.setFocusable(true);
    // The label string itself is used as the key for the accessibility text lookup.
    button.setContentDescription(StringResources.get(getContext(), label));
    button.setTag("imageStudio.selectionMask." + action);
    return button;
  }

  @Override public final boolean dispatchTouchEvent(MotionEvent ev) {
    ViewParent parent = getParent();
    // On ACTION_DOWN the parent is asked not to intercept, so a scrolling container cannot take
    // over a slider drag. The flag is released on UP or CANCEL only after children have handled
    // the event; the parent is read once before dispatch.
    if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && parent != null) {
      parent.requestDisallowInterceptTouchEvent(true);
    }
    boolean handled = super.dispatchTouchEvent(ev);
    if (ev.getActionMasked() == MotionEvent.ACTION_UP
        || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
      if (parent != null) parent.requestDisallowInterceptTouchEvent(false);
    }
    return handled;
  }
}
