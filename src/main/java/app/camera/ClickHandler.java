/*
 * Click listener shared by two kinds of host view, with behaviour picked by mode. Mode 0 treats
 * the host as QuickControlsView and switches the photo output between RAW and JPEG. It refreshes
 * the buttons and the overlay label, then saves the settings and resets capture through the
 * MainActivity reached via the view's listener. Any other mode treats the host as BrushToolbar,
 * stores the flag in its state and refreshes it.
 */
package app.camera;

import android.view.View;
import android.view.ViewGroup;

import app.editor.BrushToolbar;

import com.mm.camera.MainActivity;

public final class ClickHandler implements View.OnClickListener {
    public final int mode;
    public final ViewGroup host;
    public final boolean enabled;

    public ClickHandler(ViewGroup viewGroup, boolean enabled, int mode) {
        super();
        this.mode = mode;
        this.host = viewGroup;
        this.enabled = enabled;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                QuickControlsView quickControlsView = (QuickControlsView) this.host;
                boolean raw = this.enabled;
                // A RAW request is ignored unless RAW is enabled on the view. A JPEG request
                // always goes through.
                if (raw) {
                    if (!quickControlsView.rawEnabled) {
                        return;
                    }
                }
                quickControlsView.formatIndex = raw;
                quickControlsView.refreshSecondaryButtons();
                Marker marker = quickControlsView.listener;
                if (marker != null) {
                    // The listener must be a UiContract whose delegate is a MainActivity, or these
                    // casts throw ClassCastException.
                    CameraSessionBase mainActivity = (MainActivity) ((UiContract) marker).delegate;
                    // The overlay's photo output pill reads the chosen format.
                    mainActivity.overlayView.captureFormat = raw ? "RAW" : "JPEG";
                    mainActivity.overlayView.invalidate();
                    // Settings are written only for JPEG, or for RAW on the back camera.
                    // Otherwise only the buttons have been refreshed.
                    if (!raw || !mainActivity.isFrontCamera()) {
                        mainActivity.defaultSettings.setSelection("photoOutputFormat", raw ? "raw" : "jpeg");
                        if (raw) {
                            // Choosing RAW also clears the live photo flag. Choosing JPEG leaves
                            // that flag as it was.
                            mainActivity.defaultSettings.setFlag("livePhotoEnabled", false);
                        }
                        // The settings are saved before the capture is reset and the open panel
                        // is re-shown.
                        mainActivity.trimState.save(mainActivity.defaultSettings);
                        mainActivity.resetCapture();
                        ((MainActivity) mainActivity).showPanel(mainActivity.viewfinder.mode);
                        return;
                    }
                    return;
                }
                return;
            default:
                // The host must be a BrushToolbar here, or the cast throws ClassCastException.
                BrushToolbar brushToolbar = (BrushToolbar) this.host;
                brushToolbar.state.dirty = this.enabled;
                brushToolbar.refresh();
        }
    }
}
