/*
 * Routes seek bar events from three kinds of slider through one listener and picks the behaviour
 * by kind: 0 for a CompactPanelView parameter, 1 for a MoreSheetView control that drives its
 * EditorActionHandler, and any other value for the privacy mask's mosaic scale. target and owner are
 * typed Object and cast inside each case, so the kind must match what the constructor was given.
 * Every kind ignores programmatic progress changes, sends live values with a false flag while
 * dragging and sends the final value with a true flag when tracking stops, after a tracking-start
 * call.
 */
package app.editor;

import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.camera.ConstantLookups;

/**
 * Seek bar listener shared by the compact panel sliders, the editor sliders and
 * the privacy-mask mosaic scale slider.
 */
public final class SliderListener3 implements SeekBar.OnSeekBarChangeListener {
    public final Object target;
    public final TextView label;
    public final int kind;
    public final Object owner;

    /**
     * Used for kinds 0 and 1, where layout is the panel and owner is its parameter.
     */
    public SliderListener3(FrameLayout layout, Object owner, TextView label, int kind) {
        this.kind = kind;
        this.target = layout;
        this.owner = owner;
        this.label = label;
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        switch (kind) {
            case 0: {
                // Changes made by code rather than by the user are ignored, so moving the bar to
                // match a value does not echo back as an edit.
                if (!fromUser) return;
                CompactPanelView panel = (CompactPanelView) target;
                CompactParameter parameter = (CompactParameter) owner;
                // Progress is clamped to 0..1000 and mapped with the parameter's span and minimum;
                // the label shows the same value that is sent.
                double value = ConstantLookups.interpolateDouble(
                        parameter.maximum - parameter.minimum,
                        Math.max(0, Math.min(1000, progress)), 1000.0, parameter.minimum);
                label.setText(CompactPanelView.formatValue(parameter, value));
                if (panel.listener != null) {
                    panel.listener.onValueChanged(parameter.identifier, value, false);
                }
                return;
            }

            case 1: {
                if (!fromUser) return;
                MoreControl parameter = (MoreControl) owner;
                double value = ConstantLookups.interpolateDouble(
                        parameter.maxValue - parameter.minValue, progress, 1000.0, parameter.minValue);
                label.setText(MoreSheetView.formatNumber(value));
                EditorActionHandler callback = ((MoreSheetView) target).host;
                if (callback != null) {
                    callback.onValueChanged(parameter.name, value, false);
                }
                return;
            }

            default: {
                if (!fromUser) return;
                double scale = ConstantLookups.interpolateDouble(progress, 0.245, 1000.0, 0.005);
                NumericEditState state = (NumericEditState) target;
                // revision grows only when the scale really changes, but the label and the
                // listener are updated on every user move.
                if (state.offset != scale) {
                    state.offset = scale;
                    state.revision += 1L;
                }
                // The label shows the scale as a percentage of 0.25, so a scale of 0.125 reads
                // 50%.
                label.setText(Math.round(state.offset / 0.25 * 100.0) + "%");
                ((EditListener) owner).onValueChanged("privacyMask.mosaicScale", state.offset, false);
                return;
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
        switch (kind) {
            case 0: {
                CompactPanelView panel = (CompactPanelView) target;
                CompactParameter parameter = (CompactParameter) owner;
                // The dragged parameter is recorded here and cleared on stop, marking which slider
                // is active; the panel also blocks parent intercepts for the drag.
                panel.activeSliderKey = parameter.identifier;
                panel.requestDisallowInterceptTouchEvent(true);
                if (panel.listener != null) {
                    panel.listener.onRemove(parameter.identifier);
                }
                return;
            }

            case 1: {
                MoreControl parameter = (MoreControl) owner;
                MoreSheetView panel = (MoreSheetView) target;
                String identifier = panel.selectedId = parameter.name;
                EditorActionHandler callback = panel.host;
                if (callback != null) {
                    callback.onRemove(identifier);
                }
                return;
            }

            default:
                ((EditListener) owner).onRemove("privacyMask.mosaicScale");
                return;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        switch (kind) {
            case 0: {
                CompactPanelView panel = (CompactPanelView) target;
                panel.activeSliderKey = null;
                panel.requestDisallowInterceptTouchEvent(false);
                if (panel.listener != null) {
                    CompactParameter parameter = (CompactParameter) owner;
                    // The final value is recomputed from the bar's progress with the same clamping
                    // used during the drag, then sent with true.
                    double value = ConstantLookups.interpolateDouble(
                            parameter.maximum - parameter.minimum,
                            Math.max(0, Math.min(1000, bar.getProgress())), 1000.0, parameter.minimum);
                    panel.listener.onValueChanged(parameter.identifier, value, true);
                }
                return;
            }

            case 1: {
                MoreSheetView panel = (MoreSheetView) target;
                panel.selectedId = null;
                EditorActionHandler callback = panel.host;
                if (callback != null) {
                    MoreControl parameter = (MoreControl) owner;
                    double value = ConstantLookups.interpolateDouble(
                            parameter.maxValue - parameter.minValue, bar.getProgress(), 1000.0, parameter.minValue);
                    callback.onValueChanged(parameter.name, value, true);
                }
                return;
            }

            default: {
                // The stop call reuses the scale stored during drags rather than rereading the
                // bar.
                double scale = ((NumericEditState) target).offset;
                ((EditListener) owner).onValueChanged("privacyMask.mosaicScale", scale, true);
                return;
            }
        }
    }

    public SliderListener3(EditListener listener, NumericEditState state, TextView label) {
        // Kind 2 is fixed here; the state becomes target and the listener becomes owner, which is
        // what the default cases cast them to.
        this.kind = 2;
        this.owner = listener;
        this.target = state;
        this.label = label;
    }
}
