package app.camera;

/** Runtime permission requests of the session; the session only holds it. */
public final class PermissionHelper {
}
