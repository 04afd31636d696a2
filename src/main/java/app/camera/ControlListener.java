package app.camera;

/**
 * Listener the quick controls hold for their owner; the view itself calls none of it. The camera
 * screen hands in a UiContract of kind 11 whose delegate is the activity, and the controls' click
 * handlers read it as that Marker.
 */
public interface ControlListener extends Marker {
}
