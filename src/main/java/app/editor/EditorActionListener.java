/*
 * Commits a text field when the keyboard action key fires, in one of two modes chosen by kind at
 * construction. Either way the soft keyboard is hidden through the host view's context.
 */
package app.editor;

import android.content.Context;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

// Commits an edited text field when the keyboard action fires and hides the keyboard.
// Kind 0 serves a CompactPanelView parameter field, kind 1 an OutputSettingsSheet field.
public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final ViewGroup container;
    /**
     * Holds a CompactParameter for kind 0 and a size key String for kind 1; onEditorAction casts
     * it according to kind.
     */
    public final Object value;
    public final EditText target;
    public final int kind;

    public EditorActionListener(CompactPanelView panel, CompactParameter parameter, EditText field) { kind = 0; container = panel; value = parameter; target = field; }

    public EditorActionListener(OutputSettingsSheet sheet, EditText field, String key) { kind = 1; container = sheet; target = field; value = key; }

    @Override public final boolean onEditorAction(TextView view, int action_id,
            KeyEvent event) {
        // Only IME_ACTION_DONE commits, clears focus and hides the keyboard; any other action
        // returns false, so default handling still runs.
        switch(kind) { case 0: { boolean consumed=false;if(action_id==EditorInfo.IME_ACTION_DONE){((CompactPanelView)container).commitText(target,((CompactParameter)value).identifier);target.clearFocus();InputMethodManager manager=(InputMethodManager)((CompactPanelView)container).getContext().getSystemService(Context.INPUT_METHOD_SERVICE);if(manager!=null)manager.hideSoftInputFromWindow(target.getWindowToken(),0);consumed=true;}return consumed; }
        // Every action is consumed here. Focus is cleared only when commitSizeInput succeeds, so a
        // rejected value keeps the field focused, but the keyboard is hidden either way.
        default: { if(((OutputSettingsSheet)container).commitSizeInput(target,(String)value))target.clearFocus();((InputMethodManager)((OutputSettingsSheet)container).getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(target.getWindowToken(),0);return true; }
        }
    }
}
