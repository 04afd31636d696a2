package app.camera;

/** A display rotation (Surface.ROTATION_*) and whether a change to it is still pending. */
public final class RotationState {
    public final int rotation;
    public final boolean pending;

    public RotationState(int rotation, boolean pending) {
        this.rotation = rotation;
        this.pending = pending;
    }
}
