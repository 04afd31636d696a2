package app.camera;

/** A tap-to-focus request of the session; the session base only holds it. */
public final class FocusRequest {
}
