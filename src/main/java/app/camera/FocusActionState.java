package app.camera;

/**
 * A pending action that waits for the window to regain focus: it is delivered once per tracking
 * cycle, on the first focus gain after it is ready.
 */
public final class FocusActionState {
    public boolean tracking;
    public boolean hadFocus;
    public boolean actionReady;
    public boolean actionDelivered;
    public Integer pendingAction;
}
