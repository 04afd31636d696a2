package app.editor;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * A bar with one text field above the soft keyboard. ViewTaskRunnable 16 brings the keyboard up
 * for the focused field, its Done key hides the keyboard (SearchSubmitListener 0) and
 * ClickActionListener 21 dismisses the bar.
 */
public final class KeyboardTextBar extends FrameLayout {
    public final EditText input;

    public KeyboardTextBar(Context context) {
        super(context);
        input = new EditText(context);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setOnEditorActionListener(new SearchSubmitListener(this, 0));
        addView(input, new LayoutParams(-1, -2));
    }

    public final void hideInput() {
        input.clearFocus();
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService("input_method");
        if (manager != null) {
            manager.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
    }

    public final void dismiss() {
        hideInput();
        setVisibility(View.GONE);
    }
}
