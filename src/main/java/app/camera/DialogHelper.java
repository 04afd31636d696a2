package app.camera;

/** Dialogs the camera session shows; the session only holds it. */
public final class DialogHelper {
}
