/*
 * Immutable snapshot of camera preferences: three overlay toggles, a zoom mode and a film roll
 * subtitle. Callers ask about one overlay at a time, either as a boolean or as one of several
 * display strings they pass in.
 */
package app.camera;

public final class CameraSettings {
    public final boolean saveLocationEnabled;
    public final boolean levelEnabled;
    public final boolean gridEnabled;
    public final int zoomMode;
    public final String filmRollSubtitle;

    public CameraSettings(boolean saveLocationEnabled, boolean levelEnabled, boolean gridEnabled, int zoomMode, String filmRollSubtitle) {
        // A zoom mode of 0 is rejected, so every constructed instance has a non-zero mode.
        if (zoomMode == 0) {
            throw new IllegalArgumentException("zoomMode must not be null");
        }
        if (filmRollSubtitle == null) {
            throw new IllegalArgumentException("filmRollSubtitle must not be null");
        }
        this.saveLocationEnabled = saveLocationEnabled;
        this.levelEnabled = levelEnabled;
        this.gridEnabled = gridEnabled;
        this.zoomMode = zoomMode;
        this.filmRollSubtitle = filmRollSubtitle;
    }

    public final boolean isEnabled(CameraOverlay overlay) {
        if (overlay == CameraOverlay.SAVE_LOCATION) {
            return this.saveLocationEnabled;
        }
        if (overlay == CameraOverlay.LEVEL) {
            return this.levelEnabled;
        }
        if (overlay == CameraOverlay.GRID) {
            return this.gridEnabled;
        }
        // Any overlay other than the three toggles, ZOOM_MODE included, reports false.
        return false;
    }

    public final String select(CameraOverlay overlay, String onText, String offText, String zoom100Text, String zoom125Text) {
        if (overlay == CameraOverlay.ZOOM_MODE) {
            // Only mode 1 picks the 100 text; any other non-zero mode, such as 2, falls through to
            // the 125 text.
            return this.zoomMode == 1 ? zoom100Text : zoom125Text;
        }
        if (overlay == CameraOverlay.SAVE_LOCATION || overlay == CameraOverlay.LEVEL || overlay == CameraOverlay.GRID) {
            return this.isEnabled(overlay) ? onText : offText;
        }
        // Unknown overlays get an empty label rather than null.
        return "";
    }
}
