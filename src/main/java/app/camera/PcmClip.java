/*
 * Wraps a non-empty array of 16-bit PCM samples and rejects an empty array; the array is kept by
 * reference, not copied.
 */
package app.camera;

public final class PcmClip {
    public final short[] samples;

    public PcmClip(short[] samples) {
        if (samples.length == 0) {
            throw new IllegalArgumentException("PCM clip cannot be empty");
        }
        this.samples = samples;
    }
}
