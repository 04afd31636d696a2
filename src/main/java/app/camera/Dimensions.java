/*
 * Holds a width and height pair; the constructor rejects zero or negative sides, so (0, 10) throws
 * IllegalArgumentException.
 */
package app.camera;

public final class Dimensions {
    public final int width;
    public final int height;

    public Dimensions(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Dimensions must be positive");
        }
        this.width = width;
        this.height = height;
    }
}
