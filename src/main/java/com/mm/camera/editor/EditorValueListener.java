package com.mm.camera.editor;

import app.editor.CompactValue;
import app.editor.EditListener;

/**
 * Turns each enhance-panel control change into a CompactValue. Every change rebuilds the panel and
 * commits a non-final recipe.
 */
public final class EditorValueListener implements EditListener {

    public final EffectEditorDialog dialog;

    public EditorValueListener(EffectEditorDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onToggleChanged(String key, boolean enabled) {
        CompactValue value = CompactValue.toggleOf(enabled);
        EffectEditorDialog.applyRecipeResult(dialog, key, value);
    }

    @Override
    public final void onRangeChanged(String key, double value, boolean completed) {
        CompactValue compactValue = CompactValue.numberOf(value);
        EffectEditorDialog.applyRecipeResult(dialog, key, compactValue);
    }

    @Override
    public final void onNoticeDismissed(String key) {}

    @Override
    public final void onColorChanged(String key, String value) {
        CompactValue compactValue = CompactValue.textOf(value);
        EffectEditorDialog.applyRecipeResult(dialog, key, compactValue);
    }

    @Override
    public final void onChoiceChanged(int option, String key) {
        CompactValue compactValue = CompactValue.choiceOf(option);
        EffectEditorDialog.applyRecipeResult(dialog, key, compactValue);
    }

    @Override
    public final void onOptionSelected(String key, String value) {
        // Option and path selections differ only in the kind number passed to ofOption.
        CompactValue compactValue = CompactValue.ofOption(6, value);
        EffectEditorDialog.applyRecipeResult(dialog, key, compactValue);
    }

    @Override
    public final void onPathSelected(String key, String value) {
        CompactValue compactValue = CompactValue.ofOption(1, value);
        EffectEditorDialog.applyRecipeResult(dialog, key, compactValue);
    }
}
