/*
 * Carries one GalleryActivity reference, fixed at construction, for code that needs that activity.
 */
package app.camera;

import com.mm.camera.GalleryActivity;

/**
 * Holds a {@link GalleryActivity} reference.
 */
public final class GalleryRef {
    public final GalleryActivity activity;

    public GalleryRef(GalleryActivity activity) {
        this.activity = activity;
    }
}
