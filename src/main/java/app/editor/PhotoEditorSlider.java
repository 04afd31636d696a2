/*
 * Builds a slider row in one FrameLayout: a 0–1000 SeekBar between a left slot, holding either a
 * message or a reset button, and a right-aligned value text. setRangeAndValue maps a double value
 * in the current range onto SeekBar progress, with updatingProgress raised only during its own
 * setProgress call. showMessage and showReset swap which left element is visible and move the
 * SeekBar's left margin to clear it. Touch and change events on the bar go to the TouchDispatcher
 * and SeekBarListener attached at the end of construction.
 */
package app.editor;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.camera.ClickAction;
import app.input.TouchDispatcher;
import app.strings.StringResources;
import ui.ViewUtils;

public final class PhotoEditorSlider extends FrameLayout {

    public final SeekBar seekBar;
    public final TextView valueView;
    public final TextView messageView;
    public final ToolButton resetButton;
    /**
     * The range starts at 0 to 1 and is replaced only by setRangeAndValue, which keeps max above
     * min.
     */
    public double minValue;
    public double maxValue = 1.0d;
    public boolean updatingProgress;
    public boolean tracking;
    public StyleListener listener;

    public PhotoEditorSlider(Context context, String tag) {
        super(context);
        setTag(tag);
        setClickable(false);
        setFocusable(false);
        messageView = new TextView(context);
        messageView.setTextSize(12);
        messageView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        messageView.setTextColor(Color.WHITE);
        messageView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        messageView.setIncludeFontPadding(false);
        ViewUtils.styleLabel(messageView, 10);
        messageView.setVisibility(GONE);
        // The message starts hidden and is 58dp wide; showMessage relies on this width when it
        // moves the bar.
        addView(messageView, new LayoutParams(BoundsMath.dpToPx(context, 58), LayoutParams.MATCH_PARENT,
                Gravity.START));
        resetButton = new ToolButton(context, tag + ".reset",
                StringResources.get(context, "common.reset"), 5, "reset", null);
        resetButton.setVisibility(GONE);
        addView(resetButton, new LayoutParams(BoundsMath.dpToPx(context, 48), LayoutParams.MATCH_PARENT,
                Gravity.START));
        seekBar = new SeekBar(context);
        seekBar.setTag(tag + ".seekBar");
        // A max of 1000 gives steps of a thousandth of the range, and setRangeAndValue scales by
        // getMax, so the mapping follows any change here.
        seekBar.setMax(1000);
        seekBar.setSplitTrack(false);
        seekBar.setProgressTintList(ColorStateList.valueOf(Color.WHITE));
        seekBar.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
        seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.rgb(62, 62, 62)));
        LayoutParams seekParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                BoundsMath.dpToPx(context, 48), Gravity.CENTER_VERTICAL);
        seekParams.leftMargin = BoundsMath.dpToPx(context, 2);
        // The 62dp right margin keeps the bar clear of the 60dp value text at the right edge.
        seekParams.rightMargin = BoundsMath.dpToPx(context, 62);
        addView(seekBar, seekParams);
        valueView = new TextView(context);
        valueView.setTag(tag + ".value");
        valueView.setTextSize(13);
        valueView.setTypeface(Typeface.DEFAULT_BOLD);
        valueView.setTextColor(Color.WHITE);
        valueView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        valueView.setIncludeFontPadding(false);
        addView(valueView, new LayoutParams(BoundsMath.dpToPx(context, 60), LayoutParams.MATCH_PARENT,
                Gravity.END));
        seekBar.setOnTouchListener(new TouchDispatcher(12, this));
        seekBar.setOnSeekBarChangeListener(new SeekBarListener(5, this));
    }

    /**
     * Rejects NaN, infinite, empty or reversed ranges before changing any state, so a failed call
     * keeps the old range and progress.
     */
    public void setRangeAndValue(double min, double max, double value, String valueText, boolean enabled) {
        if (!Double.isFinite(min) || !Double.isFinite(max) || max <= min) {
            throw new IllegalArgumentException("Photo editor slider range");
        }
        minValue = min;
        maxValue = max;
        // The value's position is clamped to 0..1; for example, min 0, max 2 and value 0.5 give
        // ratio 0.25 and progress 250, while a value of 3 clamps to 1000.
        double ratio = Math.max(0.0d, Math.min(1.0d, (value - min) / (max - min)));
        updatingProgress = true;
        seekBar.setProgress((int) Math.round(ratio * seekBar.getMax()));
        updatingProgress = false;
        // A null valueText shows as empty text. The setEnabled override dims the bar and message,
        // and the value text is dimmed here to alpha 70.
        valueView.setText(valueText == null ? "" : valueText);
        setEnabled(enabled);
        seekBar.setEnabled(enabled);
        valueView.setTextColor(enabled ? Color.WHITE : Color.argb(70, 255, 255, 255));
    }

    /**
     * Shows the message instead of the reset button and moves the bar's left edge to 68dp, which
     * leaves a 10dp gap after the 58dp message.
     */
    public void showMessage(String text) {
        messageView.setText(text);
        messageView.setVisibility(VISIBLE);
        resetButton.setVisibility(GONE);
        int leftMargin = BoundsMath.dpToPx(getContext(), 68);
        LayoutParams seekParams = (LayoutParams) seekBar.getLayoutParams();
        seekParams.leftMargin = leftMargin;
        seekParams.rightMargin = BoundsMath.dpToPx(getContext(), 62);
        seekBar.setLayoutParams(seekParams);
    }

    /**
     * Shows the reset button instead of the message; its clicks run the action through
     * ClickAction, and the bar starts at 48dp, the button's width.
     */
    public void showReset(String contentDescription, Runnable action) {
        messageView.setVisibility(GONE);
        resetButton.setVisibility(VISIBLE);
        resetButton.setContentDescription(contentDescription);
        resetButton.setOnClickListener(new ClickAction(action, 17));
        int leftMargin = BoundsMath.dpToPx(getContext(), 48);
        LayoutParams seekParams = (LayoutParams) seekBar.getLayoutParams();
        seekParams.leftMargin = leftMargin;
        seekParams.rightMargin = BoundsMath.dpToPx(getContext(), 62);
        seekBar.setLayoutParams(seekParams);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int size = MeasureSpec.getSize(widthMeasureSpec);
        if (mode == MeasureSpec.AT_MOST) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (seekBar != null) {
            seekBar.setEnabled(enabled);
        }
        if (seekBar != null) {
            seekBar.setAlpha(enabled ? 1.0f : 0.35f);
        }
        if (resetButton != null) {
            resetButton.setEnabled(enabled);
        }
        if (messageView != null) {
            messageView.setTextColor(enabled ? Color.WHITE : Color.argb(70, 255, 255, 255));
        }
    }

}
