/*
 * Keeps a Material text input layout in step with its edit text after each edit: it refreshes the
 * floating label, the counter when that is enabled and the placeholder when that is enabled. It
 * then compares the line count with the one remembered from the last change or from construction.
 * Only afterTextChanged does any work.
 */
package app.input;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import app.compat.LibraryMembers;

public final class TextInputWatcher implements TextWatcher {
    public final TextInputLayout textInputLayout;
    public final EditText editText;
    public int previousLineCount;

    public TextInputWatcher(TextInputLayout textInputLayout, EditText editText) {
        this.textInputLayout = textInputLayout;
        this.editText = editText;
        this.previousLineCount = editText.getLineCount();
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        TextInputLayout textInputLayout = this.textInputLayout;
        // The layout's state and its label, counter and placeholder updates are private to
        // TextInputLayout; they are reached by their names in the served Material.
        boolean z = !(Boolean) LibraryMembers.get(textInputLayout, TextInputLayout.class, "restoringSavedState");
        LibraryMembers.call(textInputLayout, TextInputLayout.class, "updateLabelState", new Class<?>[] {boolean.class, boolean.class}, z, false);
        if ((Boolean) LibraryMembers.get(textInputLayout, TextInputLayout.class, "counterEnabled")) {
            LibraryMembers.call(textInputLayout, TextInputLayout.class, "updateCounter", new Class<?>[] {Editable.class}, editable);
        }
        if ((Boolean) LibraryMembers.get(textInputLayout, TextInputLayout.class, "placeholderEnabled")) {
            LibraryMembers.call(textInputLayout, TextInputLayout.class, "updatePlaceholderText", new Class<?>[] {Editable.class}, editable);
        }
        EditText editText = this.editText;
        int lineCount = editText.getLineCount();
        int i = this.previousLineCount;
        // Only a changed line count is handled; a drop, such as from 3 lines to 2, resets the edit
        // text's minimum height to the layout's stored original, while a rise only records the new
        // count.
        if (lineCount != i) {
            // The field shrank by a line: restore the layout's minimum height.
            if (lineCount < i) {
                int minimumHeight = editText.getMinimumHeight();
                int i2 = (Integer) LibraryMembers.get(textInputLayout, TextInputLayout.class, "originalEditTextMinimumHeight");
                if (minimumHeight != i2) {
                    editText.setMinimumHeight(i2);
                }
            }
            this.previousLineCount = lineCount;
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }
}
