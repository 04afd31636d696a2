package app.camera;

/** Storage of the camera session; the session only holds it. */
public final class StorageManager {
}
