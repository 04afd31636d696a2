package app.camera;

/** Encoding of a captured image. */
public enum CaptureFormat {
    JPEG,
    RAW
}
