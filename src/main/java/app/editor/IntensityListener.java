/*
 * Relays drags on a PrivacyStudioPanel slider to the PrivacyWorkspace held in target.target. Mode
 * 0 drives strength and any other mode drives brush size. The mode picks the flag passed to
 * ImageOps.mapIntensity, which label is updated, and the fourth argument of adjustCurrentRegion.
 * During a drag the label and region update live, and on release the final value is sent once
 * more.
 */
package app.editor;

import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public final class IntensityListener implements SeekBar.OnSeekBarChangeListener {

    /**
     * 0 selects strength; every other value falls into the default branches and selects brush
     * size.
     */
    public final int mode;
    public final PrivacyStudioPanel editor;

    public final EditorEventAdapter target;

    public IntensityListener(PrivacyStudioPanel editor, EditorEventAdapter target, int mode) {
        this.mode = mode;
        this.editor = editor;
        this.target = target;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // No mode reacts to the start of a drag.
        switch (mode) {
            default:
                return;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (mode) {
            case 0:
                // Programmatic progress updates are ignored, and so is input while editor.updatingSliders
                // is set. The label uses Locale.US, so 0.5 shows as "50.0%" with a dot on every
                // device.
                if (fromUser && !editor.updatingSliders) {
                    double intensity = ImageOps.mapIntensity(progress, false);
                    editor.strengthValue.setText(String.format(Locale.US, "%.1f%%", intensity * 100.0));
                    PrivacyWorkspace.adjustCurrentRegion((PrivacyWorkspace) target.target, intensity, false, false);
                }
                break;
            default:
                if (fromUser && !editor.updatingSliders) {
                    // Passing true to mapIntensity gives the size mapping, and the same true goes
                    // to adjustCurrentRegion's fourth argument.
                    double size = ImageOps.mapIntensity(progress, true);
                    editor.brushSizeValue.setText(String.format(Locale.US, "%.1f%%", size * 100.0));
                    PrivacyWorkspace.adjustCurrentRegion((PrivacyWorkspace) target.target, size, false, true);
                }
                break;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (mode) {
            case 0: {
                // On release the value is re-read and sent with the third argument true; drag
                // updates send false. This path ignores editor.updatingSliders.
                double intensity = ImageOps.mapIntensity(seekBar.getProgress(), false);
                PrivacyWorkspace.adjustCurrentRegion((PrivacyWorkspace) target.target, intensity, true, false);
                break;
            }
            default: {
                // Brush-size release sends the re-read value with both flags true.
                double size = ImageOps.mapIntensity(seekBar.getProgress(), true);
                PrivacyWorkspace.adjustCurrentRegion((PrivacyWorkspace) target.target, size, true, true);
                break;
            }
        }
    }
}
