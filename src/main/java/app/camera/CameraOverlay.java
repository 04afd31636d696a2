package app.camera;

/** The quick-control actions laid over the viewfinder; QuickControlLayouts places each. */
public enum CameraOverlay {
    SAVE_LOCATION,
    LEVEL,
    GRID,
    ZOOM_MODE,
    SETTINGS,
    FILM_ROLL
}
