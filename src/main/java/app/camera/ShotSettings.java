/*
 * Four final values fixed at construction, so the settings of a pending shot cannot change
 * afterwards.
 */
package app.camera;

/** The settings the next shot is taken with. */
public final class ShotSettings {
    public final float exposure;
    public final float zoom;
    public final boolean flash;
    public final int timerSeconds;

    public ShotSettings(float exposure, float zoom, boolean flash, int timerSeconds) {
        this.exposure = exposure;
        this.zoom = zoom;
        this.flash = flash;
        this.timerSeconds = timerSeconds;
    }
}
