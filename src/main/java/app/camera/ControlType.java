package app.camera;

/**
 * The six interaction kinds a camera control can have.
 */
public enum ControlType {
    TOGGLE,
    MULTI_SELECTION,
    SINGLE_SELECTION,
    SLIDER,
    NAVIGATION,
    COMMAND;
}
