/*
 * Focus listener for the text panel's input field. Gaining focus asks the editor to stage a
 * textStyle.text selection. Losing focus dispatches the field's text only when it differs from the
 * panel's last textValue, and then records it. Nothing happens while the panel is rebuilding or
 * has no listener.
 */
package app.editor;

import android.view.View;
import android.widget.EditText;

import com.mm.camera.editor.CollageEditorView;

public final class TextFocusListener implements View.OnFocusChangeListener {
    public final TextAssetsPanel owner;
    public final EditText input;

    public TextFocusListener(TextAssetsPanel view, EditText editText) {
        this.owner = view;
        this.input = editText;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        TextAssetsPanel panel = this.owner;
        if(!panel.rebuilding) {
            StudioTag listener = panel.listener;
            if(listener != null) {
                if(hasFocus) {
                    // The panel's listener must be an EditorActionHandler; any other StudioTag
                    // type fails on the cast.
                    CollageEditorView editorView = ((EditorActionHandler)listener).editor;
                    if(editorView.editListener != null) {
                        editorView.editListener.stageSelection(editorView.activeTool, editorView.currentTool, "textStyle.text");
                    }

                } else {
                    String text = input.getText().toString();
                    if(!text.equals(panel.textValue)) {
                        panel.dispatchChange("textStyle.text", CompactValue.textOf(text), true);
                        // Recording textValue after the dispatch means focusing and leaving again
                        // without edits sends nothing.
                        panel.textValue = text;
                    }

                }
            }
        }
    }
}
