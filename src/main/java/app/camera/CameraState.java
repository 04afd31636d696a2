/*
 * Immutable capture state of the camera screen: the request id and status kept by DiagnosticEvent,
 * plus five flags for capturing, rendering, saving, live photo and silent.
 */
package app.camera;

/** The camera screen's capture state: the current request and what it is doing. */
public final class CameraState extends DiagnosticEvent {
    public final boolean capturing;
    public final boolean rendering;
    public final boolean saving;
    public final boolean livePhoto;
    public final boolean silent;

    /**
     * The public constructor starts with no status (null), so a status can only be added through
     * withStatus.
     */
    public CameraState(String requestId, boolean capturing, boolean rendering, boolean saving, boolean livePhoto, boolean silent) {
        this(requestId, null, capturing, rendering, saving, livePhoto, silent);
    }

    private CameraState(String requestId, String status, boolean capturing, boolean rendering, boolean saving, boolean livePhoto, boolean silent) {
        super(requestId, status);
        this.capturing = capturing;
        this.rendering = rendering;
        this.saving = saving;
        this.livePhoto = livePhoto;
        this.silent = silent;
    }

    /**
     * Builds a new state with the same request id and flags instead of changing this one, so each
     * status change gives a separate object.
     */
    @Override
    public CameraState withStatus(String status) {
        return new CameraState(requestId, status, capturing, rendering, saving, livePhoto, silent);
    }
}
