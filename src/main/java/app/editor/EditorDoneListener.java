/*
 * When the keyboard action key is pressed in the size field, the typed size is applied to the
 * output settings panel, focus leaves the field, and the event is reported as handled.
 */
package app.editor;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

public final class EditorDoneListener implements TextView.OnEditorActionListener {
    public final OutputSettingsView panel;
    public final EditText editText;

    public EditorDoneListener(OutputSettingsView panel, EditText editText) {
        this.panel = panel;
        this.editText = editText;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        this.panel.applySizeInput();
        this.editText.clearFocus();
        // True is returned for every action id, so no default keyboard handling follows.
        return true;
    }
}
