package app.camera;

/** Stored capture profiles; the session only holds it. */
public final class ProfileStore {
}
