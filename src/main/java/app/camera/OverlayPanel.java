package app.camera;

/** A panel shown over the viewfinder (recipe, border, timer); the session only holds it. */
public final class OverlayPanel {
}
