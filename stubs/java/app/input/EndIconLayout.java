// Material's EndCompoundLayout (package-private in the served Material 1.12.0) under the name that the app's
// end icon delegates drive: the row at the end of a text field holding the end icon, with the members they use.
package app.input;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.internal.CheckableImageButton;
import com.google.android.material.textfield.TextInputLayout;

/**
 * The row at the end of a text field that holds its end icon, which an EndIconDelegate drives.
 */
public class EndIconLayout extends LinearLayout {
    public final TextInputLayout textInputLayout;
    public final CheckableImageButton endIconView;
    public View.OnLongClickListener endIconLongClickListener;
    /** Set while the row shows a drawable of its own; the delegates then leave the icon alone. */
    public Drawable endIconDrawable;

    public EndIconLayout(TextInputLayout textInputLayout) {
        super(textInputLayout.getContext());
        this.textInputLayout = textInputLayout;
        this.endIconView = new CheckableImageButton(getContext());
        addView(endIconView);
    }

    public boolean isEndIconChecked() {
        return endIconView.isChecked();
    }

    public void setEndIconActivated(boolean activated) {
        endIconView.setActivated(activated);
    }
}
