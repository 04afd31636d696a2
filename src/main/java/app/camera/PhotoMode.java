package app.camera;

/** Whether the camera screen takes photos or records video. */
public enum PhotoMode {
    PHOTO,
    VIDEO
}
