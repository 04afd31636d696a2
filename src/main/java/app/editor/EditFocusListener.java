/*
 * Focus listener shared by two kinds of owner, with the constructor that is called fixing the
 * mode: mode 0 commits a compact panel's text field when it loses focus, passing the parameter's
 * identifier; mode 1 selects the whole size field on focus and, on loss of focus, commits it with
 * its dimension string.
 */
package app.editor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public final class EditFocusListener implements View.OnFocusChangeListener {
    public final int mode;
    public final ViewGroup owner;
    public final EditText editText;
    public final Object value;

    public EditFocusListener(CompactPanelView panel, CompactParameter param, EditText editText) {
        this.mode = 0;
        this.owner = panel;
        this.editText = editText;
        this.value = param;
    }

    public EditFocusListener(OutputSettingsSheet sheet, EditText editText, String dim) {
        this.mode = 1;
        this.owner = sheet;
        this.editText = editText;
        this.value = dim;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        // The owner and value casts below hold only because each constructor sets mode together
        // with the matching owner and value types.
        switch (this.mode) {
            case 0:
                CompactPanelView panel = (CompactPanelView) this.owner;
                if (!hasFocus) {
                    String param = ((CompactParameter) value).identifier;
                    panel.commitText(editText, param);
                }
                break;
            default:
                OutputSettingsSheet sheet = (OutputSettingsSheet) this.owner;
                if (hasFocus) {
                    editText.selectAll();
                } else {
                    String dim = (String) value;
                    sheet.commitSizeInput(editText, dim);
                }
                break;
        }
    }
}
