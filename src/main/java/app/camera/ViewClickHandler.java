/*
 * Sends a click to one of three actions on a CameraOverlayView, chosen by the mode fixed at
 * construction: 0 dismisses the panel, 1 hides the capture indicator with no follow-up action.
 */
package app.camera;

import core.PreviewOverlayAction;
import android.view.View;

public final class ViewClickHandler implements View.OnClickListener {
    public final int mode;
    public final CameraOverlayView owner;

    public ViewClickHandler(CameraOverlayView owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                owner.dismissPanel();
                break;
            case 1:
                owner.hideCaptureIndicator(null);
                break;
            // Any other mode hides the indicator and passes a PreviewOverlayAction for the same
            // overlay.
            default:
                final CameraOverlayView overlay = owner;
                overlay.hideCaptureIndicator(new PreviewOverlayAction(overlay, 25));
                break;
        }
    }
}
