/*
 * Relays editor sheet results to its dialog. Each delivered value is applied to the dialog's
 * recipe. Finishing marks the dialog finished, commits the recipe as completed and dismisses it.
 * Cancelling marks it finished, passes null recipes to the layer task with both flags true and
 * dismisses it.
 */
package com.mm.camera.editor;

import app.camera.LayerRecipeTask;
import app.editor.CompactValue;
import app.editor.ResultCallback;

public final class EditorDialogCallback implements ResultCallback {

    public final EffectEditorDialog dialog;
    public final LayerRecipeTask task;

    public EditorDialogCallback(EffectEditorDialog dialog, LayerRecipeTask task) {
        this.dialog = dialog;
        this.task = task;
    }

    /**
     * Progress messages are ignored.
     */
    @Override
    public final void report(String m) {}

    @Override
    public final void finish() {
        EffectEditorDialog dialog = this.dialog;
        dialog.finished = true;
        dialog.commitRecipe(true);
        dialog.dismiss();
    }

    @Override
    public final void deliver(String key, CompactValue value, boolean completed) {
        EffectEditorDialog.applyRecipeResult(dialog, key, value);
    }

    @Override
    public final void cancel() {
        EffectEditorDialog dialog = this.dialog;
        dialog.finished = true;
        task.applyRecipe(null, null, true, true);
        dialog.dismiss();
    }
}
