package app.camera;

import android.content.Intent;
import android.view.HapticFeedbackConstants;

import com.mm.camera.MainActivity;
import com.mm.camera.SettingsActivity;

/**
 * The camera overlay's posted and click actions. Button kinds run the same action as a tap on
 * that button (CameraOverlayView.performButtonAction, by the button's position).
 */
public final class ActionRunnable2 implements Runnable {
    public final CameraOverlayView overlay;
    public final int kind;

    public ActionRunnable2(CameraOverlayView overlay, int kind) {
        this.overlay = overlay;
        this.kind = kind;
    }

    /** Button position for each button kind, or 0 for the kinds that are not buttons. */
    static int buttonPosition(int kind) {
        switch (kind) {
            case 18: return 1;  // shutter
            case 19: return 2;  // recent photo (gallery)
            case 20: return 3;  // camera picker
            case 21: return 4;  // mode
            case 22: return 5;  // double exposure
            case 23: return 6;  // audio
            case 24: return 7;  // aspect
            case 1: return 8;   // video log
            case 2: return 9;   // video stabilization
            case 3: return 10;  // video long-press mode
            case 4: return 15;  // image studio
            case 5: return 16;  // flip camera
            case 6: return 17;  // quick controls
            case 7: return 18;  // creator HUD
            case 10: return 19; // photo output
            case 11: return 20; // live photo
            case 12: return 21; // temperature
            case 13: return 22; // focal length
            case 14: return 23; // exposure
            case 15: return 24; // accessory
            case 16: return 25; // mirror
            case 17: return 26; // negative
            default: return 0;
        }
    }

    @Override
    public final void run() {
        CameraOverlayView overlay = this.overlay;
        ToolbarActions callbacks = overlay.controller;
        switch (kind) {
            case 0:
                overlay.invalidate();
                return;
            case 8:
                // The shutter's long press: it fires 300 ms after the down, and the release then
                // makes no tap.
                overlay.exposureLocked = true;
                overlay.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                overlay.invalidate();
                if (callbacks != null) {
                    callbacks.onShutterLongPressed();
                }
                return;
            case 9:
            case 25: {
                // The creator controls and the camera settings action open the settings.
                if (callbacks == null) {
                    return;
                }
                MainActivity activity = callbacks.activity;
                activity.startActivity(new Intent(activity, SettingsActivity.class));
                activity.overridePendingTransition(2130772017, 2130772012);
                return;
            }
            default: {
                int position = buttonPosition(kind);
                if (position != 0 && callbacks != null && overlay.enabled) {
                    overlay.performButtonAction(position, callbacks);
                }
            }
        }
    }
}
