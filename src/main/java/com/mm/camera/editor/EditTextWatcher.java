/*
 * Copies each edited text into the poster panel's text model and commits it, skipping changes
 * while the panel's initializing flag is set.
 */
package com.mm.camera.editor;

import android.text.Editable;
import android.text.TextWatcher;

public final class EditTextWatcher implements TextWatcher {
    public final PosterTextPanel editor;

    public EditTextWatcher(PosterTextPanel editor) {
        this.editor = editor;
    }

    @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
    @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
    @Override public void afterTextChanged(Editable editable) {
        PosterTextPanel parent = this.editor;
        if (parent.initializing) return;
        // The text is stored before commitChanges so the commit sees it.
        parent.posterText.text = editable.toString();
        parent.commitChanges();
    }
}
