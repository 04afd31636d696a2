/*
 * Configures end-icon behavior for an EndIconLayout. Kind 0 clears the long-click listener on both
 * the host and its icon button, and passes a null delegate to
 * DialogBuilder.setAccessibilityDelegate for that button. Any other kind leaves the layout
 * untouched.
 */
package app.input;

import com.google.android.material.internal.CheckableImageButton;
import gestureMode.DialogBuilder;

public final class ClearIconDelegate extends EndIconDelegate {

    public final int kind;

    public ClearIconDelegate(EndIconLayout endIconLayout, int kind) {
        super(endIconLayout);
        this.kind = kind;
    }

    @Override
    public void configure() {
        EndIconLayout endIconLayout;
        switch (kind) {
            case 0:
                endIconLayout = endIconHost;
                endIconLayout.endIconLongClickListener = null;
                CheckableImageButton checkableImageButton = endIconLayout.endIconView;
                checkableImageButton.setOnLongClickListener(null);
                DialogBuilder.setAccessibilityDelegate(checkableImageButton, null);
                break;
            default:
                return;
        }
    }
}
