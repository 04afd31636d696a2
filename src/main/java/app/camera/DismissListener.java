/*
 * Clears the owner's dialog field when that dialog is dismissed, so the owner can tell that no
 * dialog is showing.
 */
package app.camera;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.mm.camera.editor.ImageStudioCollageView;

public final class DismissListener
implements DialogInterface.OnDismissListener {
    public final int kind;
    public final KeyEvent.Callback owner;

    public DismissListener(KeyEvent.Callback owner, int n) {
        this.kind = n;
        this.owner = owner;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // Kind 0 expects a CameraBaseActivity owner; any other kind casts the owner to
        // ImageStudioCollageView, so a mismatched owner throws ClassCastException on dismiss.
        switch (this.kind) {
            case 0: {
                CameraBaseActivity ui = (CameraBaseActivity)this.owner;
                ui.pendingDialog = null;
                return;
            }
        }
        ImageStudioCollageView view = (ImageStudioCollageView)this.owner;
        view.dialog = null;
    }
}
