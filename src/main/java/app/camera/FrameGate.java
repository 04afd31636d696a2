package app.camera;

/**
 * Waits for the preview's next frame after a change: while armed, the first frame is seen, and once
 * the change is ready that frame delivers pendingCode (at most once) to MainActivity.onPreviewFrame.
 */
public final class FrameGate {
    public boolean armed;
    public boolean frameSeen;
    public boolean ready;
    public boolean delivered;
    public Integer pendingCode;
}
