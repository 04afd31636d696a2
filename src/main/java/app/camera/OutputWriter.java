package app.camera;

/** Writes finished captures out; the session only holds it. */
public final class OutputWriter {
}
