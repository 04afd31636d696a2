/*
 * Editor-action listener shared by two views. Mode 0 hides a KeyboardTextBar's input. Any other
 * mode runs an EditorView's queued refresh at once and clears focus from its text field. Both
 * react only to action code 6 (IME_ACTION_DONE) and return false for other codes, so those keep
 * their default handling.
 */
package app.editor;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

public final class SearchSubmitListener implements TextView.OnEditorActionListener {
    public final int mode;
    public final ViewGroup target;

    @Override
    public final boolean onEditorAction(TextView textView, int n, KeyEvent keyEvent) {
        switch (this.mode) {
            case 0: {
                // The cast matches the constructor's mode, so mode 0 must be paired with a
                // KeyboardTextBar.
                KeyboardTextBar keyboardTextBar = (KeyboardTextBar)this.target;
                if (n != 6) return false;
                keyboardTextBar.hideInput();
                return true;
            }
        }
        EditorView designWorkspaceView = (EditorView)this.target;
        if (n != 6) return false;
        // The queued refresh is removed before it is run directly, so it does not run a second
        // time later.
        designWorkspaceView.mainHandler.removeCallbacks(designWorkspaceView.refreshAction);
        designWorkspaceView.refreshAction.run();
        designWorkspaceView.textInput.clearFocus();
        return true;
    }

    public SearchSubmitListener(ViewGroup viewGroup, int n) {
        this.mode = n;
        this.target = viewGroup;
    }
}
