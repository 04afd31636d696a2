package app.camera;

/** Listener the quick controls hold for their owner; the view itself calls none of it. */
public interface ControlListener {
}
