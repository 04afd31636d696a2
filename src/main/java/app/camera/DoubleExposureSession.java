package app.camera;

import android.content.SharedPreferences;

/**
 * Double exposure on the camera screen: once a blend mode is chosen the session is pending, the
 * first shot is held in firstExposure, and the second shot is blended onto it.
 */
public final class DoubleExposureSession {
    public final Object preferences;
    public byte[] firstExposure;
    public int blendMode = 1;
    public boolean blendModeSelected;

    public DoubleExposureSession(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public synchronized boolean isPending() {
        return blendModeSelected;
    }

    /** Drops the held first exposure and leaves double exposure. */
    public synchronized void reset() {
        firstExposure = null;
        blendModeSelected = false;
    }
}
