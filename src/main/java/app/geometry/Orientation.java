package app.geometry;

/** How an image plane is turned: clockwise rotation in degrees, and whether it is mirrored. */
public final class Orientation {
    public final int rotation;
    public final boolean mirrored;

    public Orientation(int rotation, boolean mirrored) {
        this.rotation = rotation;
        this.mirrored = mirrored;
    }
}
