/*
 * Connects a SeekBar with 0..1000 progress to one numeric style key of a TextStylePanel. Each user
 * drag step maps the clamped progress into the min..max range, shows it and applies it with
 * undoable false. Touch start records the key as the panel's disabledReason and, when the panel
 * has a listener whose editor has an edit listener, stages the selection. Touch stop clears the
 * marker and applies the final value with undoable true.
 */
package app.editor;

import android.widget.SeekBar;
import android.widget.TextView;

import com.mm.camera.editor.CollageEditorView;

import java.util.Locale;

import app.camera.ConstantLookups;
import app.camera.state.CaptureProfile;

public final class SliderChangeListener implements SeekBar.OnSeekBarChangeListener {

    public final TextStylePanel panel;
    public final double minValue;
    public final double maxValue;
    public final TextView valueView;
    public final String key;
    public final ValueMapper mapper;

    public SliderChangeListener(TextStylePanel panel, double minValue, double maxValue, TextView valueView, String key, ValueMapper mapper) {
        super();
        this.panel = panel;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.valueView = valueView;
        this.key = key;
        this.mapper = mapper;
    }

    @Override
    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        if (fromUser) {
            // Progress is clamped to 0..1000 and passed with 1000 as full scale, together with the
            // range width and the minimum.
            double value = ConstantLookups.interpolateDouble(this.maxValue - this.minValue, Math.max(0, Math.min(1000, progress)), 1000.0d, this.minValue);
            Object[] objArr = new Object[1];
            objArr[0] = Double.valueOf(value);
            // Two decimals below magnitude 10, one otherwise: 3.14159 shows as 3.14, 12.345 as
            // 12.3; Locale.ROOT keeps a dot as separator.
            this.valueView.setText(String.format(Locale.ROOT, Math.abs(value) < 10.0d ? "%.2f" : "%.1f", objArr));
            CompactValue value2 = this.mapper.mapValue(value);
            boolean undoable = false;
            // Drag steps go in with undoable false; only the release in onStopTrackingTouch passes
            // true.
            this.panel.applyChange(this.key, value2, undoable);
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar bar) {
        // disabledReason holds the dragged key until the touch stops.
        this.panel.disabledReason = this.key;
        TextStyleCallback callback = this.panel.listener;
        if (callback != null) {
            // The listener is cast to CaptureProfile, whose fields carry the editor view, the text
            // and the layer id passed to stageSelection.
            CaptureProfile settings = (CaptureProfile) callback;
            CollageEditorView activity = (CollageEditorView) settings.tokenBytes;
            StudioCallbacks editListener = activity.editListener;

            if (editListener != null) {
                String text = (String) settings.secondaryValue;
                String layerId = (String) settings.tertiaryValue;

                editListener.stageSelection(text, layerId, this.key);
                return;
            }
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar bar) {
        panel.disabledReason = null;
        // Recomputed from the bar's current progress, so the committed value matches the final
        // position even if no user change was reported.
        double value = ConstantLookups.interpolateDouble(this.maxValue - this.minValue, Math.max(0, Math.min(1000, bar.getProgress())), 1000.0d, this.minValue);
        CompactValue value2 = this.mapper.mapValue(value);
        boolean undoable = true;
        this.panel.applyChange(this.key, value2, undoable);
    }
}
