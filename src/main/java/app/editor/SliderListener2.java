/*
 * Connects one keyed slider to a panel. It updates the value readout and controls whether
 * ancestors may intercept touches during a drag. It also records the active slider key on the
 * panel and forwards events to the panel's edit listener when one is set. onClear sets the active
 * key and blocks interception. onReset, or a finished value change, clears the key and allows
 * interception again.
 */
package app.editor;

import java.util.Locale;

public final class SliderListener2 implements StyleListener {
    public final CompactPanelView slider;
    public final String key;
    public final PhotoEditorSlider display;
    public final double minValue;
    public final double maxValue;

    public SliderListener2(CompactPanelView compactPanelView, String key, PhotoEditorSlider photoEditorSlider, double minValue, double maxValue) {
        this.slider = compactPanelView;
        this.key = key;
        this.display = photoEditorSlider;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public final boolean isIgnored() {
        return true;
    }

    @Override
    public final void onReset() {
        slider.requestDisallowInterceptTouchEvent(false);
        // The finally block clears the active key even if the listener throws, so the panel is
        // never left pointing at this slider.
        try {
            EditListener editListener = slider.listener;
            if (editListener != null) {
                editListener.onSelect(key);
            }
        } finally {
            slider.activeSliderKey = null;
        }
    }

    @Override
    public final void onClear() {
        String activeKey = key;
        slider.activeSliderKey = activeKey;
        slider.requestDisallowInterceptTouchEvent(true);
        EditListener editListener = slider.listener;
        if (editListener != null) {
            editListener.onRemove(activeKey);
        }
    }

    @Override
    public final void onValueChanged(double value, boolean finished) {
        // Locale.ROOT keeps the decimal separator a dot whatever the device language, e.g. 0.5 is
        // shown as "0.50".
        String format = String.format(Locale.ROOT, "%.2f", Double.valueOf(value));
        display.setRangeAndValue(minValue, maxValue, value, format, true);
        // Only the final value of a drag hands touch handling back to the parent. Intermediate
        // values keep it blocked.
        if (finished) {
            slider.requestDisallowInterceptTouchEvent(false);
        }
        try {
            EditListener editListener = slider.listener;
            if (editListener != null) {
                editListener.onValueChanged(key, value, finished);
            }
        } finally {
            if (finished) {
                slider.activeSliderKey = null;
            }
        }
    }
}
