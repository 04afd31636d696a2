package app.camera;

/** Hysteresis state of the level detector: 0 none, 1 roll level, 2 flat (bubble). */
public final class AngleRanges {
    public int counter;
}
