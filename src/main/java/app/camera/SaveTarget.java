package app.camera;

/** Where a capture is saved. */
public enum SaveTarget {
    LIBRARY,
    FILM_ROLL,
    TRIAL_PREVIEW
}
