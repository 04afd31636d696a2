package app.editor;

import android.view.View;

/**
 * The output sheet's aspect toggle: kind 0 is the lock button, any other kind the unlock button.
 */
public final class ToggleClickListener implements View.OnClickListener {
    public final OutputSettingsSheet sheet;
    public final int kind;

    public ToggleClickListener(OutputSettingsSheet sheet, int kind) {
        this.sheet = sheet;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        // setAspectLocked ignores a press on the state already shown.
        sheet.setAspectLocked(kind == 0);
    }
}
