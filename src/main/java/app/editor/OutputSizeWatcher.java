/*
 * Keeps an output-size sheet's width and height fields in step while the user types: each edit is
 * parsed against the current size and aspect ratio, and with the aspect locked the other field is
 * rewritten. A successful parse also clears and hides the sheet's error text.
 */
package app.editor;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public final class OutputSizeWatcher implements TextWatcher {
    public final EditText input;
    /**
     * Only "output.width" marks the width field; every other key is handled as height.
     */
    public final String key;
    public final OutputSettingsSheet owner;

    public OutputSizeWatcher(OutputSettingsSheet outputSettingsSheet, EditText editText, String string) {
        owner = outputSettingsSheet;
        input = editText;
        key = string;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        OutputSettingsSheet outputSettingsSheet = this.owner;
        // Does nothing while input is locked, during programmatic updates flagged by
        // suppressListeners, or before the sheet's state and both fields exist.
        if (!outputSettingsSheet.inputLocked && !outputSettingsSheet.suppressListeners
                && outputSettingsSheet.currentState != null && outputSettingsSheet.widthInput != null
                && outputSettingsSheet.heightInput != null) {
            boolean isWidth = "output.width".equals(this.key);
            int[] size = ImageOps.parseDimensions(this.input.getText().toString(), isWidth,
                    outputSettingsSheet.outputWidth, outputSettingsSheet.outputHeight,
                    outputSettingsSheet.aspectRatio, outputSettingsSheet.aspectLocked);
            // A null result from parseDimensions changes nothing, so any error message already
            // shown stays visible.
            if (size != null) {
                if (outputSettingsSheet.aspectLocked) {
                    // Update the other dimension without re-triggering this watcher
                    TextView otherInput = isWidth ? outputSettingsSheet.heightInput : outputSettingsSheet.widthInput;
                    outputSettingsSheet.suppressListeners = true;
                    otherInput.setText(String.valueOf(isWidth ? size[1] : size[0]));
                    outputSettingsSheet.suppressListeners = false;
                }
                outputSettingsSheet.errorText.setText("");
                // 8 is View.GONE, so the empty error line also takes no space.
                outputSettingsSheet.errorText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }
}
