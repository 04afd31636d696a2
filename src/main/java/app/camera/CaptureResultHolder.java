package app.camera;

/** Holds the session's last capture result; the session base only holds it. */
public final class CaptureResultHolder {
}
