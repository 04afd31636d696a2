package app.camera;

/** Whether the current camera can capture depth for M3D; reason names the failure otherwise. */
public final class DepthSupport {
    public final boolean supported;
    public final Object reason;

    public DepthSupport(boolean supported, Object reason) {
        this.supported = supported;
        this.reason = reason;
    }
}
