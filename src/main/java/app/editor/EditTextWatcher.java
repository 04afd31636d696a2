/*
 * TextWatcher that forwards typed text to one of two owners, picked by mode. In mode 0,
 * afterTextChanged sends the full text to the text panel as a textStyle.text change unless the
 * panel is rebuilding. In other modes, onTextChanged swaps the selected text layer's text into the
 * editor's design and restarts a delayed refresh. It does nothing while the view is updating or
 * busy.
 */
package app.editor;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;

/**
 * Mode 0 requires a TextAssetsPanel owner, and other modes a EditorView. A mismatched
 * owner fails on the cast.
 */
public final class EditTextWatcher implements TextWatcher {
    public final ViewGroup owner;
    public final int mode;

    public EditTextWatcher(ViewGroup view, int mode) {
        this.mode = mode;
        this.owner = view;
    }

    private void onTextReplacing(int start, int count, int after, CharSequence charSequence) {
    }

    private void onTextRemoving(int start, int count, int after, CharSequence charSequence) {
    }

    private void onTextInserting(int start, int count, int after, CharSequence charSequence) {
    }

    private void onTextEdited(Editable editable) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        switch (this.mode) {
            case 0:
                TextAssetsPanel textPanel = (TextAssetsPanel) this.owner;
                if (!textPanel.rebuilding) {
                    // The last argument is false here, while TextFocusListener passes true when
                    // focus leaves the field.
                    textPanel.dispatchChange("textStyle.text", CompactValue.textOf(s.toString()), false);
                }
            default:
                return;
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        switch (this.mode) {
            default:
                return;
        }
    }

    @Override
    public final void onTextChanged(CharSequence text, int start, int before, int count) {
        switch (this.mode) {
            case 0:
                break;
            default:
                EditorView dv = (EditorView) this.owner;
                if (!dv.updating && !dv.busy) {
                    Layer layer = dv.findSelectedLayer();
                    // Only a selected layer of kind text is changed; any other selection ignores
                    // the keystroke.
                    if (layer != null && "text".equals(layer.kind)) {
                        // The result of withText replaces the layer in the design, and a null text
                        // is stored as an empty string.
                        dv.replaceDesign(dv.design.replaceLayer(layer.withText(text == null ? "" : text.toString())));
                        // Debounce the refresh while typing.
                        Handler handler = dv.mainHandler;
                        // Removing the pending callback first means a burst of keystrokes runs
                        // refreshAction once, 450 ms after the last change.
                        handler.removeCallbacks(dv.refreshAction);
                        handler.postDelayed(dv.refreshAction, 450L);
                    }
                }
                break;
        }
    }
}
