/*
 * Handles keyboard actions: Done clears the text view's focus and reports the event consumed;
 * other actions return false for default handling.
 */
package app.editor;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public final class ClearFocusOnDoneListener implements TextView.OnEditorActionListener {
    @Override
    public boolean onEditorAction(TextView view, int action, KeyEvent event) {
        if (action == EditorInfo.IME_ACTION_DONE) {
            view.clearFocus();
            return true;
        }
        return false;
    }
}
