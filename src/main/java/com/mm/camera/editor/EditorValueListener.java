/*
 * Converts each kind of panel edit into a CompactValue and hands it, with its key, to
 * EffectEditorDialog.applyRecipeResult, which updates the recipe, rebuilds the panel and commits a
 * recipe that is not completed. The completed flag of numeric changes is dropped, so every change
 * is committed as in progress, and removals are ignored.
 */
package com.mm.camera.editor;

import app.editor.CompactValue;
import app.editor.EditListener;

public final class EditorValueListener implements EditListener {

    public final EffectEditorDialog dialog;

    public EditorValueListener(EffectEditorDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onToggle(String key, boolean enabled) {
        CompactValue value = CompactValue.toggleOf(enabled);
        EffectEditorDialog.applyRecipeResult(dialog, key, value);
    }

    @Override
    public final void onValueChanged(String key, double value, boolean completed) {
        CompactValue compactValue = CompactValue.numberOf(value);
        EffectEditorDialog.applyRecipeResult(dialog, key, compactValue);
    }

    @Override
    public final void onRemove(String key) {}

    @Override
    public final void onStringChanged(String key, String value) {
        CompactValue compactValue = CompactValue.textOf(value);
        EffectEditorDialog.applyRecipeResult(dialog, key, compactValue);
    }

    @Override
    public final void onIndexChanged(int option, String key) {
        // The integer index goes through colorOf rather than numberOf.
        CompactValue compactValue = CompactValue.colorOf(option);
        EffectEditorDialog.applyRecipeResult(dialog, key, compactValue);
    }

    @Override
    public final void onOptionChosen(String key, String value) {
        // Chosen options and settings differ only in the first argument passed to ofOption: 6 here
        // and 1 in onSetting.
        CompactValue compactValue = CompactValue.ofOption(6, value);
        EffectEditorDialog.applyRecipeResult(dialog, key, compactValue);
    }

    @Override
    public final void onSetting(String key, String value) {
        CompactValue compactValue = CompactValue.ofOption(1, value);
        EffectEditorDialog.applyRecipeResult(dialog, key, compactValue);
    }
}
