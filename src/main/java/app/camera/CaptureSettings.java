/*
 * Immutable record of one capture's flash, timer, exposure, zoom and recipe, with a one-line text
 * form.
 */
package app.camera;

import java.util.Locale;

/** Flash, timer, exposure, zoom and recipe of one capture. */
public final class CaptureSettings {
    public final boolean flash;
    public final int timerSeconds;
    public final float exposure;
    public final float zoom;
    public final String recipeId;

    public CaptureSettings(boolean flash, int timerSeconds, float exposure, float zoom, String recipeId) {
        this.flash = flash;
        this.timerSeconds = timerSeconds;
        this.exposure = exposure;
        this.zoom = zoom;
        this.recipeId = recipeId;
    }

    @Override
    public String toString() {
        // Locale.US keeps the decimal point a dot, and %+.1f always prints a sign, so exposure
        // 0.5, timer 3 and zoom 2 read "ev=+0.5", "timer=3s" and "zoom=2.0x".
        return String.format(Locale.US, "flash=%s timer=%ds ev=%+.1f zoom=%.1fx recipe=%s", flash, timerSeconds, exposure, zoom, recipeId);
    }
}
