/*
 * Holds a two-dimensional float array and a single float scale.
 */
package app.editor;

public final class ScaleGrid {
    public float[][] x;
    public float scale;
}
