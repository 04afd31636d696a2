/*
 * Mutable holder for a gesture's progress, direction, active flag and start and end coordinates,
 * all left at their defaults.
 */
package app.camera;

public final class GestureState {
    public float progress;
    public boolean reversed;
    public int startX;
    public int startY;
    public boolean active;
    public int endX;
    public int endY;

    public GestureState() {
    }

    // The argument is ignored.
    public GestureState(int i) {
    }
}
