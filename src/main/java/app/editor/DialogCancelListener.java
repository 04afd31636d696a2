/*
 * Handles a dialog cancel by marking the effect editor finished and passing an empty result to the
 * recipe callback, with both flags set, at most once per editor.
 */
package app.editor;

import android.content.DialogInterface;

import app.camera.LayerRecipeTask;
import com.mm.camera.editor.EffectEditorDialog;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final int mode;
    public final EffectEditorDialog editor;
    public final LayerRecipeTask callback;

    public DialogCancelListener(EffectEditorDialog editor, LayerRecipeTask callback, int mode) {
        this.mode = mode;
        this.editor = editor;
        this.callback = callback;
    }

    // Every mode runs the same action.
    @Override
    public void onCancel(DialogInterface dialog) {
        // The flag is tested and then set before the callback, so a second cancel for the same
        // editor is a no-op.
        if (editor.finished) {
            return;
        }
        editor.finished = true;
        callback.applyRecipe(null, null, true, true);
    }
}
