package app.camera;

/** UI state of the camera session; the session only holds it. */
public final class UiState {
}
