// Material's EndIconDelegate (package-private in the served Material 1.12.0, so it can't be handed on to) under
// the name that the app's copies of Material's end icon delegates (app.input.DropdownEndIconDelegate,
// app.input.ClearIconDelegate) extend: the host row, its icon and the field, and hooks that do nothing by default.
package app.input;

import android.view.View;
import android.widget.EditText;

import com.google.android.material.internal.CheckableImageButton;
import com.google.android.material.textfield.TextInputLayout;

import gestureMode.DialogBuilder;

/**
 * The behaviour of a text field's end icon (clear text, dropdown): the host row, its icon and the
 * field's layout, with hooks that do nothing unless a delegate overrides them.
 */
public abstract class EndIconDelegate {
    public final TextInputLayout textInputLayout;
    public final EndIconLayout endIconHost;
    public final CheckableImageButton iconView;

    public EndIconDelegate(EndIconLayout endIconHost) {
        this.textInputLayout = endIconHost.textInputLayout;
        this.endIconHost = endIconHost;
        this.iconView = endIconHost.endIconView;
    }

    /** Builds the delegate's listeners and animators when it becomes the active end icon. */
    public void configure() {
    }

    /** The field's edit text was attached. */
    public void setEditText(EditText editText) {
    }

    public void onStateChanged(boolean isEnabled) {
    }

    /** Runs after the delegate stops being the active end icon. */
    public void postUpdate() {
    }

    /** The field's text changed. */
    public void refreshVisibility() {
    }

    public View.OnFocusChangeListener getEditTextFocusListener() {
        return null;
    }

    public int getContentDescriptionRes() {
        return 0;
    }

    public int getIconRes() {
        return 0;
    }

    public View.OnClickListener getEndIconClickListener() {
        return null;
    }

    public View.OnFocusChangeListener getEndIconFocusListener() {
        return null;
    }

    /** Re-applies the icon's stateful tint for the field's current state. */
    public final void refreshIconState() {
        DialogBuilder.refreshIconState(textInputLayout, iconView, iconView.getImageTintList());
    }
}
