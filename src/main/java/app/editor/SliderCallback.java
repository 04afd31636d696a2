/*
 * Relays one compact-panel slider to the panel's EditListener under a fixed key. Kind 0 handles
 * collage.textureOpacity, shown as a percentage over 0..1, and any other kind handles
 * layout.spacing, shown to two decimals over 0..0.09. Each callback also updates the panel's
 * shared activeSliderKey and touch interception: clearing claims the key and blocks the parent
 * from intercepting, while a reset or a finished drag releases both. Panel state changes even when
 * no listener is attached.
 */
package app.editor;

import java.util.Locale;

/** Slider callbacks of a compact panel: kind 0 drives the texture opacity, any other kind the layout spacing. */
public final class SliderCallback implements StyleListener {
    public final CompactPanelView view;
    public final PhotoEditorSlider slider;
    public final int kind;

    public SliderCallback(CompactPanelView view, PhotoEditorSlider slider, int kind) {
        this.kind = kind;
        this.view = view;
        this.slider = slider;
    }
    @Override
    public void onValueChanged(double v, boolean done) {
        switch (this.kind) {
            case 0: {
                // Example: v = 0.456 becomes the label 46%.
                String label = String.format(Locale.ROOT, "%.0f%%", v * 100.0);
                this.slider.setRangeAndValue(0.0, 1.0, v, label, true);
                CompactPanelView panel = this.view;
                // Only a finished drag releases the key and lets the parent intercept touches
                // again; intermediate values leave both as they are.
                if (done) {
                    panel.activeSliderKey = null;
                    panel.requestDisallowInterceptTouchEvent(false);
                }
                EditListener listener = panel.listener;
                // Without a listener the slider still updates, but nothing is reported.
                if (listener == null) return;
                listener.onValueChanged("collage.textureOpacity", v, done);
                return;
            }
            default: {
                String label = String.format(Locale.ROOT, "%.2f", v);
                // Spacing stays within 0..0.09, so v = 0.05 shows as 0.05.
                this.slider.setRangeAndValue(0.0, 0.09, v, label, true);
                CompactPanelView panel = this.view;
                if (done) {
                    panel.activeSliderKey = null;
                    panel.requestDisallowInterceptTouchEvent(false);
                }
                EditListener listener = panel.listener;
                if (listener == null) return;
                listener.onValueChanged("layout.spacing", v, done);
            }
        }
    }
    @Override
    public void onReset() {
        switch (this.kind) {
            case 0: {
                CompactPanelView panel = this.view;
                // Reset releases the slider state first, then asks the listener to select the key.
                panel.activeSliderKey = null;
                panel.requestDisallowInterceptTouchEvent(false);
                EditListener listener = panel.listener;
                if (listener == null) return;
                listener.onSelect("collage.textureOpacity");
                return;
            }
            default: {
                CompactPanelView panel = this.view;
                panel.activeSliderKey = null;
                panel.requestDisallowInterceptTouchEvent(false);
                EditListener listener = panel.listener;
                if (listener == null) return;
                listener.onSelect("layout.spacing");
            }
        }
    }
    @Override
    public void onClear() {
        switch (this.kind) {
            case 0: {
                CompactPanelView panel = this.view;
                // Clearing marks this key active and blocks parent interception before telling the
                // listener to remove it.
                panel.activeSliderKey = "collage.textureOpacity";
                panel.requestDisallowInterceptTouchEvent(true);
                EditListener listener = panel.listener;
                if (listener == null) return;
                listener.onRemove("collage.textureOpacity");
                return;
            }
            default: {
                CompactPanelView panel = this.view;
                panel.activeSliderKey = "layout.spacing";
                panel.requestDisallowInterceptTouchEvent(true);
                EditListener listener = panel.listener;
                if (listener == null) return;
                listener.onRemove("layout.spacing");
            }
        }
    }
    @Override
    public boolean isIgnored() {
        // Both branches return true, so every instance reports itself ignored.
        switch (this.kind) {
            case 0: {
                return true;
            }
            default: {
                return true;
            }
        }
    }
}
