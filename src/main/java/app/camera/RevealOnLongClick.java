/*
 * Handles long clicks: mode 0 forwards to the main activity, and other modes reveal an overlay's
 * context actions with a fade and scale animation.
 */
package app.camera;

import android.view.KeyEvent;
import android.view.View;

import com.mm.camera.MainActivity;

public final class RevealOnLongClick implements View.OnLongClickListener {
    public final int mode;
    public final KeyEvent.Callback target;

    public RevealOnLongClick(KeyEvent.Callback target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final boolean onLongClick(View view) {
        switch (mode) {
            // The main activity always consumes the long click in this mode.
            case 0:
                ((MainActivity) target).handleLongPress();
                return true;
        }
        final CameraOverlayView overlay = (CameraOverlayView) target;
        boolean handled = false;

        // Returns false when the overlay is disabled or has no controller, so the long click is
        // not consumed.
        if (overlay.enabled && overlay.controller != null) {
            View hide = overlay.contextDismissAction;
            // If the actions are already visible, nothing is re-animated but the click still
            // counts as handled.
            if (hide.getVisibility() != View.VISIBLE) {
                // An open panel or active touch target is dismissed before the actions appear.
                if (overlay.activeTouchTarget != null || overlay.mode != null) overlay.dismissPanel();
                // Running animations are cancelled first so the reset alpha and scale values are
                // not overwritten.
                hide.animate().cancel();
                View show = overlay.contextSettingsAction;
                show.animate().cancel();
                hide.setAlpha(0f);
                hide.setVisibility(View.VISIBLE);
                show.setAlpha(0f);
                show.setScaleX(0.92f);
                show.setScaleY(0.92f);
                // Pivot at the bottom-right corner, so the scale from 0.92 to 1 grows out of that
                // corner.
                show.setPivotX(show.getWidth());
                show.setPivotY(show.getHeight());
                show.setVisibility(View.VISIBLE);
                hide.animate()
                        .alpha(1f)
                        .setDuration(220)
                        .setInterpolator(CameraOverlayView.DECELERATE_INTERPOLATOR)
                        .start();
                show.animate()
                        .alpha(1f)
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(220)
                        .setInterpolator(CameraOverlayView.DECELERATE_INTERPOLATOR)
                        .start();
                show.announceForAccessibility(overlay.getContext().getString(2131689540));
            }
            handled = true;
        }
        return handled;
    }
}
