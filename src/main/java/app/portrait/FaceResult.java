/*
 * Face landmark output for count faces, in the layout validateFaceResult checks: 5 bound values,
 * 76x3 landmarks and 10 region offsets per face, plus region point triples.
 */
package app.portrait;

public final class FaceResult {

    public final int count;
    public final float[] bounds;
    public final float[] landmarks;
    public final int[] regionOffsets;
    public final float[] regionPoints;

    public FaceResult(int count, float[] bounds, float[] landmarks, int[] regionOffsets, float[] regionPoints) {
        this.count = count;
        this.bounds = bounds;
        this.landmarks = landmarks;
        this.regionOffsets = regionOffsets;
        this.regionPoints = regionPoints;
    }
}
