package app.camera;

/**
 * What the level overlay shows: kind 1 is a roll line with its deviation in radians, kind 2 a
 * flat bubble at (bubbleX, bubbleY) in [-1, 1]; aligned when within the aligned tolerance.
 */
public final class LevelIndicator {
    public final int kind;
    public final float rollDeviation;
    public final float bubbleX;
    public final float bubbleY;
    public final boolean aligned;

    public LevelIndicator(int kind, float rollDeviation, float bubbleX, float bubbleY, boolean aligned) {
        this.kind = kind;
        this.rollDeviation = rollDeviation;
        this.bubbleX = bubbleX;
        this.bubbleY = bubbleY;
        this.aligned = aligned;
    }
}
