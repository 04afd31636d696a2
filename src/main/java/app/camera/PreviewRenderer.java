package app.camera;

/** Renders the live preview; the session only holds it. */
public final class PreviewRenderer {
}
