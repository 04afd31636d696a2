/*
 * Immutable pairing of an ExposureOverlay with an integer index.
 */
package app.camera;

public final class IndexedRef {
    public final int index;
    public final ExposureOverlay owner;

    public IndexedRef(ExposureOverlay overlay, int index) {
        this.index = index;
        this.owner = overlay;
    }
}
