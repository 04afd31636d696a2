package app.camera;

/** Exposure compensation of the capture session; ready once the camera reports its range. */
public final class ExposureController {
    public volatile boolean ready;

    public boolean isReady() {
        return ready;
    }
}
