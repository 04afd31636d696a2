/*
 * Holds a gallery entry's key and path, with a reusable bounds rectangle and an assignable decoder
 * view.
 */
package app.camera;

import android.graphics.RectF;

public final class GalleryItem {
        public final String key;
        public final RectF bounds = new RectF();
        public final String path;
        public PressableView decoder;

        public GalleryItem(String key, String path) {
            this.key = key;
            this.path = path;
        }
    }
