package app.camera;

/** The diagnostic state of the current capture request: its id and render status. */
public abstract class DiagnosticEvent {
    public final String requestId;
    public final String status;

    protected DiagnosticEvent(String requestId, String status) {
        this.requestId = requestId;
        this.status = status;
    }

    /** The same request with a new status ("rendered", "failed", ...). */
    public abstract CameraState withStatus(String status);
}
