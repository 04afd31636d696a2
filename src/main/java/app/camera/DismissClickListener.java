/*
 * Click handler for a NegativeGuideDialog; the mode set at construction decides whether a click
 * only dismisses the dialog or also runs its continuation.
 */
package app.camera;

import android.view.View;

public final class DismissClickListener implements View.OnClickListener {
    public final int mode;

    public final NegativeGuideDialog dialog;

    public DismissClickListener(NegativeGuideDialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                dialog.dismiss();
                return;
            case 1:
                {
                    // Mode 1 dismisses first, then runs the dialog's continuation; modes 0 and any
                    // other value only dismiss.
                    NegativeGuideDialog dialog = this.dialog;
                    dialog.dismiss();
                    dialog.continuation.run();
                    return;
                }
            default:
                dialog.dismiss();
                return;
        }
    }
}
