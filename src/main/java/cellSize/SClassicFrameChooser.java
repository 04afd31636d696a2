package cellSize;

/**
 * The S Classic frame a preview pipeline picks: the frame index in the eight-asset sequence (-1
 * for none), the frame's translation and its flag bits (1 rolled, 2 offset applied).
 */
public final class SClassicFrameChooser {
    public final int frameIndex;
    public final float translation;
    public final int flags;

    public SClassicFrameChooser(int frameIndex, float translation, int flags) {
        this.frameIndex = frameIndex;
        this.translation = translation;
        this.flags = flags;
    }

    /**
     * Advances the one-element seed and returns the next pseudo-random value (a Weyl step mixed
     * with the MurmurHash3 finalizer), so the same seed gives the same rolls in the same order.
     */
    public static int hashSeed(int[] seed) {
        seed[0] += 0x9E3779B9;
        int z = seed[0];
        z = (z ^ (z >>> 16)) * 0x85EBCA6B;
        z = (z ^ (z >>> 13)) * 0xC2B2AE35;
        return z ^ (z >>> 16);
    }
}
