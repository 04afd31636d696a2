/*
 * Holds one enabled flag, two optional byte arrays, a camera identity and start and end shot
 * evidence as a single value fixed at construction.
 */
package app.camera;

public final class ByteBundle {
    public final boolean enabled;
    public final byte[] first;
    public final byte[] second;
    public final CameraIdentity kind;
    public final ShotEvidence start;
    public final ShotEvidence end;

    public ByteBundle(boolean enabled, byte[] primary, byte[] depth, CameraIdentity kind, ShotEvidence start, ShotEvidence end) {
        this.enabled = enabled;
        // Cloning keeps later writes to the caller's arrays out of the bundle; a null argument
        // stays null.
        this.first = primary == null ? null : primary.clone();
        this.second = depth == null ? null : depth.clone();
        this.kind = kind;
        this.start = start;
        this.end = end;
    }
}
