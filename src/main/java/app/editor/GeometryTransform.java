package app.editor;

/**
 * The photo's geometry edit as one affine transform: width and height of the transformed image
 * and the row-major 3x3 matrix (as Matrix.setValues takes it) mapping source pixels into it.
 */
public final class GeometryTransform {
    public final int width;
    public final int height;
    public final float[] matrix;

    public GeometryTransform(int width, int height, float[] matrix) {
        this.width = width;
        this.height = height;
        this.matrix = matrix;
    }
}
