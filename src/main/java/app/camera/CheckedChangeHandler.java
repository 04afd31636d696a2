/*
 * One checked-change listener for four kinds of view, with type choosing how the new state z is
 * applied. It can store consent on a ProSceneView, rebuild the export options of an
 * OutputSettingsView, or report a metadata edit from an OutputSettingsSheet. Any other type
 * forwards to a Chip's own listener. view must be of the class its type casts to.
 */
package app.camera;

import android.view.View;
import android.widget.CompoundButton;

import com.google.android.material.chip.Chip;

import app.editor.CompactValue;
import app.editor.ExportOptions;
import app.editor.OutputSettingsSheet;
import app.editor.OutputSettingsView;

public final class CheckedChangeHandler implements CompoundButton.OnCheckedChangeListener {
    // Selects which view type the listener handles.
    public final int type;
    public final View view;

    public CheckedChangeHandler(View view, int type) {
        this.type = type;
        this.view = view;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        switch (this.type) {
            case 0:
                ((ProSceneView) this.view).consentChecked = z;
                return;
            case 1:
                OutputSettingsView outputSettingsView = (OutputSettingsView) this.view;
                // The change is ignored while the switch is being set by code, when editing is not
                // allowed, or when the format is webp. Otherwise a new ExportOptions with every
                // field carried over and z as its last argument is applied.
                if (!outputSettingsView.updatingSwitch && outputSettingsView.canEdit() && !"webp".equals(outputSettingsView.settings.format)) {
                    ExportOptions exportOptions = outputSettingsView.settings;
                    outputSettingsView.applySettings(new ExportOptions(exportOptions.presetName, exportOptions.width, exportOptions.height, exportOptions.format, exportOptions.quality, exportOptions.colorSpace, z));
                    return;
                }
                return;
            case 2:
                OutputSettingsSheet outputSettingsSheet = (OutputSettingsSheet) this.view;
                // suppressListeners keeps changes made by code from being reported as edits under
                // output.preserveMetadata.
                if (!outputSettingsSheet.suppressListeners) {
                    outputSettingsSheet.host.editor.notifyEdit("output.preserveMetadata", CompactValue.toggleOf(z), true);
                    return;
                }
                return;
            default:
                // This forwards to the chip's own listener (private to Chip). When that is null
                // the change is dropped.
                CompoundButton.OnCheckedChangeListener onCheckedChangeListener = (CompoundButton.OnCheckedChangeListener)
                        app.compat.LibraryMembers.get((Chip) this.view, Chip.class, "onCheckedChangeListener");
                if (onCheckedChangeListener != null) {
                    onCheckedChangeListener.onCheckedChanged(compoundButton, z);
                    return;
                }
                return;
        }
    }
}
