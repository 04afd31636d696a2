package app.camera;

/** The device orientation the session tracks; the session only holds it. */
public final class DeviceOrientation {
}
