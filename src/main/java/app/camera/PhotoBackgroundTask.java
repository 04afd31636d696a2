package app.camera;

/** Density scaling for the views that draw themselves: a dp size in pixels. */
public final class PhotoBackgroundTask {
    private PhotoBackgroundTask() {
    }

    public static float scaleForDensity(float dp, float density) {
        return dp * density;
    }
}
