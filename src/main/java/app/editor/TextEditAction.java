/*
 * Runs one text-panel action chosen by the code passed at construction. Code 0 discards edits
 * through the panel's listener. Code 1 commits changed text and applies pending state. Codes 2 to
 * 4 dispatch a "text.add" change for text, a sticker or a shape, and any other code applies a
 * frame.
 */
package app.editor;

import android.widget.EditText;

public final class TextEditAction implements Runnable {
    public final TextAssetsPanel editor;
    public final int action;

    public TextEditAction(TextAssetsPanel editor, int type) {
        this.action = type;
        this.editor = editor;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                // With no listener attached, discarding does nothing.
                StudioTag listener = this.editor.listener;
                if (listener != null) {
                    ((EditorActionHandler) listener).editor.discardEdits();
                }
                return;
            }
            case 1: {
                // Commits the edited text before refreshing the editor
                TextAssetsPanel panel = this.editor;
                EditText editText = panel.textInput;
                if (editText != null) {
                    String text = editText.getText().toString();
                    // Dispatches only when the text differs from the last committed value, then
                    // records it, so running this twice with the same text sends one change.
                    if (!text.equals(panel.textValue)) {
                        panel.dispatchChange("textStyle.text", CompactValue.textOf(text), true);
                        panel.textValue = text;
                    }
                }
                // Pending state is applied even when the text did not change.
                StudioTag listener = panel.listener;
                if (listener != null) {
                    ((EditorActionHandler) listener).editor.applyPendingState();
                }
                return;
            }
            case 2: {
                TextAssetsPanel panel = this.editor;
                // The adding flag is set before the add-text change is dispatched.
                panel.addingText = true;
                panel.dispatchChange("text.add", CompactValue.ofOption(6, "addText"), true);
                return;
            }
            case 3:
                this.editor.dispatchChange("text.add", CompactValue.ofOption(6, "addSticker"), true);
                return;
            case 4:
                this.editor.dispatchChange("text.add", CompactValue.ofOption(6, "addShape"), true);
                return;
            // Codes 5 and above, and any code not listed, all apply a frame.
            default:
                this.editor.dispatchChange("text.add", CompactValue.ofOption(6, "applyFrame"), true);
                return;
        }
    }
}
