/*
 * A single SeekBar listener whose kind picks the target and how progress maps to a value. Kinds 0
 * and 3 set a brush size from 8 to 96, kinds 1 and 2 set output quality, kind 4 edits the selected
 * design layer, and any other kind scales progress into a PhotoEditorSlider's range.
 * onProgressChanged acts only on user changes (fromUser), so programmatic setProgress calls aren't
 * echoed back. The tracking callbacks bracket a drag: kind 0 holds the touch against ancestors,
 * kind 4 saves the design at start and reports it at stop, and the slider kind clears at start and
 * commits a final value at stop.
 */
package app.editor;

import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import app.camera.ConstantLookups;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final int kind;
    public final Object target;

    public SeekBarListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        StyleListener styleListener;
        int iMax;
        switch (this.kind) {
            case 0:
                if (z) {
                    MaskBrushPanel maskBrushPanel = (MaskBrushPanel) this.target;
                    NumericEditState maskState = (NumericEditState) maskBrushPanel.source;
                    if (maskState != null) {
                        // Progress p becomes p + 8 clamped to 8..96; for example, 40 gives 48. The
                        // stamp increases only when the stored amount actually changes, so
                        // repeated equal values leave it untouched.
                        iMax = (int) Math.max(8.0d, Math.min(96.0d, i + 8));
                        double d = iMax;
                        if (maskState.amount != d) {
                            maskState.amount = d;
                            maskState.stamp++;
                        }
                        ((TextView) maskBrushPanel.labels).setText(String.valueOf(i + 8));
                        return;
                    }
                    return;
                }
                return;
            case 1:
                if (z) {
                    OutputSettingsView outputSettingsView = (OutputSettingsView) this.target;
                    if (outputSettingsView.canEdit()) {
                        // Quality is p / 1000 + 0.1; for example, 650 gives 0.75, which is shown
                        // as "75%". Locale.US fixes the number format used.
                        double d2 = (i / 1000.0d) + 0.1d;
                        Object[] objArr = {Double.valueOf(d2 * 100.0d)};
                        TextView textView = outputSettingsView.qualityValue;
                        Locale locale = Locale.US;
                        textView.setText(String.format(locale, "%.0f%%", objArr));
                        ExportOptions outputSettings = outputSettingsView.settings;
                        // ExportOptions is rebuilt with only the quality replaced, and every other
                        // setting carries over.
                        outputSettingsView.applySettings(new ExportOptions(outputSettings.presetName, outputSettings.width, outputSettings.height, outputSettings.format, d2, outputSettings.colorSpace, outputSettings.progressive));
                        return;
                    }
                    return;
                }
                return;
            case 2:
                if (z) {
                    OutputSettingsSheet outputSettingsSheet = (OutputSettingsSheet) this.target;
                    if (outputSettingsSheet.suppressListeners) {
                        return;
                    }
                    // Quality here is (p + 35) / 100, with integer addition followed by double
                    // division; for example, 45 gives 0.8.
                    outputSettingsSheet.host.editor.notifyEdit("output.quality", CompactValue.numberOf((i + 35) / 100.0d), true);
                    return;
                }
                return;
            case 3:
                if (z) {
                    NumericEditState maskState2 = (NumericEditState) this.target;
                    // Same 8..96 mapping and stamp rule as kind 0, applied directly to the state
                    // with no label update.
                    iMax = (int) Math.max(8.0d, Math.min(96.0d, i + 8));
                    double d2 = iMax;
                    if (maskState2.amount != d2) {
                        maskState2.amount = d2;
                        maskState2.stamp++;
                        return;
                    }
                    return;
                }
                return;
            case 4:
                if (z) {
                    EditorView editorView = (EditorView) this.target;
                    // Drags are ignored when no design is loaded or the editor is busy.
                    if (editorView.design == null || editorView.busy) {
                        return;
                    }
                    Layer layerFindSelectedLayer = editorView.findSelectedLayer();
                    if (layerFindSelectedLayer != null) {
                        // The editor compares the seek bar by identity against its size, rotation,
                        // opacity and spacing bars to find which one moved.
                        if (seekBar == editorView.sizeBar) {
                            if ("text".equals(layerFindSelectedLayer.kind)) {
                                // Text layers change their size value, while other layers get a
                                // new square box.
                                layerFindSelectedLayer = layerFindSelectedLayer.withSize(ConstantLookups.interpolateDouble(i, 136.0d, 1000.0d, 24.0d));
                            } else {
                                double dInterpolateDouble = ConstantLookups.interpolateDouble(i, 0.82d, 1000.0d, 0.08d);
                                double d3 = layerFindSelectedLayer.x + (layerFindSelectedLayer.width / 2.0d);
                                double d4 = layerFindSelectedLayer.y + (layerFindSelectedLayer.height / 2.0d);
                                // Resize as a square around the current center.
                                layerFindSelectedLayer = layerFindSelectedLayer.withBounds(d3 - (dInterpolateDouble / 2.0d), d4 - (dInterpolateDouble / 2.0d), dInterpolateDouble, dInterpolateDouble);
                            }
                        } else if (seekBar == editorView.rotationBar) {
                            // Rotation is p - 180, so progress 180 means no rotation and 270 gives
                            // 90.
                            layerFindSelectedLayer = layerFindSelectedLayer.withRotation(i - 180);
                        } else if (seekBar == editorView.opacityBar) {
                            // Opacity is p / 1000; for example, 500 gives 0.5.
                            layerFindSelectedLayer = layerFindSelectedLayer.withOpacity(i / 1000.0d);
                        } else if (seekBar == editorView.spacingBar && "text".equals(layerFindSelectedLayer.kind)) {
                            // Spacing applies only to text layers, at p / 10; for example, 25
                            // gives 2.5.
                            layerFindSelectedLayer = layerFindSelectedLayer.withIndent(i / 10.0d);
                        }
                        // The design is replaced on every move, while the listener's onResult call
                        // is left to onStopTrackingTouch.
                        editorView.replaceDesign(editorView.design.replaceLayer(layerFindSelectedLayer));
                        return;
                    }
                    return;
                }
                return;
            default:
                PhotoEditorSlider photoEditorSlider = (PhotoEditorSlider) this.target;
                if (!photoEditorSlider.updatingProgress && z && (styleListener = photoEditorSlider.listener) != null) {
                    double d5 = photoEditorSlider.minValue;
                    // Value = min + (max - min) * p / seekBarMax, with seekBarMax floored at 1 so
                    // it never divides by zero. For example, range 0..2 with max 100 and p 25
                    // gives 0.5. It is sent with false, whereas the stop callback sends true.
                    styleListener.onValueChanged(d5 + (((photoEditorSlider.maxValue - d5) * i) / Math.max(1.0d, photoEditorSlider.seekBar.getMax())), false);
                    return;
                }
                return;
        }
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStartTrackingTouch(SeekBar seekBar) {
        switch (this.kind) {
            case 0:
                ((MaskBrushPanel) this.target).getParent().requestDisallowInterceptTouchEvent(true);
                return;
            case 1:
            case 2:
            case 3:
                return;
            case 4:
                EditorView editorView = (EditorView) this.target;
                // This snapshot lets onStopTrackingTouch tell whether the drag changed anything.
                editorView.savedDesign = editorView.design;
                return;
            default:
                PhotoEditorSlider photoEditorSlider = (PhotoEditorSlider) this.target;
                if (photoEditorSlider.updatingProgress) {
                    return;
                }
                StyleListener styleListener = photoEditorSlider.listener;
                if (styleListener != null) {
                    styleListener.onClear();
                    return;
                }
                return;
        }
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStopTrackingTouch(SeekBar seekBar) {
        switch (this.kind) {
            case 0:
                ((MaskBrushPanel) this.target).getParent().requestDisallowInterceptTouchEvent(false);
                return;
            case 1:
            case 2:
            case 3:
                return;
            case 4:
                EditorView editorView = (EditorView) this.target;
                DesignLayers designLayers = editorView.savedDesign;
                // The listener hears about the drag only if the design differs from the snapshot
                // by equals, and the snapshot is cleared either way.
                if (designLayers != null && editorView.design != null && !designLayers.equals(editorView.design) && editorView.listener != null) {
                    editorView.listener.onResult(editorView.design);
                }
                editorView.savedDesign = null;
                return;
            default:
                PhotoEditorSlider photoEditorSlider = (PhotoEditorSlider) this.target;
                if (photoEditorSlider.updatingProgress || photoEditorSlider.tracking) {
                    return;
                }
                StyleListener styleListener = photoEditorSlider.listener;
                if (styleListener != null) {
                    int progress = seekBar.getProgress();
                    double d = photoEditorSlider.minValue;
                    // Same mapping as in onProgressChanged, applied to the final progress and sent
                    // with true to mark it as the committed value.
                    styleListener.onValueChanged((progress * (photoEditorSlider.maxValue - d)) / Math.max(1.0d, photoEditorSlider.seekBar.getMax()) + d, true);
                    return;
                }
                return;
        }
    }
}
