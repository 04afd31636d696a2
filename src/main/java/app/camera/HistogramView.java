package app.camera;

/** Live histogram overlay of the viewfinder; the session only holds it. */
public final class HistogramView {
}
