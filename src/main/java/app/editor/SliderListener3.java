/*
 * Routes seek bar events from three kinds of slider through one listener and picks the behaviour
 * by kind: 0 for a CompactPanelView parameter, 1 for a SliderPanelView parameter that drives an
 * EditorController, and any other value for the privacy mask's mosaic scale. target and owner are
 * typed Object and cast inside each case, so the kind must match what the constructor was given.
 * Every kind ignores programmatic progress changes, sends live values with a false flag while
 * dragging and sends the final value with a true flag when tracking stops, after a tracking-start
 * call.
 */
package app.editor;

import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mm.camera.editor.EditorController;

import app.camera.VectorMath;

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
                double value = VectorMath.interpolateDouble(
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
                SliderParameter parameter = (SliderParameter) owner;
                double value = VectorMath.interpolateDouble(
                        parameter.maximum - parameter.minimum, progress, 1000.0, parameter.minimum);
                label.setText(SliderPanelView.formatValue(value));
                EditorSliderCallback callback = ((SliderPanelView) target).listener;
                if (callback != null) {
                    EditorController editor = callback.editor;
                    editor.updateParameter(EditorController.resolveKey(editor, parameter.identifier),
                            ParameterValues.fromSlider(value), false);
                }
                return;
            }

            default: {
                if (!fromUser) return;
                double scale = VectorMath.interpolateDouble(progress, 0.245, 1000.0, 0.005);
                PrivacyMaskState state = (PrivacyMaskState) target;
                // revision grows only when the scale really changes, but the label and the
                // listener are updated on every user move.
                if (state.mosaicScale != scale) {
                    state.mosaicScale = scale;
                    state.revision += 1L;
                }
                // The label shows the scale as a percentage of 0.25, so a scale of 0.125 reads
                // 50%.
                label.setText(Math.round(state.mosaicScale / 0.25 * 100.0) + "%");
                ((ParameterListener) owner).onNumberChanged("privacyMask.mosaicScale", state.mosaicScale, false);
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
                SliderParameter parameter = (SliderParameter) owner;
                SliderPanelView panel = (SliderPanelView) target;
                String identifier = panel.activeIdentifier = parameter.identifier;
                EditorSliderCallback callback = panel.listener;
                if (callback != null) {
                    EditorController editor = callback.editor;
                    // The tracking listener is optional; without one, the tracking start is silent
                    // but later updates still reach the editor.
                    String key = EditorController.resolveKey(editor, identifier);
                    ParameterTrackingListener tracking = editor.trackingListener;
                    if (tracking != null) {
                        tracking.onTrackingStart(editor.trackingScope, editor.trackingTarget, key);
                    }
                }
                return;
            }

            default:
                ((ParameterListener) owner).onTrackingStart("privacyMask.mosaicScale");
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
                    double value = VectorMath.interpolateDouble(
                            parameter.maximum - parameter.minimum,
                            Math.max(0, Math.min(1000, bar.getProgress())), 1000.0, parameter.minimum);
                    panel.listener.onValueChanged(parameter.identifier, value, true);
                }
                return;
            }

            case 1: {
                SliderPanelView panel = (SliderPanelView) target;
                panel.activeIdentifier = null;
                EditorSliderCallback callback = panel.listener;
                if (callback != null) {
                    SliderParameter parameter = (SliderParameter) owner;
                    double value = VectorMath.interpolateDouble(
                            parameter.maximum - parameter.minimum, bar.getProgress(), 1000.0, parameter.minimum);
                    EditorController editor = callback.editor;
                    editor.updateParameter(EditorController.resolveKey(editor, parameter.identifier),
                            ParameterValues.fromSlider(value), true);
                }
                return;
            }

            default: {
                // The stop call reuses the scale stored during drags rather than rereading the
                // bar.
                double scale = ((PrivacyMaskState) target).mosaicScale;
                ((ParameterListener) owner).onNumberChanged("privacyMask.mosaicScale", scale, true);
                return;
            }
        }
    }

    public SliderListener3(ParameterListener listener, PrivacyMaskState state, TextView label) {
        // Kind 2 is fixed here; the state becomes target and the listener becomes owner, which is
        // what the default cases cast them to.
        this.kind = 2;
        this.owner = listener;
        this.target = state;
        this.label = label;
    }
}
