/*
 * Immutable hand-off for a finished two-shot capture: JPEG bytes, composition info, the evidence
 * for both shots, an exposure delay and a timestamp. The constructor refuses to build an
 * incomplete packet.
 */
package app.camera;

public final class DeliveryPacket {
    public final byte[] payload;
    public final ComposeInfo meta;
    public final ShotEvidence first;
    public final ShotEvidence second;
    public final ExposureDelay extra;
    public final long timestamp;

    public DeliveryPacket(byte[] jpeg,
                          ComposeInfo meta,
                          ShotEvidence first,
                          ShotEvidence second,
                          ExposureDelay extra,
                          long timestamp) {
        // The bytes must pass HalfCollageComposer.isJpeg, and both shots must be present and in
        // order, first with shotIndex 1 and second with shotIndex 2. Otherwise the constructor
        // throws, so a built packet always holds both shots; meta and extra are not checked.
        if (!HalfCollageComposer.isJpeg(jpeg)
                || first == null
                || second == null
                || first.shotIndex != 1
                || second.shotIndex != 2) {
            throw new IllegalArgumentException("G-HALF final delivery is incomplete");
        }
        // Cloned, so later writes to the caller's array do not change the stored payload.
        payload = jpeg.clone();
        this.meta = meta;
        this.first = first;
        this.second = second;
        this.extra = extra;
        this.timestamp = timestamp;
    }
}
