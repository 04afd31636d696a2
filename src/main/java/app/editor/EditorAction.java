/*
 * Runs one of two actions on the collage editor reached through a TextStylePanel's listener: kind
 * 0 clears the sampler and applies pending state, any other kind clears it and discards edits.
 * Nothing happens when the panel has no listener.
 */
package app.editor;

import app.camera.state.CaptureProfile;
import com.mm.camera.editor.CollageEditorView;

public final class EditorAction implements Runnable {
    public final int kind;
    public final TextStylePanel owner;

    public EditorAction(TextStylePanel textStylePanel, int kind) {
        this.kind = kind;
        owner = textStylePanel;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                TextStylePanel textStylePanel = owner;
                if (textStylePanel.listener != null) {
                    // The listener is expected to be a CaptureProfile whose tokenBytes field holds
                    // the editor; any other type fails the cast.
                    CollageEditorView editor = (CollageEditorView) ((CaptureProfile) textStylePanel.listener).tokenBytes;
                    editor.clearSampler();
                    editor.applyPendingState();
                }
                return;
            }
            default: {
                TextStylePanel textStylePanel = owner;
                if (textStylePanel.listener != null) {
                    CollageEditorView editor = (CollageEditorView) ((CaptureProfile) textStylePanel.listener).tokenBytes;
                    editor.clearSampler();
                    editor.discardEdits();
                }
                return;
            }
        }
    }
}
