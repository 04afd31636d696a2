/*
 * One seek bar listener serving four owners, chosen by mode: 0 a background brightness row, 1 a
 * brush toolbar size slider, 2 an enhancement intensity slider, and any other value poster text
 * sizing. Owner and target are cast per mode, so callers must pair them with the right mode.
 * Brightness staging happens on touch start, live edits follow while dragging, and a final edit is
 * sent on release.
 */
package app.editor;

import android.view.ViewGroup;
import android.widget.SeekBar;

import app.camera.filter.ImageFilterHandler;

import java.util.Locale;

public final class SliderChangeListener2 implements SeekBar.OnSeekBarChangeListener {
    public final int mode;
    public final ViewGroup owner;
    public final Object target;

    public SliderChangeListener2(ViewGroup owner, Object target, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.target = target;
    }

    private final void ignoreStartTouch(SeekBar seekBar) {}

    private final void ignoreStopTouch(SeekBar seekBar) {}

    private final void ignoreTouch(SeekBar seekBar) {}

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (mode) {
            case 0:
                if (fromUser) {
                    BrightnessSliderRow row = (BrightnessSliderRow) owner;
                    // Skips changes caused by the row setting its own slider, so programmatic
                    // updates do not echo back as edits.
                    if (!row.updatingFromCode) {
                        row.valueLabel.setText(String.format(Locale.ROOT, "%.2f", BrightnessSliderRow.getBrightness(row)));
                        double newBrightness = BrightnessSliderRow.getBrightness(row);
                        EditorActionHandler handler = (EditorActionHandler) target;
                        // The false flag marks an in-drag update; onStopTrackingTouch sends the
                        // committing one with true.
                        handler.editor.notifyEdit("background.brightness", CompactValue.numberOf(newBrightness), false);
                    }
                }
                break;
            case 1:
                if (fromUser) {
                    BrushToolbar toolbar = (BrushToolbar) owner;
                    if (!toolbar.updating) {
                        // Brush size is progress plus 8, so the bar's zero means size 8.
                        int val = progress + 8;
                        ChoiceState editItem = (ChoiceState) target;
                        // A dirty item takes the new size as its end value; otherwise its start
                        // value is updated.
                        if (editItem.dirty) {
                            editItem.endValue = val;
                        } else {
                            editItem.startValue = val;
                        }
                        toolbar.sizeValue.setText(String.valueOf(val));
                    }
                }
                break;
            case 2:
                // Progress is in thousandths: 750 shows "75%" and sets scale 0.75, the false flag
                // marking a non-final change.
                if (fromUser && !((EnhancementPanel) owner).panelVisible) {
                    ((EnhancementPanel) owner).intensityValue.setText(String.format(Locale.US, "%.0f%%", progress / 10.0));
                    ((ImageFilterHandler) target).setScale(progress / 1000.0, false);
                }
                break;
            default:
                if (fromUser && !((com.mm.camera.editor.PosterTextPanel) owner).initializing) {
                    IndexedTarget sliderTarget = (IndexedTarget) target;
                    // Index 0 drives font size and any other index drives line spacing, both as
                    // progress / 1000, committing after each change.
                    switch (sliderTarget.index) {
                        case 0: {
                            com.mm.camera.editor.PosterTextPanel panel = sliderTarget.filter;
                            panel.posterText.fontSize = progress / 1000.0;
                            panel.commitChanges();
                            break;
                        }
                        default: {
                            com.mm.camera.editor.PosterTextPanel panel = sliderTarget.filter;
                            panel.posterText.lineSpacing = progress / 1000.0;
                            panel.commitChanges();
                            break;
                        }
                    }
                }
                break;
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        switch (mode) {
            case 0:
                BrightnessSliderRow row = (BrightnessSliderRow) owner;
                // Snapshots the current brightness and marks a drag in progress, then stages the
                // brightness edit with the editor's tools if an edit listener is attached.
                row.value = BrightnessSliderRow.getBrightness(row);
                row.dragging = true;
                com.mm.camera.editor.CollageEditorView collageEditorView = ((EditorActionHandler) target).editor;
                StudioCallbacks callbacks = collageEditorView.editListener;
                if (callbacks != null) {
                    callbacks.stageSelection(collageEditorView.activeTool, collageEditorView.currentTool, "background.brightness");
                    break;
                }
                break;
            // Stops the parent, such as a scroll container, from intercepting touches while the
            // brush slider is dragged; the stop handler releases it.
            case 1:
                ((BrushToolbar) owner).getParent().requestDisallowInterceptTouchEvent(true);
                break;
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        switch (mode) {
            case 0:
                BrightnessSliderRow row = (BrightnessSliderRow) owner;
                // Commits only a drag that started here, clearing the flag first so a second stop
                // does not send another edit.
                if (row.dragging && !row.updatingFromCode) {
                    row.dragging = false;
                    double newBrightness = BrightnessSliderRow.getBrightness(row);
                    EditorActionHandler handler = (EditorActionHandler) target;
                    handler.editor.notifyEdit("background.brightness", CompactValue.numberOf(newBrightness), true);
                    break;
                }
                break;
            case 1:
                ((BrushToolbar) owner).getParent().requestDisallowInterceptTouchEvent(false);
                break;
            case 2:
                // On release the final scale is applied with true, after the live updates sent
                // with false.
                double val = seekBar.getProgress() / 1000.0;
                ((ImageFilterHandler) target).setScale(val, true);
                break;
        }
    }
}
